/*
 * Callbacks that DownloadManager and DownloadHttpRequest send about one URL's operations and final
 * outcome.
 */
package cn.cysazo.downloader;

public interface IDownloadObserver {
    public void onStart();
    public void onResume();
    public void onPause();
    public void onRemoveTask();
    public void onRecoverTask();
    public void onDelete();
    public void onComplete();
    public void onError();
}
