/*
 * Holds the settings state for one selected book: a last-used account value, a sync flag and the
 * selected book id. Progress is exposed by switching on the selected id to that book's
 * saved-progress LiveData, and saveProgress writes back to the same book, so selectBook must run
 * before either does anything. Turning sync off re-applies the selected book's current status
 * through BookManager.
 */
package app.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import java.util.Objects;

import pritebex.UserSettings;

import kotlin.text.StringsKt;

import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;

import androidx.arch.core.util.Function;

public final class BookSettingsViewModel extends ViewModel {
    public static final Companion Companion = new Companion();
    private final MutableLiveData<String> lastBookId;
    private final LiveData<String> lastBookIdLive;
    private MutableLiveData<String> selectedBookId;
    private final MutableLiveData<Boolean> syncEnabled;
    private final LiveData<Boolean> syncEnabledLive;

    public BookSettingsViewModel() {
        super();
        // Seeded with the stored last-used account when the view model is built, so observers get
        // a value at once; linkAccount later replaces it.
        this.lastBookId = new MutableLiveData(UserSettings.getSettings().getLastUsedAccount());
        this.syncEnabled = new MutableLiveData();
        this.selectedBookId = new MutableLiveData();
        // Both read-only fields point at the same objects as their mutable fields, so callers can
        // observe values but cannot set them.
        this.lastBookIdLive = this.lastBookId;
        this.syncEnabledLive = this.syncEnabled;
    }

    public final LiveData<Integer> getProgress() {
        // Each call builds a new switchMap. It emits nothing until selectedBookId has a value, and
        // each new id re-opens that book and follows its saved-progress LiveData from then on.
        LiveData result = Transformations.switchMap(this.selectedBookId, new Function() {
            @Override
            public final LiveData apply(Object input) {
                return UserSettings.getSettings().openBook(((String) input)).getSavedPbPLiveData();
            }
        });
        return result;
    }

    public final LiveData<Boolean> getSyncEnabled() {
        return this.syncEnabledLive;
    }

    public final LiveData<String> getLastBookId() {
        return this.lastBookIdLive;
    }

    public final void selectBook(String bookId) {
        // Objects.equals treats two nulls as equal, so selecting the id that is already selected
        // neither re-triggers the progress switchMap nor re-opens the book.
        if(!Objects.equals(this.selectedBookId.getValue(), bookId)) {
            this.selectedBookId.setValue(bookId);
            UserSettings.getSettings().openBook(bookId).getSavedPbP();
        }
    }

    public final void saveProgress(Integer level) {
        String bookId = this.selectedBookId.getValue();
        // Without a selected book there is nowhere to save, so the level is dropped.
        if(bookId != null) {
            UserSettings.getSettings().openBook(bookId).savePbP(level);
        }
    }

    public final void setSyncEnabled(boolean enabled, Context context) {
        this.syncEnabled.setValue(enabled);
        // Turning sync on only records the flag; only turning it off goes on to touch the book
        // status.
        if(enabled) {
            return;
        }

        String bookId = this.selectedBookId.getValue();
        if(bookId == null) {
            return;
        }

        // Re-applies the selected book's current status
        BookManager manager = BookManager.getInstance(context);
        // Reads the book's status and sets it straight back with notification, so listeners hear
        // the current status again.
        manager.setStatusByIdNotify(bookId, manager.getBookStatus(bookId, false), false);
    }

    public final void linkAccount(Context context, String account) {
        // A blank account changes nothing.
        if(StringsKt.isBlank(account)) {
            return;
        }

        // postValue lets this run off the main thread, but the new value is delivered later, so
        // getLastBookId may still show the old account right after the call.
        this.lastBookId.postValue(account);
        UserSettings.getSettings().saveLastUsedAccount(context, account);
    }

    public static final class Companion {
        private Companion() {
            super();
        }
    }
}
