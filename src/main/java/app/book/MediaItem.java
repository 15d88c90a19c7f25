package app.book;

/**
 * Only parId and htmlFile are fixed at construction. The other fields stay null or zero until
 * assigned.
 */
public final class MediaItem {
    public final String htmlFile;
    public final String parId;
    public String title;
    public TocEntry toc;
    public int pageIndex;
    public int pageCount;
    public float startOffset;
    public float endOffset;

    public MediaItem(String parId, String htmlFile) {
        y4.i_2.f(parId, "parId");
        y4.i_2.f(htmlFile, "htmlFile");
        this.parId = parId;
        this.htmlFile = htmlFile;
    }
}
