/*
 * Holds a language id, display name and mutable priority; entries sort with higher priority first,
 * and incrementPriority() raises an entry's rank.
 */
package app.book;

public final class LanguageEntry implements Comparable<LanguageEntry> {
    private int priority;
    private String langId;
    private String langName;

    public LanguageEntry(String langId, String name, int priority) {
        this.langId = langId;
        this.langName = name;
        this.priority = priority;
    }

    // Higher priority sorts first
    @Override
    public int compareTo(LanguageEntry other) {
        // With this at 2 and other at 5 the result is 3, so this entry sorts after the other.
        return other.priority - this.priority;
    }

    public final int getPriority() {
        return priority;
    }

    public final String getLangId() {
        return langId;
    }

    public final String getLangName() {
        return langName;
    }

    public final void incrementPriority() {
        priority++;
    }
}
