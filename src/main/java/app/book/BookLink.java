/*
 * Two public, mutable fields, null until set; BookPurchase sets url when built and hash later.
 */
package app.book;

/**
 * Where a bought book is fetched: the download (or report) url and the server's ticket for it. A
 * ticket containing "hash" lets the download start; one containing "report" is sent back as a report.
 */
public class BookLink {
    public String url;
    public String hash;
}
