/*
 * The states a download row takes, stored in DownloadEntity.status.
 */
package cn.cysazo.downloader;

public enum DownloadStatus {
    DOWNLOADING,
    CANCEL,
    ERROR,
    COMPLETED,
    PAUSE;
}
