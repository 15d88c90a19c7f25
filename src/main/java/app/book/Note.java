/*
 * A note tied to a paragraph, holding text and a millisecond timestamp. updateText() replaces the
 * text and restamps the note with the current time, and FACTORY creates blank notes stamped now.
 */
package app.book;

import java.util.Date;

public final class Note {
    public static final Factory FACTORY = new Factory();
    public String text;
    public final String parId;
    private long timestamp;

    public Note(String parId, String text, long timestamp) {
        this.parId = parId;
        this.text = text;
        this.timestamp = timestamp;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void updateText(String text) {
        this.text = text;
        this.timestamp = new Date().getTime();
    }

    public final boolean isEmpty() {
        // Emptiness depends on parId alone: a note with an empty parId is the default one,
        // whatever its text.
        return "".equals(this.parId);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * @param parId Id of a paragraph, empty string if creating default empty
         * @return The note
         */
        public final Note create(String parId) {
            return new Note(parId, "", new Date().getTime());
        }
    }
}
