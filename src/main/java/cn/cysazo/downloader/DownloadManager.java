package cn.cysazo.downloader;

import cn.cysazo.injectdb.library.query.Select;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Process-wide singleton. Every start call builds a new DownloadHttpRequest, and nothing here
 * tracks running requests.
 */
public class DownloadManager implements IDownloadController {

    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * Created when the class loads, so all requests share one OkHttpClient.
     */
    private static DownloadManager ourInstance = new DownloadManager();

    private OkHttpClient mClient;
    private Executor mExecutor;

    private DownloadManager() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        mClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor).build();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public static DownloadManager getInstance() {
        return ourInstance;
    }

    @Override
    public void start(String url) {
        DownloadHttpRequest request = new DownloadHttpRequest(mClient, url);
        request.startRequest();
    }

    public void start(String url, String title, String json) {
        DownloadHttpRequest request = new DownloadHttpRequest(mClient, url, title, json);
        request.startRequest();
    }

    public void start(String url, String title, String json, String path) {
        DownloadHttpRequest request = new DownloadHttpRequest(mClient, url, title, json, path);
        request.startRequest();
    }

    @Override
    public void resume(String url) {

    }

    @Override
    public void pause(String url) {

    }

    @Override
    public void removeTask(String url) {

    }

    @Override
    public void recoverTask(String url) {

    }

    @Override
    public void delete(String url) {

    }

    /**
     * Only rewrites the stored status of every row to PAUSE. Running requests check their own
     * status field, so they keep going. PAUSE rows resume on the next start.
     */
    public void pauseAll() {
        List<DownloadEntity> downloadEntities = new Select().from(DownloadEntity.class).execute();
        for (DownloadEntity entity : downloadEntities) {
            entity.status = DownloadStatus.PAUSE;
            entity.save();
        }
    }
}
