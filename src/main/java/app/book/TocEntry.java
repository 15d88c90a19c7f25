package app.book;

/**
 * Table-of-contents record; every field is final and set only in the constructor.
 */
public final class TocEntry {
    public final String author;
    public final String adaptedBy;
    public final String parId;
    public final String title;

    public TocEntry(String parId, String title, String author, String adaptedBy) {
        y4.i_2.f(parId, "parId");
        y4.i_2.f(title, "title");
        y4.i_2.f(author, "author");
        y4.i_2.f(adaptedBy, "adaptedBy");
        this.parId = parId;
        this.title = title;
        this.author = author;
        this.adaptedBy = adaptedBy;
    }
}
