/*
 * Runs BookViewModel against a BookstoreServer started for each test, whose address reaches the
 * app through the ifrank.server system property. A book with no folder is filled from the server.
 * A book whose folder holds the processed marker is read from its files. parseToc is also checked
 * directly for inputs it must refuse. Results arrive on LiveData, so each check waits in await.
 */
package app.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.BookDescriptionProvider;
import app.book.TocEntry;
import bookstore.BookstoreServer;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;

/** Book details, data side: a book's about page, images and contents, from the server or the installed book. */
@RunWith(RobolectricTestRunner.class)
public class BookViewModelTest {
    private BookstoreServer server;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        server = BookstoreServer.start(0, BookstoreServer.defaultData());
        System.setProperty("ifrank.server", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared after each test so no later test sees a stopped server's address.
        System.clearProperty("ifrank.server");
    }

    private static <T> T await(LiveData<T> live, Predicate<T> done) throws InterruptedException {
        // An observer is attached because a LiveData built from transformations or a builder stays
        // inactive, and may never get a value, while nothing observes it.
        live.observeForever(value -> { });
        // Up to 100 rounds of 30 ms, idling the main looper each time. The last value is returned
        // even when not done, which leaves the failure to the caller's assert.
        for (int i = 0; i < 100 && !(live.getValue() != null && done.test(live.getValue())); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return live.getValue();
    }

    @Test
    public void detailsOfABookNotInstalledComeFromTheServer() throws Exception {
        BookViewModel model = new BookViewModel();
        LiveData<String> about = model.getBookTitle();
        LiveData<List<TocEntry>> toc = model.getCategories();
        LiveData<?> image = model.getAboutImage();
        // All three LiveData are taken first and the id is set afterwards, so they have to follow
        // the id change.
        model.setBookId("freetalesbuiltin");

        assertTrue(await(about, s -> s.contains("Две короткие сказки")).contains("Две короткие сказки"));
        assertEquals("Der Fuchs und die Trauben", await(toc, l -> l.size() == 2).get(0).title);
        assertNotNull(await(image, b -> true));
    }

    @Test
    public void anInstalledBookIsReadFromItsFolder() throws Exception {
        // Reflection reaches the provider's private bookManager, so the files are written to the
        // very folder that provider reads.
        Field field = BookDescriptionProvider.class.getDeclaredField("bookManager");
        field.setAccessible(true);
        BookManager manager = (BookManager) field.get(BookDescriptionProvider.Companion.getInstance());
        File dir = manager.getBookFile("installedbook");
        // mkdirs returning true also proves the folder did not exist before.
        assertTrue(new File(dir, "ifrank_book_processed_ok").mkdirs());
        Files.write(new File(dir, "aboutBook.html").toPath(), "<p>from the folder</p>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "chapterDetails.json").toPath(),
                "[{\"parId\": \"p1\", \"title\": \"Kapitel\"}]".getBytes(StandardCharsets.UTF_8));

        BookViewModel model = new BookViewModel();
        LiveData<String> about = model.getBookTitle();
        LiveData<List<TocEntry>> toc = model.getCategories();
        model.setBookId("installedbook");
        // The about value is the file's text, unchanged.
        assertEquals("<p>from the folder</p>", await(about, s -> s.contains("folder")));
        assertEquals("p1", await(toc, l -> l.get(0).parId.equals("p1")).get(0).parId);
    }

    @Test
    public void aContentsListWithoutTitlesOrEntriesIsRejected() {
        // parseToc returns null alike for entries without a title, for an empty array and for
        // broken JSON.
        assertNull(BookDescriptionProvider.Companion.parseToc("[{\"parId\": \"p1\"}]", null));
        assertNull(BookDescriptionProvider.Companion.parseToc("[]", null));
        assertNull(BookDescriptionProvider.Companion.parseToc("{", null));
    }
}
