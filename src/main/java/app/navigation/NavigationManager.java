/*
 * Tracks the app's navigation position as a category, an optional book id and an optional page,
 * and keeps the one open Book2 in step with it. navigate is the single place that changes this
 * state. It opens and closes books through BookModel, tells the NavigationListener about refreshes
 * or path changes, and posts the path and chapter list to LiveData. Book loads report back through
 * onTaskComplete, which may trigger getResumePoint to pick a page and then forwards the result to
 * the observer. The delegate field exposes the open book's queries, returning null when no book is
 * open.
 */
package app.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.book.BookModel;
import app.book.Book2;
import app.book.BookSearcher;
import app.book.LoadCallback;
import app.book.MediaItem;

import pritebex.BookRecord;
import pritebex.UserSettings;

import java.util.ArrayList;
import java.util.List;

import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;

public class NavigationManager implements LoadCallback {
    /**
     * Created on the first getInstance call and reused afterwards; later Context arguments are
     * ignored.
     */
    private static NavigationManager instance;
    /**
     * Holds the current path string as the screen title, starting empty.
     */
    private final MutableLiveData<String> titleData = new MutableLiveData<>("");
    private final MutableLiveData<List<String>> chaptersData = new MutableLiveData<>();
    private NavigationListener listener;
    private LoadCallback observer;
    private final Context appContext;

    private String bookId;
    private String bookPage;
    /**
     * Starting at "library" means the first getPath gives "library".
     */
    private String category = "library";
    /**
     * The open book. navigate replaces it and closes it, so only one book is open at a time.
     */
    private Book2 currentBook = null;

