/*
 * Manages the app's books from catalog to reader: it works out each book's state, filters the
 * catalog, and drives downloads through the system DownloadManager. The catalog arrives from
 * BookGetter's LiveData into the catalog field. getBookStatus combines several sources into one
 * code: a processed-marker directory on disk, the unpacker, live DownloadManager rows, billing and
 * installed packages. openBook and startDownloadWithSpaceCheck use that code to choose what
 * happens next: open the reader, start a download after space and cellular checks, confirm a
 * cancel, or launch billing. downloadInfos and bookIdsByDownload link download ids to book ids;
 * startDownload fills them, cancelDownload clears them, and queryDownloads and a FileObserver on
 * the temp folder keep them current.
 */
package ru.tortatec.ifranktalesoftheeurope.processing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.book.Book;
import app.book.BookCatalog;
import app.book.BookCatalog2;
import app.book.BookLink;
import app.book.DownloadProgress;

import app.listeners.ForceDownloadListener;

import app.navigation.AppHelper;

import pritebex.UserSettings;

import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.BaseActivity;

/**
 * Process-wide singleton, created through getInstance. It observes the catalog LiveData forever,
 * so it is never removed as an observer.
 */
public class BookManager implements Observer<BookCatalog> {

    public static String LOG_TAG = "BookManager: ";

    private static BookManager instance;

    private Context context;
    private DownloadManager downloadManager = null;
    private FileObserver observer;

    /**
     * Progress per book id, kept in step with bookIdsByDownload, which maps each enqueued download
     * id back to its book. Both maps are synchronized because queryDownloads is also called from
     * the FileObserver callback, not only from the main thread.
     */
    private final Map<String, DownloadProgress> downloadInfos = Collections.synchronizedMap(new HashMap<>());
    private final Map<Long, String> bookIdsByDownload = Collections.synchronizedMap(new HashMap<>());

    private final SoundFilesManager soundDownloads = new SoundFilesManager();
    /**
     * Package-visible and replaced as a whole by onChanged on every emission, so callers should
     * read it fresh rather than keep a reference.
     */
    BookCatalog catalog = new BookCatalog();
    private final BookGetter syncManager = new BookGetter(this);

    private BookManager() {
    }

    private File getBooksDir() { return context.getDir("books", Context.MODE_PRIVATE); }

