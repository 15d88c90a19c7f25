/*
 * Exposes the sync manager's book catalog as two derived streams: the list of books and the list
 * of languages. Both map the same catalog LiveData, so they update together whenever a new catalog
 * is published, and neither emits before the first catalog arrives.
 */
package app.viewmodel;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.book.Book;
import app.book.BookCatalog;
import app.book.LanguageEntry;

import kotlin.collections.CollectionsKt;

import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp;

public final class LanguageViewModel extends ViewModel {
    public static final Companion Companion = new Companion();
    private final BookManager manager;

    public LanguageViewModel() {
        super();
        // The manager is resolved once through the application-wide context, so no Activity
        // context is held here.
        this.manager = BookManager.getInstance(ContextSimplifierApp.getContext());
    }

    public final LiveData<List<Book>> getBooks() {
        return Transformations.map(this.manager.getSyncManager().getBookListLiveData(), new Function() {
            @Override
            public final Object apply(Object input) {
                return ((BookCatalog)input).getBookList();
            }
        });
    }

    public final LiveData<List<LanguageEntry>> getLanguages() {
        return Transformations.map(this.manager.getSyncManager().getBookListLiveData(), new Function() {
            @Override
            public final Object apply(Object input) {
                // Copies the values of the catalog's languages map into a list. The order follows
                // the map's iteration order, and the map keys are dropped.
                return CollectionsKt.toList(((BookCatalog)input).languages.values());
            }
        });
    }

    public static final class Companion {
        private Companion() {
            super();
        }
    }
}
