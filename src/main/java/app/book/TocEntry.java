/*
 * Immutable table-of-contents record for a paragraph id, holding its title, author and adapter;
 * the constructor rejects null for each of the four, so all are non-null.
 */
package app.book;

import kotlin.jvm.internal.Intrinsics;

public final class TocEntry {
    public final String author;
    public final String adaptedBy;
    public final String parId;
    public final String title;

    public TocEntry(String parId, String title, String author, String adaptedBy) {
        Intrinsics.checkNotNullParameter(parId, "parId");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(author, "author");
        Intrinsics.checkNotNullParameter(adaptedBy, "adaptedBy");
        this.parId = parId;
        this.title = title;
        this.author = author;
        this.adaptedBy = adaptedBy;
    }
}
