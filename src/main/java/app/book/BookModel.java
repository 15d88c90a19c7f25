/*
 * Loads a book's paragraph list from its SQLite database and TOC JSON on a background AsyncTask,
 * then serves paragraph navigation, section ranges, audio paths and a playlist of clipped audio
 * items for the player. open() cancels any earlier load and starts a LoadTask. That task's
 * doInBackground runs loadContents(), and its onPostExecute reports 0 or -1 through the
 * LoadCallback. loadContents() fills the paragraph list and id map, computes per-section index
 * ranges, builds the playlist and sets the loaded flag; most getters return null until that flag
 * is set. The read-only database stays open for the BookSearcher until close().
 */
package app.book;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.io.IoUtils;
import app.navigation.NavigationManager;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookModel implements Book2 {
    private boolean loaded;

    // Contents
    private final List<MediaItem> paragraphs;
    /**
     * Same items keyed by parId; a repeated parId keeps only the last row in the map while the
     * list keeps both.
     */
    private final Map<String, MediaItem> paragraphsById;
    /**
     * Maps an htmlFile value to (index of its first paragraph, number of paragraphs), built in
     * loadContents() from consecutive rows sharing that htmlFile.
     */
    private final Map<String, Pair<Integer, Integer>> sectionRanges;
    /**
     * Player items built by rebuildPlaylist(), one per paragraph whose sound file exists on disk,
     * in paragraph order.
     */
    private final List<com.google.android.exoplayer2.MediaItem> playlist;
    /**
     * Extension of the first non-empty sound file met while loading; it decides which suffix is
     * swapped for .mp3.
     */
    private String audioExtension;
    /**
     * Kept open after loading because the BookSearcher queries it; closed only in close() or on a
     * cancelled load.
     */
    private SQLiteDatabase database;

    private final BookManager storage;
    /**
     * Shared by all models, so only one load is tracked at a time; open() cancels the previous
     * one.
     */
    static LoadTask loadTask;
    private final String bookId;

    private Bitmap cover;
    private BookSearcher bookDb;
    /**
     * Seconds per sound file name; only successfully read durations are stored, so a missing file
     * is checked again on the next call.
     */
    private final Map<String, Float> durationCache;

    public static String TAG = "B-MediaProvider: ";

    // Cancellation
    private static boolean isLoadCancelled() {
        // With no task registered, loading counts as cancelled, so loadContents() does nothing
        // unless it was started through open().
        LoadTask task = loadTask;
        return task == null || task.isCancelled();
    }

    /**
     *
     * @param context Context
     * @param bookId Book id
     */
    private BookModel(Context context, String bookId) {
        this.bookId = bookId;
        paragraphs = new ArrayList<>();
        paragraphsById = new HashMap<>();
        sectionRanges = new HashMap<>();
        playlist = new ArrayList<>();
        durationCache = new HashMap<>();
        storage = BookManager.getInstance(context);
        cover = null;
        audioExtension = null;
        loaded = false;
        bookDb = null;
    }

    /**
     * Runs loadContents() off the main thread and reports once: 0 when the model finished loading,
     * -1 otherwise.
     */
    static class LoadTask extends AsyncTask<Integer, Integer, Integer> {
        private final BookModel model;
        private LoadCallback callback;

        LoadTask(BookModel model, LoadCallback callback) {
            this.model = model;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            model.loadContents();
            return model.isLoaded() ? 0 : -1;
        }

        @Override
        protected void onCancelled(Integer integer) {
            // Dropping the callback means a cancelled load never reports, since onPostExecute is
            // not run for a cancelled task.
            callback = null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (callback == null) {
                return;
            }

            // Progress is always 1 because only completion is reported.
            callback.onTaskComplete(this, result, 1.f);
            callback = null;
            // Clears the shared field so later isLoadCancelled() checks see no task.
            loadTask = null;
        }
    }

    /**
     * Returns a time of a media file by its name
     * @param fileName Name of the file
     * @return Positive float, media file duration in seconds, big number if none
     */
    private float getDuration(String fileName) {
        // Cached durations skip the metadata read; a file once read as 93.5 s returns 93.5
        // directly.
        Float dur = durationCache.get(fileName);
        if (dur != null) {
            return dur;
        }

        float res;
        File mediaFile = new File(storage.getBookFile(bookId), fileName);
        if (!mediaFile.exists() || !mediaFile.isFile()) {
            // The huge value makes the soundEnd clamp in loadContents() a no-op for files that are
            // not on disk.
            res = 1e12f;
        }
        else {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(mediaFile.getAbsolutePath());
                String durStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration key parses as 0; the value is in milliseconds, so "93500"
                // becomes 93.5 seconds, and non-numeric text throws into the catch below.
                int durationMs = Integer.parseInt(durStr != null ? durStr : "0");
                res = durationMs / 1000.f;
                durationCache.put(fileName, res);
            } catch (RuntimeException ex) {
                // A file that cannot be read counts as a missing one.
                Log.w(TAG, "Unable to read the duration of " + fileName, ex);
                res = 1e12f;
            } finally {
                try {
                    // Runs on both paths so the retriever is freed even after a failed read.
                    mmr.release();
                } catch (Exception ex) {
                    Log.w(TAG, "Exception on releasing MediaMetadataRetriever: ", ex);
                }
            }
        }
        return res;
    }

    // Opening a model
    public static Book2 open(Context context, LoadCallback callback, String bookId) {
        // Cancelling before the null check means even open(null) stops a running load.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (bookId == null) {
            return null;
        }
        BookModel res = new BookModel(context, bookId);
        loadTask = new LoadTask(res, callback);
        // The model is returned at once, still empty; callers must wait for the callback or check
        // isLoaded().
        loadTask.execute(0);
        return res;
    }

    @Override
    public void close() {
        // The lists are cleared only once loaded; the searcher and database are released either
        // way.
        if (loaded) {
            paragraphs.clear();
            paragraphsById.clear();
            playlist.clear();
            sectionRanges.clear();
        }

        if (bookDb != null) {
            bookDb.cancelSearches();
            bookDb = null;
        }

        if (database != null) {
            database.close();
            database = null;
        }
    }

    private void loadContents() {
        // A filled id map means the contents were already loaded, so a second call changes
        // nothing.
        if (!paragraphsById.isEmpty()) {
            return;
        }

        if (bookId == null) {
            return;
        }

        if (isLoadCancelled()) return;

        if (isLoadCancelled()) return;

        // TOC
        File chapterDetailsFile = new File(storage.getBookFile(bookId), "chapterDetails.json");
        String jsonToc = IoUtils.readFileText(chapterDetailsFile.getAbsolutePath(), storage.getContext());
        if (jsonToc == null) {
            Log.w(TAG, "Book TOC is absent!");
            return;
        }
        List<TocEntry> chapterDetails = BookDescriptionProvider.Companion.parseToc(jsonToc, null);
        // A missing or empty TOC aborts the load with loaded still false, so the task reports -1.
        if (chapterDetails == null || chapterDetails.isEmpty()) {
            Log.w(TAG, "Book TOC is invalid!");
            return;
        }

        // Book DB
        if (isLoadCancelled()) return;
        database = SQLiteDatabase.openDatabase(storage.getBookFile(bookId) + "/EmptyDb.sqlite", null, SQLiteDatabase.OPEN_READONLY);
        if (database == null || !database.isOpen()) {
            Log.w(TAG, "Opening book DB failed!");
            return;
        }

        // Playlist
        if (isLoadCancelled()) {
            // Each cancel exit after opening closes the database, since no searcher will own it.
            database.close();
            database = null;
            return;
        }
        String[] columns = new String[] {"Z_PK", "ZPARID", "ZSOUNDFILE", "ZHEADERLEVEL", "ZSOUNDSTART", "ZSOUNDEND", "ZMASTERHTML"};
        // Rows come sorted by ZPARID, which sets paragraph order, section grouping and header
        // counting below.
        Cursor data = database.query("ZPARAGRAPH", columns, null, null, null, null, "ZPARID");
        if (data == null) {
            Log.w(TAG, "Querying book DB failed!");
            database.close();
            database = null;
            return;
        }

        // curSound and soundTime track the last sound file and its duration; curId, sectionIndex
        // and sectionStart track the running section; counter holds the last TOC index taken.
        String curId = null;
        String curSound = null;
        TocEntry curToc = null;
        float soundTime = 0;
        int sectionIndex = 0;
        int sectionStart = 0;
        int counter = -1;
        try {
            // Cancellation is checked per row, so a cancelled load stops mid-cursor.
            while (data.moveToNext() && !isLoadCancelled()) {
                int columnIndex = data.getColumnIndex("ZPARID");
                String parId = columnIndex == -1 ? "" : data.getString(columnIndex);
                String master;
                columnIndex = data.getColumnIndex("ZMASTERHTML");
                master = columnIndex == -1 ? "" : data.getString(columnIndex);
                MediaItem item = new MediaItem(parId, master);

                columnIndex = data.getColumnIndex("ZSOUNDFILE");
                item.soundFile = columnIndex == -1 ? null : data.getString(columnIndex);
                if (item.soundFile != null && !TextUtils.isEmpty(item.soundFile)) {
                    // The extension is fixed from the first sound file; a name with no dot falls
                    // back to .caf.
                    if (audioExtension == null) {
                        int dot = item.soundFile.lastIndexOf('.');
                        audioExtension = dot < 0 ? "" : item.soundFile.substring(dot);
                        if (audioExtension.length() <= 0) {
                            audioExtension = ".caf";
                        }
                    }
                    if (!TextUtils.equals(audioExtension, ".mp3")) {
                        // Every occurrence of the extension text is replaced, e.g. "ch01.caf"
                        // becomes "ch01.mp3".
                        item.soundFile = item.soundFile.replace(audioExtension, ".mp3");
                    }
                    // The duration is read only when the file differs from the previous row's, so
                    // consecutive paragraphs sharing a file cost one read.
                    if (!TextUtils.equals(item.soundFile, curSound)) {
                        curSound = item.soundFile;
                        soundTime = getDuration(curSound);
                    }
                }

                columnIndex = data.getColumnIndex("ZHEADERLEVEL");
                item.headerLevel = columnIndex == -1 ? 0 : data.getInt(columnIndex);

                // A header starts the next TOC entry; past the TOC's end the last one is kept
                if (item.headerLevel > 0) {
                    // counter starts at -1 so the first header takes entry 0; paragraphs before
                    // any header keep a null tocEntry.
                    counter++;
                    if (counter < chapterDetails.size()) {
                        curToc = chapterDetails.get(counter);
                    }
                }
                // A change of htmlFile closes the previous section. Example: three rows of A then
                // two of B store A as (0, 3), move sectionIndex to 3, and store B as (3, 2) after
                // the loop.
                if (!TextUtils.equals(item.htmlFile, curId)) {
                    if (curId != null) {
                        sectionRanges.put(curId, new Pair<>(sectionIndex, sectionStart));
                    }
                    sectionIndex += sectionStart;
                    sectionStart = 0;
                    curId = item.htmlFile;
                }

                columnIndex = data.getColumnIndex("ZSOUNDSTART");
                item.soundStart = columnIndex == -1 ? 0 : data.getFloat(columnIndex);

                columnIndex = data.getColumnIndex("ZSOUNDEND");
                item.soundEnd = columnIndex == -1 ? 0 : data.getFloat(columnIndex);

                // soundEnd is capped at the file's duration; soundTime stays from the last row
                // that had a sound file, so rows without one are capped by that file too.
                if (item.soundEnd > soundTime) {
                    item.soundEnd = soundTime;
                }
                item.tocEntry = curToc;
                columnIndex = data.getColumnIndex("Z_PK");
                item.dbId = columnIndex == -1 ? 0 : data.getInt(columnIndex);

                paragraphs.add(item);
                paragraphsById.put(item.parId, item);

                sectionStart++;
            }
            if (curId != null) {
                // The last section has no following change, so it is stored here.
                sectionRanges.put(curId, new Pair<>(sectionIndex, sectionStart));
            }
            // The playlist is rebuilt before loaded is set, so it is ready when the callback
            // fires.
            rebuildPlaylist();
            loaded = true;
        } finally {
            data.close();
        }

        if (isLoadCancelled()) {
            database.close();
            database = null;
            return;
        }

        // decodeFile returns null when about.png is absent or undecodable, leaving the cover null.
        cover = BitmapFactory.decodeFile(getCoverPath());
        // The searcher takes the still-open database; close() cancels its searches before closing
        // it.
        bookDb = new BookSearcher(database);
    }

    // From model
    @Override
    public String getBookId() {
        return bookId;
    }

    @Override
    public String getBookTitle() {
        if (bookId == null) return null;
        Book info = storage.getBookInfo(bookId);
        // An id that BookManager does not know yields null.
        return info == null ? null : info.title;
    }

    @Override
    public Bitmap getCover() {
        return cover;
    }

    public String getCoverPath() {
        if (bookId == null) return null;
        return storage.getBookFile(bookId) + "/about.png";
    }

    @Override
    public List<com.google.android.exoplayer2.MediaItem> getPlaylist() {
        return playlist;
    }

    @Override
    public Pair<Integer, Integer> getSectionRange(String sectionId) {
        if (!loaded) {
            return null;
        }
        // A null sectionId means the whole book, (0, paragraph count); otherwise the stored (first
        // index, count) is returned, or null for an unknown id.
        if (sectionId != null) {
            return sectionRanges.get(sectionId);
        }
        return new Pair<>(0, paragraphs.size());
    }

    @Override
    public String getAudioFileName(String parId) {
        if (bookId == null) return null;
        MediaItem par = getParagraphById(parId);
        if (par != null) {
            // Returns the paragraph's htmlFile value, not its sound file; getAudioFilePath() joins
            // it to the book directory.
            return par.htmlFile;
        }
        return null;
    }

    @Override
    public String getAudioFilePath(String parId) {
        String fileName = getAudioFileName(parId);
        if (fileName != null) {
            return storage.getBookFile(bookId) + "/" + fileName;
        }
        return null;
    }

    @Override
    public String getAudioFileUri(String parId) {
        if (bookId == null) return null;
        MediaItem par = getParagraphById(parId);
        if (par != null) {
            // Paragraphs without a sound file have no audio path.
            if (TextUtils.isEmpty(par.soundFile)) {
                return null;
            }
            return storage.getBookFile(bookId) + "/" + par.soundFile;
        }
        return null;
    }

    @Override
    public BookSearcher getBookDb() {
        return bookDb;
    }

    @Override
    public MediaItem getParagraphById(String parId) {
        if (!loaded) {
            return null;
        }
        return paragraphsById.get(parId);
    }

    @Override
    public MediaItem getPreviousById(String parId) {
        if (parId == null) return null;
        return getPreviousParagraph(getParagraphById(parId));
    }

    @Override
    public MediaItem getPreviousParagraph(MediaItem par) {
        if (par == null || !loaded) {
            return null;
        }
        // indexOf is a linear search using equals; the first paragraph and items not in the list
        // give null.
        int index = paragraphs.indexOf(par);
        if (index > 0 && index < paragraphs.size()) {
            return paragraphs.get(index - 1);
        }
        return null;
    }

    @Override
    public MediaItem getCurrentParagraph() {
        // Returns the paragraph before the stored position, not the stored one itself, which
        // getCurrentParagraphRaw() gives.
        return getPreviousParagraph(getCurrentParagraphRaw());
    }

    @Override
    public MediaItem getCurrentParagraphRaw() {
        if (!loaded) {
            return null;
        }
        // The stored id is NavigationManager's saved book page.
        return paragraphsById.get(getStoredId());
    }

    @Override
    public String getCurrentChapterTitle() {
        return getChapterTitle(getStoredId());
    }

    @Override
    public MediaItem getSectionFirstParagraph(String sectionId) {
        if (!loaded) {
            return null;
        }
        Pair<Integer, Integer> range = sectionRanges.get(sectionId);
        // Returns the paragraph just before the section's first one: a range (3, 2) gives index 2,
        // and a section starting at 0 gives null.
        if (range != null && range.first > 0) {
            return paragraphs.get(range.first - 1);
        }
        return null;
    }

    @Override
    public String getChapterTitle(String parId) {
        MediaItem par = getParagraphById(parId);
        if (par != null && par.tocEntry != null) {
            return par.tocEntry.title;
        }
        return null;
    }

    @Override
    public MediaItem getSectionEndParagraph(String sectionId) {
        if (!loaded) {
            return null;
        }
        Pair<Integer, Integer> range = sectionRanges.get(sectionId);
        if (range == null) {
            return null;
        }
        // first + count is the index just past the section, so this returns the next section's
        // first paragraph: (3, 2) gives index 5, or null if the book has five paragraphs.
        range = new Pair<>(range.first + range.second, range.second);
        if (range.first < paragraphs.size()) {
            return paragraphs.get(range.first);
        }
        return null;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public MediaItem getResumePoint() {
        return NavigationManager.getInstance(storage.getContext()).delegate.getResumePoint();
    }

    @Override
    public MediaItem getNextParagraph(MediaItem par) {
        if (par == null || !loaded) {
            return null;
        }
        int index = paragraphs.indexOf(par);
        // The last paragraph and unknown items give null.
        if (index >= 0 && index < paragraphs.size() - 1) {
            return paragraphs.get(index + 1);
        }
        return null;
    }

    @Override
    public MediaItem getNextById(String parId) {
        if (parId == null) return null;
        return getNextParagraph(getParagraphById(parId));
    }

    @Override
    public MediaItem getNextCurrentParagraph() {
        return getNextParagraph(getCurrentParagraphRaw());
    }

    @Override
    public String getFirstParagraphId() {
        return getParagraphIdAt(0);
    }

    @Override
    public void rebuildPlaylist() {
        // Both builders are reused for every item; media id, uri, start and end are set anew each
        // time, so no value carries over between items.
        com.google.android.exoplayer2.MediaItem.Builder builder = new com.google.android.exoplayer2.MediaItem.Builder();
        com.google.android.exoplayer2.MediaItem.ClippingConfiguration.Builder audioDetails = new com.google.android.exoplayer2.MediaItem.ClippingConfiguration.Builder();
        List<String> chapterIds = new ArrayList<>();
        // The playlist is cleared and refilled under its own lock.
        synchronized (playlist) {
            playlist.clear();
            Uri fileUri;
            File file;
            long start;
            long end;
            for (MediaItem par : paragraphs) {
                if (par.soundFile == null || TextUtils.isEmpty(par.soundFile)) continue;
                file = new File(storage.getBookFile(bookId), par.soundFile);
                // Paragraphs with no sound file, or whose file is not on disk, get no entry, so
                // playlist indices can differ from paragraph indices.
                if (!file.exists()) {
                    continue;
                }
                fileUri = Uri.fromFile(file);
                // chapterIds grows in step with the playlist, so the id at index i names playlist
                // item i.
                chapterIds.add(par.parId);
                // Seconds become milliseconds: soundStart 12.5 gives 12500, and the cast truncates
                // fractions of a millisecond.
                start = (long) (par.soundStart * 1000.f);
                end = (long) (par.soundEnd * 1000.f);
                com.google.android.exoplayer2.MediaItem chapter = builder.setMediaId(par.parId)
                        .setUri(fileUri)
                        .setClippingConfiguration(audioDetails.setStartPositionMs(start).setEndPositionMs(end).build())
                        .build();
                playlist.add(chapter);
            }
        }
        // NavigationManager receives the ids after the lock is released.
        NavigationManager.getInstance(storage.getContext()).setChapters(chapterIds);
    }

    @Override
    public String getStoredId() {
        return NavigationManager.getInstance(storage.getContext()).getBookPage();
    }

    public String getParagraphIdAt(int index) {
        // Null before loading, for a negative or out-of-range index, or when the book has no
        // paragraphs.
        if (!loaded || index < 0 || bookId == null) return null;
        if (paragraphs.isEmpty() || index >= paragraphs.size()) return null;
        return paragraphs.get(index).parId;
    }

}
