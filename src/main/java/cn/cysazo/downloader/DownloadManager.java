/*
 * Entry point for the whole process that starts, resumes, pauses, cancels, restores and deletes
 * downloads by URL. Running requests are kept in mRequests and observers in mObservers, both keyed
 * by the URL string, and DownloadHttpRequest calls back into isStarted and getObserver. Status
 * changes reach a running request through setStatus, while rows with no running request are
 * updated directly in the database. Each controller operation notifies the URL's observer if one
 * is registered.
 */
package cn.cysazo.downloader;

import cn.cysazo.injectdb.library.query.Select;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Process-wide singleton. Every start call builds a new DownloadHttpRequest and keeps the one that
 * started for its URL, so the other operations can stop it.
 */
public class DownloadManager implements IDownloadController {

    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static DownloadManager ourInstance = new DownloadManager();

    private OkHttpClient mClient;
    private Executor mExecutor;
    private final Map<String, DownloadHttpRequest> mRequests = new ConcurrentHashMap<>();
    /**
     * These are concurrent maps because the Rx callbacks read observers from io threads.
     */
    private final Map<String, IDownloadObserver> mObservers = new ConcurrentHashMap<>();

    private DownloadManager() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Logs request and response headers but not bodies.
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

    /**
     * Registers the observer that hears every operation on the URL, and its completion or error.
     */
    public void setObserver(String url, IDownloadObserver observer) {
        mObservers.put(url, observer);
    }

    IDownloadObserver getObserver(String url) {
        return mObservers.get(url);
    }

    @Override
    public void start(String url) {
        DownloadHttpRequest request = new DownloadHttpRequest(mClient, url);
        startRequest(url, request);
    }

    public void start(String url, String title, String json) {
        DownloadHttpRequest request = new DownloadHttpRequest(mClient, url, title, json);
        startRequest(url, request);
    }

    public void start(String url, String title, String json, String path) {
        DownloadHttpRequest request = new DownloadHttpRequest(mClient, url, title, json, path);
        startRequest(url, request);
    }

    private void startRequest(String url, DownloadHttpRequest request) {
        // The observer hears onStart even if startRequest then finds nothing to do.
        IDownloadObserver observer = mObservers.get(url);
        if (observer != null) {
            observer.onStart();
        }
        run(url, request);
    }

    private void run(String url, DownloadHttpRequest request) {
        // Only a request that actually started is recorded. This class never removes entries, and
        // a later successful start replaces the one already there.
        if (request.startRequest()) {
            mRequests.put(url, request);
        }
    }

    /**
     * Continues the URL's row from its saved offset, with its stored title, json and folder.
     */
    @Override
    public void resume(String url) {
        DownloadEntity entity = find(url);
        IDownloadObserver observer = mObservers.get(url);
        if (observer != null) {
            observer.onResume();
        }
        // With no row, the observer still hears onResume but nothing runs.
        if (entity != null) {
            run(url, new DownloadHttpRequest(mClient, url, entity.title, entity.json, new File(entity.savePath).getParent()));
        }
    }

    @Override
    public void pause(String url) {
        stop(url, DownloadStatus.PAUSE);
        IDownloadObserver observer = mObservers.get(url);
        if (observer != null) {
            observer.onPause();
        }
    }

    @Override
    public void removeTask(String url) {
        // The status becomes CANCEL while the row and file stay, so recoverTask can turn the row
        // back into PAUSE.
        stop(url, DownloadStatus.CANCEL);
        IDownloadObserver observer = mObservers.get(url);
        if (observer != null) {
            observer.onRemoveTask();
        }
    }

    @Override
    public void recoverTask(String url) {
        DownloadEntity entity = find(url);
        // Only a CANCEL row changes; it becomes PAUSE so a later resume continues from its offset.
        if (entity != null && entity.status == DownloadStatus.CANCEL) {
            entity.status = DownloadStatus.PAUSE;
            entity.save();
        }
        IDownloadObserver observer = mObservers.get(url);
        if (observer != null) {
            observer.onRecoverTask();
        }
    }

    @Override
    public void delete(String url) {
        // Removes both the row and the saved file; with no row, only the observer is told.
        DownloadEntity entity = stop(url, DownloadStatus.CANCEL);
        if (entity != null) {
            entity.delete();
            new File(entity.savePath).delete();
        }
        IDownloadObserver observer = mObservers.get(url);
        if (observer != null) {
            observer.onDelete();
        }
    }

    /**
     * Stays true after the download ends, because entries are never removed from mRequests.
     */
    boolean isStarted(String url) {
        return mRequests.containsKey(url);
    }

    DownloadEntity find(String url) {
        // Matches on the URL's MD5, the same key DownloadHttpRequest stores in url_md5.
        return new Select().from(DownloadEntity.class).where("url_md5 = ?", Md5.md5String(url)).executeSingle();
    }

    /**
     * Stops the URL's running request, whose own thread then records the status and its offset. A row
     * with no running request gets the status here.
     */
    private DownloadEntity stop(String url, DownloadStatus status) {
        DownloadHttpRequest request = mRequests.get(url);
        if (request != null) {
            request.setStatus(status);
        }
        DownloadEntity entity = find(url);
        // If a request is running and its row says DOWNLOADING, the row is left to the worker,
        // which writes the status when its loop ends. Otherwise the status is written here, for
        // example when a paused row is cancelled.
        if (entity != null && (request == null || entity.status != DownloadStatus.DOWNLOADING)) {
            entity.status = status;
            entity.save();
        }
        return entity;
    }

    public void pauseAll() {
        // Changes rows only, with no setStatus or observer calls.
        List<DownloadEntity> downloadEntities = new Select().from(DownloadEntity.class).execute();
        for (DownloadEntity entity : downloadEntities) {
            entity.status = DownloadStatus.PAUSE;
            entity.save();
        }
    }
}
