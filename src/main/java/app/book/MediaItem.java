/*
 * Mutable record tying one paragraph id and its HTML file to an optional sound clip span,
 * table-of-contents entry, database id and header level; only parId and htmlFile are fixed and
 * null-checked.
 */
package app.book;

import kotlin.jvm.internal.Intrinsics;

public final class MediaItem {
    public final String htmlFile;
    public final String parId;
    public String soundFile;
    public TocEntry tocEntry;
    public int dbId;
    public int headerLevel;
    public float soundStart;
    public float soundEnd;

    public MediaItem(String parId, String htmlFile) {
        Intrinsics.checkNotNullParameter(parId, "parId");
        Intrinsics.checkNotNullParameter(htmlFile, "htmlFile");
        this.parId = parId;
        this.htmlFile = htmlFile;
    }
}
