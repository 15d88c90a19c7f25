/*
 * Reads and writes notes and bookmarks for one book through UserSettings. Every method opens the
 * book by the current bookId, so setBookId must run first; until then the empty string is used as
 * the id. getNotes does not read storage and returns only a fixed loading placeholder.
 */
package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Map;

import app.book.BookDescriptionProvider;
import app.book.Note;

import pritebex.UserSettings;

import kotlin.collections.CollectionsKt;

public final class NotesViewModel extends ViewModel {
    private final UserSettings store;
    private String bookId;
    private final List<Note> notes;

    public NotesViewModel() {
        super();
        this.store = UserSettings.getSettings();
        // The default id until setBookId runs; every store call opens the book under this value.
        this.bookId = "";
        // Built once: a single note with an empty id, the provider's loading text and 0L. It never
        // changes and never reflects saved notes.
        this.notes = CollectionsKt.listOf(new Note("", BookDescriptionProvider.Companion.getInstance().getLoadingText(), 0L));
    }

    public final LiveData<List<String>> getBookmarkedParIds() {
        // The LiveData is tied to the bookId at call time; a later setBookId does not redirect
        // streams that were already obtained.
        return this.store.openBook(this.bookId).getBookmarkedParIdsLiveData();
    }

    public final List<Note> getNotes() {
        return this.notes;
    }

    public final LiveData<Map<String, Note>> getNoteMap() {
        return this.store.openBook(this.bookId).getNotesLiveData();
    }

    public final void setBookId(String value) {
        this.bookId = value;
        UserSettings.getSettings().openBook(this.bookId);
    }

    public final void setBookmarked(String parId, boolean bookmarked) {
        this.store.openBook(this.bookId).setBookmarkedState(parId, bookmarked);
    }

    public final void saveNote(Note note) {
        this.store.openBook(this.bookId).setNote(note);
    }

    public final void toggleBookmark(String parId) {
        this.store.openBook(this.bookId).toggleBookmarkedState(parId);
    }
}
