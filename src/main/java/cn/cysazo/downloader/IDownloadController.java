/*
 * Operations callers use to control a download identified by its URL.
 */
package cn.cysazo.downloader;

public interface IDownloadController {
    public void start(String url);
    public void resume(String url);
    public void pause(String url);
    public void removeTask(String url);
    public void recoverTask(String url);
    public void delete(String url);

}