    /**
     * Runs only once per instance. The application context is kept instead of the caller's, so the
     * singleton holds no activity. observeForever must be called on the main thread, so the first
     * getInstance call has to come from there. The initial queryDownloads(-1) runs while
     * bookIdsByDownload is still empty, so it skips every book row and only hands sound rows to
     * soundDownloads.
     */
    private void init(Context context) {
        if (this.context != null || context == null) { return; }
        this.context = context.getApplicationContext();
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        queryDownloads(-1L);
        syncManager.getBookListLiveData().observeForever(this);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {}

    private static void showMessageDialog(AppCompatActivity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(message)
                .setPositiveButton(R.string.alert_ok, (dialog, which) -> dismissDialog(dialog, which));
        builder.create().show();
    }

    /**
     * Applies the forced choice from the low-space warning. The order matters: a sound download
     * wins, then an installed package (getFreeBook with true, true), then the flag the caller
     * passed (getFreeBook with true, false). Only otherwise is the purchase link downloaded, so
     * purchase is dereferenced only on that last branch.
     */
    private void onDownloadForced(boolean isSoundType, Book book,
        boolean manageSubscriptions, boolean refreshPurchaseOnFreeFallback, BookLink purchase,
        DialogInterface d, int i) {
        if (isSoundType) {
            soundDownloads.setSoundEnabled(book.id, true);
        } else if (manageSubscriptions) {
            syncManager.getFreeBook(book.id, true, true);
        } else if (refreshPurchaseOnFreeFallback) {
            syncManager.getFreeBook(book.id, true, false);
        } else {
            startDownload(book.id, purchase.url, purchase.hash, true);
        }
    }

    /**
     * A sound request never set status 1024, so it has nothing to undo. A book gets 32768 or 16384
     * back depending on the flag; openBook passes true only for books whose status was 32768.
     */
    private void onSpaceCancelled(boolean isSoundType, Book book, boolean refreshPurchaseOnCancel,
        DialogInterface d, int i) {
        if (!isSoundType) {
            setStatus(book, refreshPurchaseOnCancel ? 32768 : 16384);
        }
    }

    /**
     * Same routing as the forced path, with mobile data allowed.
     */
    private void onDownloadYes(boolean isSoundType, Book book, boolean manageSubscriptions,
        boolean refreshPurchaseOnFreeFallback, BookLink purchase, DialogInterface d, int i) {
        if (isSoundType) {
            soundDownloads.setSoundEnabled(book.id, true);
        } else if (manageSubscriptions) {
            syncManager.getFreeBook(book.id, true, true);
        } else if (refreshPurchaseOnFreeFallback) {
            syncManager.getFreeBook(book.id, true, false);
        } else {
            startDownload(book.id, purchase.url, purchase.hash, true);
        }
    }

    /**
     * Mirrors onDownloadYes but passes false wherever that method passes true, which limits a
     * direct download to Wi-Fi.
     */
    private void onDownloadWifi(boolean isSoundType, Book book, boolean manageSubscriptions,
        boolean refreshPurchaseOnFreeFallback, BookLink purchase, DialogInterface d, int i) {
        if (isSoundType) {
            soundDownloads.setSoundEnabled(book.id, false);
        } else if (manageSubscriptions) {
            syncManager.getFreeBook(book.id, false, true);
        } else if (refreshPurchaseOnFreeFallback) {
            syncManager.getFreeBook(book.id, false, false);
        } else {
            startDownload(book.id, purchase.url, purchase.hash, false);
        }
    }

    private void onDownloadCancelled(boolean isSoundType, Book book, boolean refreshPurchaseOnCancel,
        DialogInterface d, int i) {
        if (!isSoundType) {
            setStatus(book, refreshPurchaseOnCancel ? 32768 : 16384);
        }
    }

    /**
     * Checks the status again when the user confirms, because the download may have finished or
     * failed while the dialog was open; then it only cancels if the book is still at 2048.
     */
    private void cancelDownloadForBook(String bookId, DialogInterface dialog, int which) {
        if (getBookStatus(bookId, false) != 2048) { return; }
        DownloadProgress progress = downloadInfos.get(bookId);
        if (progress == null) { return; }
        cancelDownload(progress.downloadId);
    }

    private static void ignoreDialog(DialogInterface dialog, int which) {}

    private void cancelDownloadFailed(long downloadId) {
        cancelDownload(downloadId);
    }

    private void cancelDownloadProcessed(long downloadId) {
        cancelDownload(downloadId);
    }

    /**
     * Queries this one download again so its bytesDownloaded is refreshed, then re-emits the list
     * so observers redraw the progress.
     */
    private void refreshDownloadProgress(long downloadId) {
        queryDownloads(downloadId);
        syncManager.reEmitBookList();
    }

    /**
     * Static entry point that lets code outside this class trigger the private forced-download
     * handler on a given manager.
     */
    public static void forwardDownloadChoice(
        BookManager bookManager,
        boolean isSoundType,
        Book book,
        boolean manageSubscriptions,
        boolean refreshPurchaseOnFreeFallback,
        BookLink purchase,
        DialogInterface dialog,
        int which) {
        bookManager.onDownloadForced(isSoundType, book, manageSubscriptions, refreshPurchaseOnFreeFallback,
            purchase, dialog, which);
    }

    /**
     * Creates and initialises the instance on the first call only. Later calls ignore their
     * context.
     */
    public static BookManager getInstance(Context context) {
        if(instance == null) {
            instance = new BookManager();
            instance.init(context);
        }
        return instance;
    }

    /**
     * getBookStatus returns exactly one code, so each bit test here matches a single state. With
     * 4096 (unpacking) no download starts. With 512 (processed) any leftover download is cancelled
     * and no download starts. In every other case, 2048 included, an existing download for the
     * book is cancelled first so it can be enqueued again, and the result is true.
     */
    private boolean canStartDownload(String bookId) {
        int status = getBookStatus(bookId, false);
        DownloadProgress downInfo = downloadInfos.get(bookId);
        boolean result = false;
        if ((status & 0x1000) != 0) {
            if (downInfo != null) {
                Log.d(LOG_TAG, "Book download is over but DownloadInfo is still there, that's wrong, bookId: " + bookId);
            }
        } else if ((status & 0x200) != 0) {
            if (downInfo != null) {
                cancelDownload(downInfo.downloadId);
            }
        } else {
            if (downInfo != null) {
                cancelDownload(downInfo.downloadId);
            }
            result = true;
        }
        return result;
    }

    public Context getContext() {
        return context;
    }

    // status codes: 512 processed, 4096 unpacking, 2048 downloading, 1024 started,
    // 16384 purchased, 32768 free, 8192 otherwise
    public int getBookStatus(String bookId, boolean start) {
        if (bookId == null) { return 8192; }
        Book book = getBookInfo(bookId);
        if (book == null) { return 8192; }

        if (hasProcessedMarker(bookId)) { return 512; }
        DownloadProgress downloadInfo = downloadInfos.get(bookId);
        BillingManager querier = BillingManager.Companion.getInstance();
        BookProcessingWorks unpacker = BookProcessingWorks.Companion.getInstance();

        if (unpacker.isUnpacking(bookId)) {
            return 4096;
        }
        if (downloadInfo != null && queryDownloads(downloadInfo.downloadId) == 1) {
            return 2048;
        }
        if (start && (book.status & 0x400) != 0) { return 1024; }

        if (querier.isReady() && querier.isPurchased(bookId)) {
            return 16384;
        }

        Map<String, String> hashTable = BookCatalog2.PACKAGES_BY_ID;
        if (hashTable.containsKey(bookId) && BookCatalog2.isPackageInstalled(hashTable.get(bookId))) {
            return 32768;
        }

        // A placeholder from getBookInfo has flags -1, which has bit 0x80 set, so an
        // unknown id ends up here as 32768.
        return (book.flags & 0x80) != 0 ? 32768 : 8192;
    }

    /**
     * An empty catalog is returned as the catalog's own list, not as a copy. Otherwise a copy is
     * filtered, walking backwards so each removal does not shift the entries still to be visited.
     * Only the title and author are lower-cased, so textQuery must already be lower case to match.
     * Books with a null langTo pass the language filter.
     */
    public List<Book> filterBooks(int rawPurchaseStatuses, String langQuery, String textQuery) {
        List<Book> books = catalog.getBookList();
        if (books.isEmpty()) { return books; }

        ArrayList<Book> result = new ArrayList<Book>(books);
        for (int i = books.size() - 1; i >= 0; --i) {
            Book book = result.get(i);
            boolean removed = false;

            if (rawPurchaseStatuses != 0) {
                // The mask is tested against the union of both fields. For example, mask 0x80
                // keeps books whose flags have the free bit.
                int bookStatuses = book.flags | book.status;
                if ((bookStatuses&rawPurchaseStatuses) == 0) {
                    result.remove(i);
                    removed = true;
                }
            }
            if (!removed && langQuery != null && book.langTo != null && !book.langTo.contains(langQuery)) {
                result.remove(i);
                removed = true;
            }
            if (!removed && textQuery != null &&
                    !book.title.toLowerCase().contains(textQuery) &&
                    !book.author.toLowerCase().contains(textQuery)) {
                result.remove(i);
            }
        }

        return result;
    }

    public BookCatalog getCatalog() {
        return catalog;
    }

    public File getBookFile(String bookId) {
        return new File(getBooksDir(), bookId);
    }
    public SoundFilesManager getSoundDownloads() { return soundDownloads; }

    public boolean isBookProcessed(String bookId) {
        return getBookStatus(bookId, false) == 512;
    }

    /**
     * Counts only if the marker inside the book's folder exists as a directory; a plain file with
     * that name does not count.
     */
    boolean hasProcessedMarker(String bookId) {
        File marker = new File(getBookFile(bookId), "ifrank_book_processed_ok");
        return marker.exists() && marker.isDirectory();
    }

    @Override
    public void onChanged(BookCatalog bookCatalog) {
        catalog = bookCatalog;
    }

    // returns 1 while a book download is in progress, -1 after a failed one, 0 otherwise
    int queryDownloads(long downloadId) {
        if (downloadManager == null) { return 0; }

        int downloadState = 0;
        DownloadManager.Query query = new DownloadManager.Query();
        int s;
        // Formatting the description strings with an empty title gives the prefixes used to tell
        // this manager's book rows apart from sound rows.
        String descriptionPrefix = context.getString(R.string.download_description_text, "");
        String soundDescriptionPrefix = context.getString(R.string.download_sound_description_text, "");

        if (downloadId == -1L) {
            query.setFilterByStatus(
                    DownloadManager.STATUS_FAILED
                            | DownloadManager.STATUS_PAUSED
                            | DownloadManager.STATUS_PENDING
                            | DownloadManager.STATUS_RUNNING
                            | DownloadManager.STATUS_SUCCESSFUL);
        } else {
            query.setFilterById(downloadId);
        }

        Cursor cursor = downloadManager.query(query);
        if (cursor == null) { return 0; }

        try {
            while (cursor.moveToNext()) {
                int k = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                String description = k < 0 ? "" : cursor.getString(k);
                if (description.startsWith(descriptionPrefix)) {
                    s = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = s < 0 ? 0 : cursor.getInt(s);

                    k = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                    long rowDownloadId = k < 0 ? 0L : cursor.getLong(k);

                    // Downloads not registered by startDownload in this process are skipped, so
                    // their state never affects the result.
                    String bookId = bookIdsByDownload.get(rowDownloadId);
                    if (bookId == null) {
                        continue;
                    }

                    // The statuses are distinct bit flags, so a bitwise test matches exactly one
                    // state.
                    if ((status&DownloadManager.STATUS_FAILED) != 0) {
                        downloadState = -1;

                        s = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int reason = s < 0 ? 0 : cursor.getInt(s);
                        String detailsReason;
                        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                            detailsReason = context.getString(R.string.error_download_space);
                        } else if (reason == DownloadManager.ERROR_CANNOT_RESUME
                                || reason == DownloadManager.ERROR_HTTP_DATA_ERROR
                                || reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS
                                || reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE) {
                            detailsReason = context.getString(R.string.error_download_network);
                        } else {
                            detailsReason = context.getString(R.string.error_download_other);
                        }
                        String msg = context.getString(R.string.error_download_failed, detailsReason);

                        Log.d(LOG_TAG, "download of book + " + bookId + " failed, reason was " + reason);
                        // The cleanup is posted to the main looper instead of running now, because
                        // cancelDownload removes the row and changes the maps while this cursor is
                        // still in use. The error dialog follows 500 ms later.
                        new Handler(Looper.getMainLooper()).post(() -> cancelDownloadFailed(rowDownloadId));
                        showErrorDelayed(null, msg, 500);

                    } else if ((status&DownloadManager.STATUS_SUCCESSFUL) != 0) {
                        // A successful row counts as "not in progress". Its DownloadManager entry
                        // and mapping are kept until the marker directory exists, and only then
                        // removed.
                        downloadState = 0;
                        if (hasProcessedMarker(bookId)) {
                            // the book is already processed, so the finished download is no longer needed
                            new Handler(Looper.getMainLooper()).post(() -> cancelDownloadProcessed(rowDownloadId));
                        }
                    } else {
                        // A row that is neither failed nor successful (pending, running or paused)
                        // counts as in progress. The byte count is copied into the shared
                        // DownloadProgress that the UI reads.
                        long loadedSize = 0L;
                        s = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        if (s >= 0) {
                            loadedSize = cursor.getLong(s);
                        }

                        DownloadProgress downInfo = downloadInfos.get(bookId);
                        if (downInfo != null) {
                            downInfo.bytesDownloaded = loadedSize;
                        }

                        if ((status&DownloadManager.STATUS_PENDING) != 0) {
                            // refresh progress values every second
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(() -> refreshDownloadProgress(rowDownloadId), 1000);
                        }
                        downloadState = 1;
                    }
                } else if (description.startsWith(soundDescriptionPrefix)) {
                    soundDownloads.handleDownloadCursor(cursor);
                }
            }
            return downloadState;
        } finally {
            cursor.close();
        }

    }

