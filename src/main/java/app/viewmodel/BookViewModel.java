/*
 * Drives a book detail screen from one book id. The about image, cover, title, table of contents
 * and bookmarked chapters are each switchMap'd from bookId, so one setBookId call swaps every
 * stream to the new book. Both images also pass the offline flag as it stands when the id is
 * emitted. Search and chapter contents go through the navigator delegate's book database, which
 * may be absent; search then returns null and chapters fall back to a placeholder. setBookId calls
 * the repository's cancel before it publishes a new id.
 */
package app.viewmodel;

import android.graphics.Bitmap;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Objects;

import app.book.BookDescriptionProvider;
import app.book.BookSearcher;
import app.book.Paragraph;
import app.book.TocEntry;
import app.navigation.NavigationManager;

import pritebex.UserSettings;

import kotlin.collections.CollectionsKt;

import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp;

public final class BookViewModel extends ViewModel {
    public static final Companion Companion = new Companion();
    /**
     * The single source that every switchMap below follows. It stays unset until setBookId runs,
     * so those streams emit nothing before then.
     */
    private MutableLiveData<String> bookId = new MutableLiveData<>();
    private final BookDescriptionProvider repository = BookDescriptionProvider.Companion.getInstance();
    private final NavigationManager navigator = NavigationManager.getInstance(ContextSimplifierApp.getContext());
    /**
     * Read only when an image switchMap reacts to a new id. Changing it alone does not reload
     * images already being observed.
     */
    private boolean offline;

    /**
     * Static accessors through which the anonymous Functions below reach the repository and
     * navigator.
     */
    public static final BookDescriptionProvider getRepository(BookViewModel viewModel) {
        return viewModel.repository;
    }

    public static final NavigationManager getNavigator(BookViewModel viewModel) {
        return viewModel.navigator;
    }

    public final LiveData<Bitmap> getAboutImage() {
        return Transformations.switchMap(this.bookId, new Function() {
            @Override
            public final LiveData apply(Object input) {
                BookDescriptionProvider provider = getRepository(BookViewModel.this);
                // Same provider call as the cover, with only the image kind differing.
                return provider.imageLiveDataForBookId(((String) input), BookViewModel.this.getOffline(), BookDescriptionProvider.ImageKind.ABOUT);
            }
        });
    }

    public final LiveData<String> getBookTitle() {
        return Transformations.switchMap(this.bookId, new Function() {
            @Override
            public final LiveData apply(Object input) {
                BookDescriptionProvider provider = getRepository(BookViewModel.this);
                return provider.bookDescriptionLiveDataForBookId(((String) input));
            }
        });
    }

    /**
     * Returns null rather than an empty LiveData when the book database is missing, so callers
     * must check for null before observing.
     */
    public final LiveData<List<Paragraph>> searchBooks(String query) {
        BookSearcher searcher = this.navigator.delegate.getBookDb();
        if(searcher == null) return null;
        return searcher.searchParagraphsLiveData(query);
    }

    public final LiveData<List<Paragraph>> getChapters() {
        return Transformations.switchMap(this.bookId, new Function() {
            @Override
            public final LiveData apply(Object input) {
                // Nested switchMap: the outer one follows the book id, and the inner one follows
                // that book's bookmarked paragraph ids. Any change to the bookmark list queries
                // the paragraphs again, and a new book id drops the old book's bookmark stream.
                return Transformations.switchMap(UserSettings.getSettings().openBook(((String) input)).getBookmarkedParIdsLiveData(), new Function() {
                    @Override
                    public final LiveData apply(Object ids) {
                        BookSearcher searcher = getNavigator(BookViewModel.this).delegate.getBookDb();
                        LiveData paragraphs;
                        if(searcher != null) {
                            // The ids list is passed on unchecked, so its element type must match
                            // what the database expects.
                            paragraphs = searcher.paragraphContentsLiveDataFromParIds(((List) ids));
                            if(paragraphs != null) {
                                return paragraphs;
                            }
                        }

                        // No searcher or no result: a single placeholder paragraph
                        paragraphs = new MutableLiveData<Object>(CollectionsKt.listOf(Paragraph.Companion.empty()));
                        return paragraphs;
                    }
                });
            }
        });
    }

    public final LiveData<Bitmap> getCoverImage() {
        return Transformations.switchMap(this.bookId, new Function() {
            @Override
            public final LiveData apply(Object input) {
                BookDescriptionProvider provider = getRepository(BookViewModel.this);
                return provider.imageLiveDataForBookId(((String) input), BookViewModel.this.getOffline(), BookDescriptionProvider.ImageKind.COVER);
            }
        });
    }

    public final LiveData<List<TocEntry>> getCategories() {
        return Transformations.switchMap(this.bookId, new Function() {
            @Override
            public final LiveData apply(Object input) {
                BookDescriptionProvider provider = getRepository(BookViewModel.this);
                return provider.tocLiveDataForBookId(((String) input));
            }
        });
    }

    public final boolean getOffline() {
        return this.offline;
    }

    public final void setBookId(String bookId) {
        // Setting the same id again returns early, with no cancel call and no re-emission to the
        // switchMaps.
        if(Objects.equals(this.bookId.getValue(), bookId)) {
            return;
        }

        // Calls the repository's cancel before the new id is set, so it runs ahead of the loads
        // the switchMaps start for the new id.
        this.repository.cancel();
        this.bookId.setValue(bookId);
    }

    public final void setOffline(boolean offline) {
        // Takes effect only the next time an image switchMap reacts to a new book id.
        this.offline = offline;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
