/*
 * Persistent row for one download: byte counts, save path, status, timestamps and a
 * caller-supplied json string, read and updated by DownloadHttpRequest and DownloadManager.
 */
package cn.cysazo.downloader;

import cn.cysazo.injectdb.library.Model;
import cn.cysazo.injectdb.library.annotation.Column;
import cn.cysazo.injectdb.library.annotation.Table;

@Table(name = "downloader")
public class DownloadEntity extends Model {

    @Column
    public String title;

    @Column
    public String url;

    /**
     * Rows are looked up by this MD5 of url, and a duplicate insert is ignored.
     */
    @Column(unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    public String url_md5;

    @Column
    public long total_length;

    @Column
    public long download_length;

    @Column
    public String savePath;

    @Column
    public DownloadStatus status;

    @Column
    public long complete_time;

    @Column
    public long start_time;

    @Column
    public String json;

}
