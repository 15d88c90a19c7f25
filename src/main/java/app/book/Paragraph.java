/*
 * Immutable triple of paragraph id, title and display text, with a shared EMPTY placeholder
 * reachable both statically and through the Kotlin-style Companion object.
 */
package app.book;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Paragraph {
    private final String displayString;
    private final String parId;
    private final String title;
    /**
     * Placeholder with an empty id and ellipsis title and text; empty() always returns this same
     * instance, so it can be compared by reference.
     */
    private static final Paragraph EMPTY = new Paragraph("", " . . . ", " . . . ");

    public Paragraph(String parId, String title, String displayString) {
        Intrinsics.checkNotNullParameter(parId, "parId");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(displayString, "displayString");
        this.parId = parId;
        this.title = title;
        this.displayString = displayString;
    }

    public final String getDisplayString() {
        return this.displayString;
    }

    public final String getParId() {
        return this.parId;
    }

    public final String getTitle() {
        return this.title;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the private one so
         * the static Companion field can be created.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Paragraph empty() {
            return Paragraph.empty();
        }
    }

    public static final Companion Companion = new Companion(null);

    public static final Paragraph empty() {
        return EMPTY;
    }
}
