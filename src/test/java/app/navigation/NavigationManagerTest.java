/*
 * Opens the sample book through NavigationManager under Robolectric and checks what its Book2
 * delegate reports. Before each test the app's singletons are rebuilt. The book's text and sound
 * files are then copied from stubs/server/data into the folder BookManager gives for the id, next
 * to a processed marker. Loading finishes asynchronously, so every check after a navigate first
 * waits in waitFor, pumping the main looper, until the delegate is loaded.
 */
package app.navigation;

import ru.tortatec.ifranktalesoftheeurope.utils.AppRestart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import androidx.lifecycle.LiveData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import app.book.Book2;
import app.book.Paragraph;
import pritebex.UserSettings;
import ru.tortatec.ifranktalesoftheeurope.data.BookTextSearchContentProvider;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;

/** The reader's model side on the sample book of the bookstore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NavigationManagerTest {
    private static final String ID = "freetalesbuiltin";
    private final Context context = RuntimeEnvironment.getApplication();
    private NavigationManager nav;

    /** A new start of the app: these singletons are built again from the stored files. */
    private void restart() throws Exception {
        AppRestart.restart();
        nav = NavigationManager.getInstance(context);
    }

    @Before
    public void installSampleBook() throws Exception {
        restart();
        File dir = BookManager.getInstance(context).getBookFile(ID);
        // mkdirs also creates the book folder itself, which the copies below need; the marker is a
        // directory, not a file.
        new File(dir, "ifrank_book_processed_ok").mkdirs();
        for (String from : new String[] {"books/", "sound/"}) {
            for (File file : new File("stubs/server/data/" + from + ID).listFiles()) {
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Polls up to 500 times, 20 ms apart, about ten seconds in all, idling the main looper each
     * round so results posted there are delivered. The final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // what the last step queued on the main thread runs first, as it does before a user's next step
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A null page means none was asked for, so the book picks its own start. The wait covers both
     * the load and that page choice.
     */
    private Book2 open(String page) throws InterruptedException {
        nav.navigate("book", ID, page, false);
        waitFor(() -> nav.delegate.isLoaded() && nav.getBookPage() != null);
        return nav.delegate;
    }

    private static String id(Object paragraph) {
        return paragraph == null ? null : ((app.book.MediaItem) paragraph).parId;
    }

    @Test
    public void opensFirstPageWithSectionsChaptersAndPlaylist() throws Exception {
        Book2 book = open(null);
        assertEquals("p0001", nav.getBookPage());
        assertEquals(new File(BookManager.getInstance(context).getBookFile(ID), "page000.html").getPath(),
                book.getAudioFilePath("p0001"));
        // Each pair is a start index and a count: 3 + 2 + 1 paragraphs make up the whole-book
        // range that null asks for.
        assertEquals(new Pair<>(0, 3), book.getSectionRange("page000.html"));
        assertEquals(new Pair<>(3, 2), book.getSectionRange("page001.html"));
        assertEquals(new Pair<>(5, 1), book.getSectionRange("page002.html"));
        assertEquals(new Pair<>(0, 6), book.getSectionRange(null));
        assertEquals("Der Fuchs und die Trauben", book.getCurrentChapterTitle());
        assertEquals("Der Hase und der Igel", book.getChapterTitle("p0006"));
        // p0006 has no sound, so it is neither playable nor in the playlist
        assertNull(book.getAudioFileUri("p0006"));
        assertTrue(new File(book.getAudioFileUri("p0005")).exists());
        assertEquals(5, book.getPlaylist().size());
        // Chapter data arrives after the load, hence the extra wait; it holds paragraph ids, not
        // titles.
        waitFor(() -> nav.getChaptersData().getValue() != null && !nav.getChaptersData().getValue().isEmpty());
        assertEquals(Arrays.asList("p0001", "p0002", "p0003", "p0004", "p0005"), nav.getChaptersData().getValue());
    }

    @Test
    public void previousAndNextStopAtTheBookEdges() throws Exception {
        Book2 book = open("p0001");
        // These expectations make getSectionFirstParagraph the paragraph just before a section and
        // getSectionEndParagraph the one just after it. page000 covers p0001 to p0003, so its end
        // is p0004. page001 starts at p0004, so its first is p0003. The book's edges give null.
        assertNull(book.getSectionFirstParagraph("page000.html"));
        assertEquals("p0004", id(book.getSectionEndParagraph("page000.html")));
        assertEquals("p0003", id(book.getSectionFirstParagraph("page001.html")));
        assertNull(book.getSectionEndParagraph("page002.html"));
        // In the same way, getCurrentParagraph is the one before the current page and
        // getNextCurrentParagraph the one after it. At p0001 there is none before and p0002 after;
        // at p0006, p0005 comes before and none after.
        assertNull(book.getCurrentParagraph());
        assertEquals("p0002", id(book.getNextCurrentParagraph()));
        // No wait follows: within the book already open, the move is expected to show at once.
        nav.navigate("book", ID, "p0006", false);
        assertEquals("p0005", id(book.getCurrentParagraph()));
        assertNull(book.getNextCurrentParagraph());
    }

    @Test
    public void storedPageIsRestoredAfterRestart() throws Exception {
        open(null);
        nav.navigate("book", ID, "p0005", false);
        // Leaving for the library and then idling lets the book's last page be stored before the
        // restart drops every singleton.
        nav.navigate("library", null, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        restart();
        open(null);
        assertEquals("p0005", nav.getBookPage());
        assertEquals("p0005", id(nav.delegate.getCurrentParagraphRaw()));
    }

    @Test
    public void anotherBookOpensAtItsOwnSavedPage() throws Exception {
        File other = BookManager.getInstance(context).getBookFile("otherbook");
        new File(other, "ifrank_book_processed_ok").mkdirs();
        for (File file : BookManager.getInstance(context).getBookFile(ID).listFiles()) {
            if (file.isFile()) Files.copy(file.toPath(), new File(other, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        nav.navigate("book", "otherbook", "p0003", false);
        waitFor(() -> nav.delegate.isLoaded());
        open("p0005");
        shadowOf(Looper.getMainLooper()).idle();   // the page is written for this book
        // straight from one book to the other, with no page given
        nav.navigate("book", "otherbook", null, false);
        waitFor(() -> nav.delegate.isLoaded() && nav.getBookPage() != null);
        assertEquals("p0003", nav.getBookPage());
    }

    @Test
    public void soundFilesThatCannotBeReadDoNotStopTheLoad() throws Exception {
        File dir = BookManager.getInstance(context).getBookFile(ID);
        // a damaged second file, and the first one named without an extension
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(dir, "ch2.mp3").getAbsolutePath()),
                new IllegalArgumentException("damaged"));
        // try-with-resources closes the database before the book opens it; ZPARAGRAPH and
        // ZSOUNDFILE are the sample's own table and column.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "EmptyDb.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("UPDATE ZPARAGRAPH SET ZSOUNDFILE = ? WHERE ZSOUNDFILE = ?", new Object[] {"ch1", "ch1.mp3"});
        }
        // The file is renamed to match the rows just changed, so every sound reference still finds
        // a file.
        assertTrue(new File(dir, "ch1.mp3").renameTo(new File(dir, "ch1")));
        Book2 book = open(null);
        // Six paragraphs, five playlist items and the extensionless path together show that
        // neither the read failure nor the bare file name drops a paragraph.
        assertEquals(new Pair<>(0, 6), book.getSectionRange(null));
        assertEquals(new File(dir, "ch1").getPath(), book.getAudioFileUri("p0001"));
        assertEquals(5, book.getPlaylist().size());
    }

    @Test
    public void searchListsParagraphsAndSuggestionsProviderAnswers() throws Exception {
        Book2 book = open(null);
        // A lower-case query finds paragraphs with a capital F, so the match ignores case here.
        LiveData<List<Paragraph>> found = book.getBookDb().searchParagraphsLiveData("fuchs");
        // A single entry with an empty parId counts as the not-yet-filled value; anything else
        // ends the wait.
        waitFor(() -> found.getValue().size() != 1 || !found.getValue().get(0).getParId().isEmpty());
        List<String> ids = new ArrayList<>();
        for (Paragraph paragraph : found.getValue()) ids.add(paragraph.getParId());
        assertEquals(Arrays.asList("p0001", "p0002", "p0003", "p0006"), ids);
        assertEquals("Und der Fuchs lief davon.", found.getValue().get(3).getDisplayString());

        // Must equal the provider's authority so the content URI below resolves to it;
        // setupContentProvider registers the provider with Robolectric.
        String authority = "ru.tortatec.ifranktalesoftheeurope.data.BookTextSearchContentProvider";
        Robolectric.setupContentProvider(BookTextSearchContentProvider.class, authority);
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://" + authority + "/search_suggest_query/Igel"), null, null, null, null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("p0004", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
        cursor.close();
    }
}
