/*
 * Plain data holder: id, author and title are fixed at construction, while every other field is
 * public and mutable, set after the object exists and changed in place. Numbers start at zero and
 * strings at null until something fills them, so a half-read entry shows those defaults.
 */
package app.book;

/**
 * One catalog entry, filled by BookGetter from the book list JSON. flags holds the list's "status"
 * bits (0x80 free, 2 for sale, 8 and 16 hidden; -1 marks a placeholder that is not in the
 * catalog); status holds the local state code kept by BookManager (512 processed, 1024 started,
 * 2048 downloading, 4096 unpacking, 16384 purchased, 32768 free, 8192 otherwise).
 */
public class Book {
    public final String id;
    public final String author;
    public final String title;
    public int flags;
    public int status;
    public String langFrom;
    // space-separated language codes, e.g. "en de"
    public String langTo;
    public String oldAppId;
    // seconds since the epoch
    public long versionDate;
    // seconds
    public int soundDuration;
    // bytes
    public int size;
    public int soundSize;
    public String freeSoundtrackUrl;

    public Book(String id, String author, String title) {
        this.id = id;
        this.author = author;
        this.title = title;
    }
}
