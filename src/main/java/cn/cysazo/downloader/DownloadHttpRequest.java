/*
 * Runs one HTTP download of a URL on an RxJava io thread, resuming from the byte offset stored in
 * its DownloadEntity row. startRequest uses the row and the file on disk to decide whether to
 * resume, restart or do nothing, then sends a Range request, and saveFile streams the body into
 * the file while saving the offset from time to time. The volatile status field is shared between
 * that worker thread and callers of setStatus; moving it away from DOWNLOADING makes the write
 * loop stop and record that status. When the work ends, the observer registered with
 * DownloadManager for the URL hears of completion or error.
 */
package cn.cysazo.downloader;

import android.text.TextUtils;
import android.util.Log;

import cn.cysazo.injectdb.library.query.Select;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DownloadHttpRequest {

    private static final String TAG = DownloadHttpRequest.class.getSimpleName();

    private OkHttpClient client;

    /**
     * Written by setStatus from other threads and read in the write loop, hence volatile; its
     * value when saveFile ends becomes the row's status.
     */
    private volatile DownloadStatus status;
    private String url;
    private String title;
    private String json;
    private String path;

    /**
     * Handle of the Rx pipeline started by startRequest.
     */
    private Subscription subscription;

    public DownloadHttpRequest(OkHttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public DownloadHttpRequest(OkHttpClient client, String url, String title, String json) {
        this.client = client;
        this.url = url;
        this.title = title;
        this.json = json;
    }

    public DownloadHttpRequest(OkHttpClient client, String url, String title, String json, String path) {
        this.client = client;
        this.url = url;
        this.title = title;
        this.json = json;
        this.path = path;
    }

    /**
     * Returns false when the row is already COMPLETED or running and nothing starts.
     */
    public boolean startRequest() {
        // Set before any checks, so the row records DOWNLOADING whether it is resumed or created.
        status = DownloadStatus.DOWNLOADING;

        final String urlMD5 = Md5.md5String(url);

        // The default folder is /sdcard/Daisy/, and a non-empty path replaces it.
        String saveName = getFileTitleByUrl(url);
        File saveFile = new File("/sdcard/Daisy/", saveName);

        if (!TextUtils.isEmpty(path)) {
            saveFile = new File(path, saveName);
        }

        // From here saveName only feeds the row's title; the file keeps the name taken from the
        // URL.
        if (!TextUtils.isEmpty(title)) {
            saveName = title;
        }

        long seekPosition = 0L;
        DownloadEntity downloadEntity = new Select().from(DownloadEntity.class).where("url_md5 = ?", urlMD5).executeSingle();
        // Resume only if a row exists and the file holds at least the saved byte count. For
        // example, if the row says 5242880 and the file has that many bytes or more, the request
        // asks for bytes=5242880-. Otherwise the old row is dropped and a fresh one starts from
        // byte 0.
        if (downloadEntity != null && saveFile.exists() && saveFile.length() >= downloadEntity.download_length) {
            seekPosition = downloadEntity.download_length;
            // already finished, or running in this process: nothing to do
            if (downloadEntity.status == DownloadStatus.COMPLETED || downloadEntity.status == DownloadStatus.DOWNLOADING && DownloadManager.getInstance().isStarted(url)) {
                return false;
            }
            // A paused, cancelled or failed row, or a DOWNLOADING row that DownloadManager does
            // not hold, is marked DOWNLOADING again.
            downloadEntity.status = status;
            downloadEntity.save();

        } else {
            if (downloadEntity != null) {
                // Deleted first so the new row does not collide with the old one's unique url_md5.
                downloadEntity.delete();
            }
            downloadEntity = new DownloadEntity();
            downloadEntity.url = url;
            downloadEntity.url_md5 = urlMD5;
            downloadEntity.title = saveName;
            downloadEntity.savePath = saveFile.getAbsolutePath();
            downloadEntity.status = status;
            downloadEntity.start_time = System.currentTimeMillis();
            downloadEntity.json = json;
            downloadEntity.save();
        }

        Entity entity = new Entity();
        entity.setUrl(url);
        // Offset 0 gives bytes=0-, which asks for the whole body.
        entity.setRange(buildRange(seekPosition));

        // Effectively final copy so the anonymous classes can capture it.
        final DownloadEntity finalDownloadEntity = downloadEntity;

        // The map runs the blocking request and the file write on an io thread and returns null,
        // so onNext gets nothing useful and onCompleted reads the outcome from status.
        subscription = Observable.just(entity).subscribeOn(Schedulers.io()).map(new Func1<Entity, Object>() {
            @Override
            public Object call(Entity entity) {

                Request request = new Request.Builder().url(entity.getUrl()).addHeader("RANGE", entity.getRange()).build();
                try {
                    Response response = client.newCall(request).execute();
                    // A non-2xx answer becomes an IOException, so the catch below records ERROR.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                    // A full answer to the Range request is written from byte 0.
                    if (response.code() != 206) {
                        // saveFile then truncates the file to zero instead of appending a full
                        // copy after the old bytes.
                        finalDownloadEntity.download_length = 0;
                    }
                    // This is the length of this response, so after a 206 it counts only the
                    // remaining bytes; OkHttp gives -1 when the server sends no length.
                    finalDownloadEntity.total_length = response.body().contentLength();
                    finalDownloadEntity.save();
                    saveFile(finalDownloadEntity, response.body().source());
                } catch (IOException e) {
                    // The failure is caught here, so the stream still ends normally, and
                    // onCompleted rather than onError runs and sees ERROR.
                    status = DownloadStatus.ERROR;
                    finalDownloadEntity.status = status;
                    finalDownloadEntity.save();
                    e.printStackTrace();
                }
                return null;
            }
        }).subscribe(new Observer<Object>() {
            @Override
            public void onCompleted() {
                // An end that recorded no status is saved as ERROR; a caught IOException already was.
                if (status == DownloadStatus.DOWNLOADING) {
                    status = DownloadStatus.ERROR;
                    finalDownloadEntity.status = status;
                    finalDownloadEntity.save();
                }
                // Only COMPLETED and ERROR notify here; a PAUSE or CANCEL set through
                // DownloadManager ends quietly because that method already told the observer.
                IDownloadObserver observer = DownloadManager.getInstance().getObserver(url);
                if (observer != null && status == DownloadStatus.COMPLETED) {
                    observer.onComplete();
                } else if (observer != null && status == DownloadStatus.ERROR) {
                    observer.onError();
                }
                Log.d(TAG, url + " ===> onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                // Reached only for failures the map does not catch; the observer, if registered,
                // always hears onError.
                status = DownloadStatus.ERROR;
                finalDownloadEntity.status = status;
                finalDownloadEntity.save();
                e.printStackTrace();
                IDownloadObserver observer = DownloadManager.getInstance().getObserver(url);
                if (observer != null) {
                    observer.onError();
                }
            }

            @Override
            public void onNext(Object o) {
            }
        });
        // True tells DownloadManager to record this request as running for the URL.
        return true;
    }


    /**
     * Writes the body from the stored download_length onward. "rwd" writes file content to storage
     * at once. The loop stops at end of stream, which records COMPLETED, or when status leaves
     * DOWNLOADING, which records that status. Either way the bytes written so far are recorded.
     */
    private void saveFile(DownloadEntity downloadEntity, BufferedSource bufferedSource) throws IOException {

        // The offset startRequest kept, or 0 after a restart or a non-206 answer.
        long seekPosition = downloadEntity.download_length;

        int readLength;
        File file = new File(downloadEntity.savePath);
        // Creates any missing folders; an existing file is reopened in place.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rwd");
        // Keeps the bytes before the offset and drops the rest; new bytes go after them.
        randomAccessFile.setLength(seekPosition);
        randomAccessFile.seek(seekPosition);
        byte[] buffer = new byte[100 * 1024];

        long downloadLength = seekPosition;
        long updateLength = 0;
        long start = System.currentTimeMillis();
        // read returns -1 at end of stream. Status is checked after each read, so a pause or
        // cancel stops the loop after at most one more read, and that chunk is not written.
        while ((readLength = bufferedSource.read(buffer)) > 0 && status == DownloadStatus.DOWNLOADING) {
            if (status == DownloadStatus.DOWNLOADING) {
                randomAccessFile.write(buffer, 0, readLength);
                downloadLength += readLength;
                updateLength += readLength;
                // The row is saved about every 800 KB rather than on each read. With full 100 KB
                // reads, the ninth read brings the count to 900 KB, which triggers a save, and
                // then the counter resets.
                if (updateLength > 800 * 1024) {
                    long end = System.currentTimeMillis();
                    downloadEntity.download_length = downloadLength;
                    Log.d(TAG, "download url: " + url);
                    Log.d(TAG, "complete size: " + downloadLength / 1048576F + " MB");
                    downloadEntity.save();
                    Log.d(TAG, "download speed: " + (downloadLength / 1024F) / ((end - start) / 1000F) + " KB/s");
                    updateLength = 0L;
                }
            } else {
                if (subscription != null && subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
        }

        randomAccessFile.close();
        bufferedSource.close();

        // Leaving the loop with status still DOWNLOADING means the stream ended, so the download
        // is done.
        if (status == DownloadStatus.DOWNLOADING) {
            status = DownloadStatus.COMPLETED;
        }
        // The final offset is saved even after a pause, so a resume continues from it.
        downloadEntity.download_length = downloadLength;
        downloadEntity.status = status;
        downloadEntity.complete_time = System.currentTimeMillis();
        downloadEntity.save();
        Log.d(TAG, file.toString() + " ===> download complete!!!");

    }


    /**
     * DownloadManager calls this from other threads to pause or cancel; the running loop notices
     * on its next read.
     */
    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public String buildRange(long rangePosition) {
        return "bytes=" + rangePosition + "-";
    }

    /**
     * Takes the text after filename= and strips the surrounding quotes, e.g. attachment;
     * filename="a.zip" gives a.zip.
     */
    private String getFileTitleByHeader(Headers headers) throws UnsupportedEncodingException {
        String content = new String(headers.get("Content-Disposition").getBytes(), "UTF-8");

        String fileTitle = content.substring(content.indexOf("filename=") + 9);
        if (fileTitle.startsWith("\"") && fileTitle.endsWith("\"")) {
            fileTitle = fileTitle.substring(1, fileTitle.length() - 1);
        }
        return fileTitle;
    }

    public String getFileTitleByUrl(String url) {
        String fileTitle = url.substring(url.lastIndexOf("/") + 1);
        fileTitle = fileTitle.split("\\?")[0];
        return fileTitle;
    }

    /**
     * Carries the URL and Range value into the Rx pipeline.
     */
    private class Entity {
        public String url;
        public String range;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }
    }

}
