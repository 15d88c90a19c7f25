/*
 * Mutable record with no logic; its fields stay null or zero until set.
 */
package app.book;

/**
 * A book download that BookManager enqueued with DownloadManager, and the bytes received so far.
 */
public class DownloadProgress {
    public String bookId;
    public long downloadId;
    public long bytesDownloaded;
}