    /**
     * The book id is read before the mapping is removed, because it is needed afterwards.
     * downloadInfos is cleared before the status is recomputed, so getBookStatus no longer reports
     * 2048. The book then falls back to whatever it resolves to now, for example 16384 for a
     * purchase. A partial temp file is deleted.
     */
    void cancelDownload(long downloadId) {
        String bookId = bookIdsByDownload.get(downloadId);
        bookIdsByDownload.remove(downloadId);
        downloadManager.remove(downloadId);
        if (bookId != null) {
            downloadInfos.remove(bookId);
            File tempFile = getTempFile(bookId);
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                Log.d(LOG_TAG, "unable to delete file: " + tempFile.getAbsolutePath());
            }

            setStatusByIdNotify(bookId, getBookStatus(bookId, false), true);
        }
        syncManager.reEmitBookList();
    }

    /**
     * The hash argument selects the path. If it contains "hash", the book is enqueued. If it
     * contains "report", the error is sent to the server. If a URL is given with anything else, a
     * default report body is sent. With no URL, only an error is shown.
     */
    public void startDownload(String bookId, String downloadUrl, String hashTable, boolean allowMobile) {
        if (!canStartDownload(bookId)) { return; }

        Uri url;
        boolean bookStatusChanged = false;
        if (hashTable != null && downloadUrl != null && hashTable.contains("hash")) {
            url = Uri.parse(downloadUrl);
            DownloadManager.Request packageDownload = new DownloadManager.Request(url);

            String title = getBookTitle(bookId);
            packageDownload.setTitle(title);
            // allowMobile true allows Wi-Fi and mobile networks; false allows Wi-Fi only.
            packageDownload.setAllowedNetworkTypes(allowMobile ? DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE : DownloadManager.Request.NETWORK_WIFI);
            packageDownload.setDescription(context.getString(R.string.download_description_text, title));

            // Hiding the download from the system Downloads UI is applied only below Android Q.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                packageDownload.setVisibleInDownloadsUi(false);
            }
            packageDownload.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

            try {
                packageDownload.addRequestHeader("Extra-hashed-id", URLEncoder.encode(hashTable, "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }

            // Any leftover temp file is deleted so the new download does not collide with an old
            // partial one. If there is no temp directory, no destination is set and
            // DownloadManager uses its default location.
            File tempFile = getTempFile(bookId);
            if (tempFile != null) {
                if (tempFile.exists() && !tempFile.delete()) {
                    Log.d(LOG_TAG, "unable to delete file: " + tempFile.getAbsolutePath());
                }

                packageDownload.setDestinationUri(Uri.fromFile(tempFile));
            }
            // Both maps are filled right after enqueue, before the status is set to 2048.
            // getBookStatus and queryDownloads need the mapping in place to recognise this
            // download.
            long downloadId = downloadManager.enqueue(packageDownload);
            bookIdsByDownload.put(downloadId, bookId);

            DownloadProgress downInfo = new DownloadProgress();
            downInfo.bookId = bookId;
            downInfo.downloadId = downloadId;
            downInfo.bytesDownloaded = 0L;
            downloadInfos.put(bookId, downInfo);
            setStatusByIdNotify(bookId, 2048, true);
            queryDownloads(downloadId);

            Log.d(LOG_TAG, "queued with  " + downloadId);
            bookStatusChanged = true;
        } else if (hashTable != null && downloadUrl != null && hashTable.contains("report")) {
            syncManager.reportErrorToServer(downloadUrl, hashTable);
            showError(null, context.getString(R.string.error_purchase_failed));
        } else if (downloadUrl != null) {
            syncManager.reportErrorToServer(downloadUrl, hashTable != null ? hashTable : "{ \"report\" : \"-999\" }");
            showError(null, context.getString(R.string.error_purchase_failed));
        } else {
            showError(null, context.getString(R.string.error_purchase_failed));
        }

        // On the reporting and error paths, the status is recomputed. This replaces the 1024 that
        // startDownloadWithSpaceCheck set earlier.
        if (!bookStatusChanged) {
            setStatusByIdNotify(bookId, getBookStatus(bookId, false), false);
        }
    }

    public void startWatching() {
        File tempDir = getTempDir();
        if (tempDir == null) {
            observer = null;
            return;
        }

        // Refreshes are throttled to at most one per 1200 ms, which is more than a burst of file
        // events would need. The first event always refreshes, because lastRefresh starts at 0 and
        // the clock reads epoch millis. After that, events at +500 ms are skipped and an event at
        // +1300 ms refreshes again.
        observer = new FileObserver(tempDir.getAbsolutePath()) {
            long lastRefresh = 0;
            long currentTime = 0;

            @Override
            public void onEvent(int event, String path) {
                Calendar cal = Calendar.getInstance();
                currentTime = cal.getTimeInMillis();
                if (currentTime - lastRefresh > 1200) {
                    lastRefresh = currentTime;
                    queryDownloads(-1L);
                    syncManager.reEmitBookList();
                }
            }
        };
        observer.startWatching();
    }

    public void stopWatching() {
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }

    /**
     * The path depends only on the book id, so the name is the same for every download of that
     * book. It is null whenever the temp directory is unavailable.
     */
    File getTempFile(String bookId) {
        File tempDir = getTempDir();
        return tempDir != null ? new File(tempDir, String.format("tmp_%s_dwl", bookId)) : null;
    }

    /**
     * Lives in the app-specific external files directory. It returns null if that directory is
     * unavailable or the subfolder cannot be created, and every caller here checks for null.
     */
    public File getTempDir() {
        File externalCacheDir = context.getExternalFilesDir(null);
        if (externalCacheDir == null) { return null; }

        File result = new File(externalCacheDir, "ifrank_temp_downloads");

        if (!result.exists()) {
            if (!result.mkdirs()) { return null; }
        }

        return result;
    }

    /**
     * The fallback order is the catalog title, then BookCatalog2.TITLES_BY_ID, then the id itself.
     */
    public String getBookTitle(String bookId) {
        Book book = catalog.getBookMap().get(bookId);
        if (book != null && !TextUtils.isEmpty(book.title)) { return book.title; }
        String title = BookCatalog2.TITLES_BY_ID.get(bookId);
        return title != null ? title : bookId;
    }

    public void setStatus(Book book, int status) {
        setStatusInternal(book, status, false);
    }

    /**
     * Writes the code straight onto the Book object passed in, then re-emits the list so observers
     * see the change.
     */
    public void setStatusInternal(Book book, int status, boolean notify) {
        book.status = status;
        syncManager.reEmitBookList();
    }

    public void setStatusById(String bookId, int status) {
        setStatusInternal(getBookInfo(bookId), status, false);
    }

    public void setStatusByIdNotify(String bookId, int status, boolean notify) {
        Book book = getBookInfo(bookId);
        setStatusInternal(book, status, notify);
    }

    /**
     * Chooses how to load the catalog. With no recorded update time, or when forced, the load is
     * FORCED. If the last update is more than a day old, it is WEB. Otherwise LOCAL is used only
     * when the catalog is empty; when the catalog is filled and recent, nothing is loaded.
     */
    public void refreshBooks(boolean forceRemote) {
        UserSettings settings = UserSettings.getSettings();
        if (settings.lastBookListUpdate == 0L || forceRemote) {
            syncManager.loadBooksWithUpdatePolicy(BookGetter.LoadPolicy.FORCED);
        } else {
            long now = (new Date()).getTime();
            if (now - settings.lastBookListUpdate > DateUtils.DAY_IN_MILLIS) {
                syncManager.loadBooksWithUpdatePolicy(BookGetter.LoadPolicy.WEB);
            } else {
                if (catalog.getBookList().isEmpty()) {
                    syncManager.loadBooksWithUpdatePolicy(BookGetter.LoadPolicy.LOCAL);
                }
            }
        }
    }

    void showError(Context context, String message) {
        showErrorDelayed(context, message, 0);
    }

    /**
     * Uses the given context if it is an AppCompatActivity, otherwise the current activity. With
     * neither, the message is dropped. Posting to the main looper lets callers on any thread use
     * it.
     */
    void showErrorDelayed(Context context, String message, long delay) {
        AppCompatActivity activity = null;
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity)context;
        } else {
            activity = BaseActivity.getCurrentActivity();
        }

        if (activity != null) {
            AppCompatActivity finalActivity = activity;
            new Handler(Looper.getMainLooper()).postDelayed(() -> showMessageDialog(finalActivity, message), delay);
        }
    }


    @SuppressLint("UsableSpace")
    public void startDownloadWithSpaceCheck(final Context context_, final Book book, final BookLink purchase, boolean refreshPurchaseOnCancel, final boolean isSoundType) {
        AppCompatActivity activity = null;
        if (context_ instanceof AppCompatActivity) {
            activity = (AppCompatActivity)context_;
        } else {
            activity = BaseActivity.getCurrentActivity();
        }

        // A book that is already processed (bit 0x200) goes on only for a sound download with a
        // positive soundSize. A book that is not processed goes on only for a book download. Only
        // book downloads are marked 1024 (started).
        int persistedStatus = getBookStatus(book.id, false);
        if ((persistedStatus & 0x200) != 0) {
            if (!isSoundType || book.soundSize <= 0) { return; }
        } else if (isSoundType) { return; }
        if (!isSoundType) {
            setStatus(book, 1024);
        }

        String message = "";
        Long overLimit = DownloadManager.getRecommendedMaxBytesOverMobile(context_);
        long bookSize = isSoundType ? book.soundSize : book.size;
        // Confirmation is needed only when the user setting allows cellular downloads and the size
        // is at least the system's recommended mobile limit. A null limit means no confirmation.
        boolean needsOverCellConfirmation = UserSettings.isDownloadOverCellular() && overLimit != null && bookSize >= overLimit;
        Map<String, String> hashTable = BookCatalog2.PACKAGES_BY_ID;
        boolean needsSubscriptionLogic = hashTable.containsKey(book.id) && BookCatalog2.isPackageInstalled(hashTable.get(book.id));

        File filePath = getBooksDir();
        if (filePath == null) {
            if (!isSoundType) { setStatusInternal(book, persistedStatus, true); }
            // Sizes are divided by 0x100000 to give MiB for the message. For example, 52428800
            // bytes shows as 50.0.
            message = context.getString(R.string.error_free_space, 0.0f, ((float) bookSize) / 0x100000);

        } else {
            long bytesInternal = filePath.getUsableSpace();
            filePath = getTempDir();
            // If the temp directory is unavailable, its free space falls back to the internal
            // figure.
            long bytesExternal = filePath != null ? filePath.getUsableSpace() : bytesInternal;

            // The internal space must hold at least one copy of the book. A warning is raised when
            // either location holds less than 2.2 times the size. For example, a 100 MB book with
            // 180 MB free passes this check but triggers the warning, since 180 is less than 220.
            if (bytesInternal >= bookSize) {
                boolean spaceShortfall = bytesExternal * 1.0F < bookSize * 2.2F || bytesInternal * 1.0F < bookSize * 2.2F;

                AppCompatActivity finalActivity = activity;
                Dialog dialog = null;
                // The low-space warning takes priority over the cellular prompt. If a dialog is
                // needed but there is no activity, nothing further is started and the status stays
                // 1024.
                if (spaceShortfall && finalActivity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(finalActivity);
                    final String message_ = context.getString(R.string.warning_free_space, ((float) bytesInternal) / 0x100000);

                    builder.setTitle(message_)
                        .setPositiveButton(R.string.warning_free_space_force, new ForceDownloadListener(this, isSoundType, book, needsSubscriptionLogic, refreshPurchaseOnCancel, purchase))
                        .setNegativeButton(R.string.alert_cancel, (d, i) -> onSpaceCancelled(isSoundType, book, refreshPurchaseOnCancel, d, i));
                    dialog = builder.create();

                } else if (needsOverCellConfirmation && finalActivity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(finalActivity);

                    builder.setMessage(R.string.alert_download_book)
                        .setPositiveButton(R.string.alert_yes, (d, i) -> onDownloadYes(isSoundType, book, needsSubscriptionLogic, refreshPurchaseOnCancel, purchase, d, i))
                        .setNeutralButton(R.string.alert_wifi, (d, i) -> onDownloadWifi(isSoundType, book, needsSubscriptionLogic, refreshPurchaseOnCancel, purchase, d, i))
                        .setNegativeButton(R.string.alert_cancel, (d, i) -> onDownloadCancelled(isSoundType, book, refreshPurchaseOnCancel, d, i));
                    dialog = builder.create();

                } else if (!needsOverCellConfirmation && !spaceShortfall) {
                    if (isSoundType) {
                        soundDownloads.setSoundEnabled(book.id, true);
                    } else if (needsSubscriptionLogic) {
                        syncManager.getFreeBook(book.id, true, true);
                    } else if (refreshPurchaseOnCancel) {
                        syncManager.getFreeBook(book.id, true, false);
                    } else {
                        String packageUrl = purchase.url;
                        String bookHash = purchase.hash;
                        startDownload(book.id, packageUrl, bookHash, true);
                    }
                }

                if (dialog != null) {
                    dialog.show();
                }
                return;
            }

            // When there is not even room for one copy, the previous status is restored and the
            // message reports the free space against the needed space. For example, 80 MB free for
            // a 100 MB book shows 80.0 and 100.0.
            if (!isSoundType) { setStatusInternal(book, persistedStatus, true); }
            message = context.getString(R.string.error_free_space, ((float) bytesInternal) / 0x100000, ((float) bookSize) / 0x100000);
        }

        showError(activity, message);
    }

    /**
     * Unknown ids get a fresh placeholder on every call. It is never added to the catalog, so a
     * status written onto it is not kept.
     */
    public Book getBookInfo(String bookId) {
        Book result = catalog.getBookMap().get(bookId);
        if (result == null) {
            final String title = BookCatalog2.TITLES_BY_ID.get(bookId);
            result = new Book(bookId, "", title == null ? "" : title);
            result.flags = -1;
        }
        return result;
    }

    public String getBookIdByDownload(long downloadId) {
        return bookIdsByDownload.get(downloadId);
    }

    /**
     * Dispatches on the status. 512 opens the reader. 4096 and 1024 just sync the stored status.
     * 2048 asks whether to cancel. 32768 downloads without a purchase link. Any other code goes
     * through billing: a purchased book downloads its link, and anything else starts the purchase
     * flow.
     */
    public void openBook(String bookId, BaseActivity activity) {
        Book book = getBookInfo(bookId);
        int status = getBookStatus(bookId, true);
        if (status == 512) {
            if (book.status != status) {
                setStatus(book, status);
            }
            Intent intent = AppHelper.Companion.getInstance().createReaderIntent(bookId, activity);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else if (status == 4096 || status == 1024) {
            if (book.status != status) {
                setStatus(book, status);
            }
        } else if (status == 2048) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.alert_cancel_download)
                    .setPositiveButton(R.string.alert_yes, (d, i) -> cancelDownloadForBook(bookId, d, i))
                    .setNegativeButton(R.string.alert_no, (d, i) -> ignoreDialog(d, i));
            builder.create().show();
        } else if (status == 32768) {
            startDownloadWithSpaceCheck(activity, book, null, true, false);
        } else {
            BillingManager billing = BillingManager.Companion.getInstance();
            if (!billing.isReady()) {
                String msg = context.getString(R.string.shop_unavailable);
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            } else if (!billing.hasProductDetails(bookId)) {
                String msg = context.getString(R.string.book_unavailable);
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            } else if (status == 16384) {
                BookLink purchase = billing.getBookPurchase(bookId);
                if (purchase != null) {
                    startDownloadWithSpaceCheck(activity, book, purchase, false, false);
                } else {
                    if (book.status != status) {
                        setStatus(book, status);
                    }
                    String msg = context.getString(R.string.error_purchase_failed);
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                // purchase it
                billing.launchBillingFlow(bookId, activity);
            }
        }
    }

    public DownloadProgress getDownloadInfo(String bookId) {
        return downloadInfos.get(bookId);
    }

    public BookGetter getSyncManager() { return syncManager; }

    /**
     * Collects books whose flags have bit 2 set and bit 0x80 clear. The list is walked from the
     * end, so ids come out in reverse catalog order.
     */
    public List<String> getOwnedBookIds() {
        List<Book> books = catalog.getBookList();
        if (books.isEmpty()) { return new ArrayList<String>(); }
        ArrayList<String> result = new ArrayList<String>();
        for (int i = books.size() - 1; i >= 0; --i) {
            Book book = books.get(i);
            int statuses = book.flags;
            if ((statuses & 2) > 0 && (statuses & 0x80) == 0) {
                result.add(book.id);
            }
        }
        return result;
    }

    /**
     * An empty catalog yields one blank placeholder book instead of an empty list, so callers
     * always get at least one element.
     */
    public List<Book> getBooks() {
        final List<Book> books = catalog.getBookList();
        if (!books.isEmpty()) {
            return books;
        } else {
            List<Book> result = new ArrayList<>();
            result.add(new Book("", "", ""));
            return result;
        }
    }
}