    private NavigationManager(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    public static NavigationManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new NavigationManager(ctx);
        }
        return instance;
    }

    /**
     * Builds category[/bookId[/bookPage]], and each part is added only when every part before it
     * is non-null. For example, ("book","b1",null) gives "book/b1", and ("library",null,"p7")
     * gives "library". A null category is logged and yields null.
     */
    private String buildPath(String category, String bookId, String bookPage) {
        StringBuilder path = new StringBuilder(64);
        if (category != null) {
            path.append(category);
            if (bookId != null) {
                path.append('/');
                path.append(bookId);
                if (bookPage != null) {
                    path.append('/');
                    path.append(bookPage);
                }
            }
        } else {
            Log.e("iFrank: Navigateton: ", "First app path component is Null!!!");
            return null;
        }
        return path.toString();
    }

    public LiveData<String> getTitleData() {
        return titleData;
    }

    public String getPath() {
        return buildPath(category, bookId, bookPage);
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookPage() {
        return bookPage;
    }

    public String getCategory() {
        return category;
    }

    public NavigationListener getListener() {
        return listener;
    }

    @Override
    public void onTaskComplete(Object results, int status, float progress) {
        // A successful load (status 0) of the book that is still current resolves a page through
        // getResumePoint. The observer is told in every case, success or not.
        if ((status == 0) && (currentBook != null) && TextUtils.equals(bookId, currentBook.getBookId())) {
            delegate.getResumePoint();
        } else {
            Log.w("iFrank: Navigateton: ", "querying book DB for media failed!");
        }
        if (observer != null) {
            observer.onTaskComplete(results, status, progress);
        }
    }

    public boolean isBook() {
        return TextUtils.equals("book", category);
    }

    public LiveData<List<String>> getChaptersData() {
        return chaptersData;
    }

    public void setChapters(List<String> chapters) {
        // postValue may be called from any thread; observers get the list later on the main
        // thread.
        chaptersData.postValue(chapters);
    }

    public void openCategory(String category, boolean alwaysRefresh) {
        // Only in the shop or library category: the argument becomes the book id under the
        // unchanged category, and the page is cleared. In any other category nothing happens.
        if (TextUtils.equals("shop", this.category) || TextUtils.equals("library", this.category)) {
            navigate(this.category, category, null, alwaysRefresh);
        }
    }

    public void setObserver(LoadCallback observer) {
        this.observer = observer;
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    public void openSection(String section) {
        // No book or page, and the listener is always notified.
        navigate(section, null, null, true);
    }

    public void navigate(String category, String bookId, String bookPage, boolean alwaysRefresh){
        // Taken before any field changes, so it can be compared with the new path at the end.
        final String oldPath = getPath();

        if (TextUtils.equals("book", category)) {
            // a book can't be opened without its id
            if (bookId == null) {
                return;
            }
            this.category = category;
            this.bookId = bookId;
            // The book's stored record, read for its saved paragraph and written when the page
            // changes.
            BookRecord bookRecord = UserSettings.getSettings().openBook(this.bookId);

            if ((currentBook != null) && TextUtils.equals(this.bookId, currentBook.getBookId())) {
                // The same book is still open, so a missing page falls back to the record's last
                // paragraph id.
                if (bookPage == null) {
                    bookPage = bookRecord.getLastParId();
                    this.bookPage = bookPage;
                }
            } else {
                if (currentBook != null) {
                    currentBook.close();
                }
                // The other book's page is dropped; without a given page, the new book's saved one
                // is taken when it has loaded (getResumePoint).
                this.bookPage = null;
                currentBook = BookModel.open(appContext, this, this.bookId);
            }
            // A given page that differs from the current one is adopted and saved. For example, at
            // page p3 a call with p5 sets bookPage to p5 and records p5. When the page came from
            // the record just above, the values are equal and nothing is saved again.
            if ((bookPage != null) && !TextUtils.equals(this.bookPage, bookPage)) {
                this.bookPage = bookPage;
                bookRecord.saveLastParId(bookPage);
            }
        } else if (TextUtils.equals("shop", category) || TextUtils.equals("library", category)) {
            this.category = category;
            this.bookId = bookId;
            this.bookPage = null;
            //adjust current book:
            if ((bookId != null) && (BookManager.getInstance(appContext).getBookStatus(bookId, false)
                    == 512)) {
                if (currentBook != null) {
                    if (!TextUtils.equals(this.bookId, currentBook.getBookId())) {
                        currentBook.close();
                        currentBook = null;
                        currentBook = BookModel.open(appContext, this, this.bookId);
                    }
                } else {
                    currentBook = BookModel.open(appContext, this, this.bookId);
                }
            } else {
                if (currentBook != null) {
                    currentBook.close();
                    currentBook = null;
                    BookModel.open(appContext, null, null);
                }
            }
        } else {
            // Any other category clears the book and page and closes the open book.
            this.category = category;
            this.bookId = null;
            this.bookPage = null;

            if (currentBook != null) {
                currentBook.close();
                currentBook = null;
            }
            BookModel.open(appContext, null, null);
        }

        final String newPath = getPath();
        // With alwaysRefresh, the listener gets onRefresh for an unchanged path and onPathChanged
        // otherwise; without it, the listener is not called. The title and chapters are posted
        // only when the path changed. For example, moving from "book/b1/p3" to "book/b1/p5" posts
        // the new title but does not clear the chapters.
        boolean sameSection = TextUtils.equals(oldPath, newPath);
        if (alwaysRefresh && (listener != null)) {
            if (sameSection) {
                listener.onRefresh();
            } else {
                listener.onPathChanged(oldPath, newPath);
            }
        }
        if (!sameSection) {
            titleData.postValue(newPath);
            // An empty chapter list is posted when no book is selected.
            if (this.bookId == null) {
                chaptersData.postValue(new ArrayList<String>());
            }
        }
    }

    public void navigateBook(String category, String bookId, boolean alwaysRefresh) {
        navigate(category, bookId, null, alwaysRefresh);
    }

    /**
     * Book2 facade over currentBook. Every book query checks for null first, so callers can use it
     * before or between loads and get null or false.
     */
    public Book2 delegate = new Book2() {
        @Override
        public boolean isLoaded() {
            return (currentBook != null) && currentBook.isLoaded();
        }

        @Override
        public void rebuildPlaylist() {
            if (currentBook != null) {
                currentBook.rebuildPlaylist();
            }
        }

        @Override
        public String getChapterTitle(String parId) {
            return (currentBook == null) ? null : currentBook.getChapterTitle(parId);
        }

        @Override
        public Bitmap getCover() {
            return (currentBook == null) ? null : currentBook.getCover();
        }

        @Override
        public String getAudioFilePath(String chapter) {
            return (currentBook == null) ? null : currentBook.getAudioFilePath(chapter);
        }

        @Override
        public String getBookId() {
            return NavigationManager.this.getBookId();
        }

        @Override   //get a saved or the 1st paragraph
        public MediaItem getResumePoint() {
             // Outside the "book" category there is no resume point.
             if (!isBook()) return null;

            // without a current page, take the saved one or else the first paragraph
            if (getBookPage() == null) {
                // A saved page navigates there and notifies the listener. Without one, the loaded
                // book's first paragraph is used. If neither exists, the page stays null and the
                // lookup below is made with a null id.
                BookRecord bookRecord = UserSettings.getSettings().openBook(bookId);
                String bookPage = bookRecord.getLastParId();
                if (bookPage != null) {
                    // The book is already current, so this goes through navigate's same-book
                    // branch and does not reopen it.
                    navigate(category, bookId, bookPage, true);
                } else if (currentBook != null && currentBook.isLoaded()) {
                    navigate(category, bookId, currentBook.getFirstParagraphId(), true);
                }
            }
            return getCurrentParagraphRaw();
        }

        @Override
        public MediaItem getSectionFirstParagraph(String parId) {
            return (currentBook == null) ? null : currentBook.getSectionFirstParagraph(parId);
        }

        @Override
        public MediaItem getSectionEndParagraph(String parId) {
            return (currentBook == null) ? null : currentBook.getSectionEndParagraph(parId);
        }

        @Override
        public MediaItem getCurrentParagraph() {
            // Resolved through getPreviousById on the current page; getCurrentParagraphRaw looks
            // up the page's own paragraph.
            return (currentBook == null) ? null : currentBook.getPreviousById(getBookPage());
        }

        @Override
        public MediaItem getNextCurrentParagraph() {
            // The paragraph after the current page.
            return (currentBook == null) ? null : currentBook.getNextById(getBookPage());
        }

        @Override
        public MediaItem getCurrentParagraphRaw() {
            return (currentBook == null) ? null : currentBook.getParagraphById(getBookPage());
        }

        @Override
        public MediaItem getParagraphById(String parId) {
            return (currentBook == null) ? null : currentBook.getParagraphById(parId);
        }

        @Override
        public MediaItem getNextById(String parId) {
            return (currentBook == null) ? null : currentBook.getNextById(parId);
        }

        @Override
        public MediaItem getNextParagraph(MediaItem par) {
            return (currentBook == null) ? null : currentBook.getNextParagraph(par);
        }

        @Override
        public MediaItem getPreviousParagraph(MediaItem par) {
            return (currentBook == null) ? null : currentBook.getPreviousParagraph(par);
        }

        @Override
        public MediaItem getPreviousById(String parId) {
            return (currentBook == null) ? null : currentBook.getPreviousById(parId);
        }

        @Override
        public Pair<Integer, Integer> getSectionRange(String chapter) {
            return (currentBook == null) ? null : currentBook.getSectionRange(chapter);
        }

        @Override
        public String getBookTitle() {
            return (currentBook == null) ? null : currentBook.getBookTitle();
        }

        @Override
        public List<com.google.android.exoplayer2.MediaItem> getPlaylist() {
            return (currentBook == null) ? null : currentBook.getPlaylist();
        }

        @Override
        public String getFirstParagraphId() {
            return (currentBook == null) ? null : currentBook.getFirstParagraphId();
        }

        @Override
        public String getAudioFileName(String chapter) {
            return (currentBook == null) ? null : currentBook.getAudioFileName(chapter);
        }

        @Override
        public String getAudioFileUri(String chapter) {
            return (currentBook == null) ? null : currentBook.getAudioFileUri(chapter);
        }

        @Override
        public String getCurrentChapterTitle() {
            // The chapter title for the current page id.
            return (currentBook == null) ? null : currentBook.getChapterTitle(getBookPage());
        }

        @Override
        public BookSearcher getBookDb() {
            return (currentBook == null) ? null : currentBook.getBookDb();
        }

        @Override
        public String getStoredId() {
            // The stored id is the navigation page, not a value taken from the book.
            return getBookPage();
        }

        @Override
        public void close() {
            // Closes the open book, if there is one.
            if (currentBook != null) {
                currentBook.close();
            }
        }
    };
}
