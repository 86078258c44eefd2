package cn.cysazo.downloader;

import cn.cysazo.injectdb.library.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start: an Android app's part, under Robolectric as its host. Downloads each URL of
 * -Durls (comma-separated) into -Dpath, or the default folder, prints each callback of its observer
 * and each row when it is done (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() throws InterruptedException {
        Model.init(RuntimeEnvironment.getApplication());
        String[] urls = System.getProperty("urls", "").split(",");
        for (String url : urls) {
            DownloadManager.getInstance().setObserver(url, new PrintingObserver(url));
            DownloadManager.getInstance().start(url, null, null, System.getProperty("path"));
        }
        for (String url : urls) {
            DownloadEntity entity;
            while ((entity = DownloadManager.getInstance().find(url)).status == DownloadStatus.DOWNLOADING) {
                Thread.sleep(100);
            }
            System.out.println(entity.url + " title=" + entity.title + " status=" + entity.status + " downloaded="
                    + entity.download_length + " total=" + entity.total_length + " savePath=" + entity.savePath);
        }
    }

    /**
     * Prints each callback with its URL, and keeps the callbacks heard.
     */
    static class PrintingObserver implements IDownloadObserver {
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        private final String url;

        PrintingObserver(String url) {
            this.url = url;
        }

        private void print(String callback) {
            heard.add(callback);
            System.out.println(url + " " + callback);
        }

        public void onStart() { print("onStart"); }
        public void onResume() { print("onResume"); }
        public void onPause() { print("onPause"); }
        public void onRemoveTask() { print("onRemoveTask"); }
        public void onRecoverTask() { print("onRecoverTask"); }
        public void onDelete() { print("onDelete"); }
        public void onComplete() { print("onComplete"); }
        public void onError() { print("onError"); }
    }
}
