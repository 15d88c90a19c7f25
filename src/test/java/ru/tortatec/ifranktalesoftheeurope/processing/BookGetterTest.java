/*
 * Checks which book list BookManager's sync manager settles on under each LoadPolicy: the bundled
 * local list, the cached books-local.json, or a books.json served by a local BookstoreServer from
 * a temp folder. setUp rebuilds the app singletons, deletes the cache and sets the "ifrank.server"
 * property to the new server before it takes the manager. Loads finish asynchronously. await
 * therefore polls the manager's catalog reference, and each check compares the catalog object
 * before and after a load.
 */
package ru.tortatec.ifranktalesoftheeurope.processing;

import ru.tortatec.ifranktalesoftheeurope.utils.AppRestart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.Book;
import app.book.BookCatalog;
import app.book.LanguageEntry;
import app.io.IoUtils;
import bookstore.BookstoreServer;
import pritebex.UserSettings;
import ru.tortatec.ifranktalesoftheeurope.processing.BookGetter.LoadPolicy;

/** The catalog from the assets, the cached copy and the bookstore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookGetterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Folder the server serves from. serve overwrites books.json in it, so the next request gets
     * whatever was written last.
     */
    private File data;
    private BookstoreServer server;
    private BookManager manager;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // The restart comes before getInstance, so the manager is built fresh for this test rather
        // than reused from an earlier one.
        AppRestart.restart();
        // Without this, a list cached by an earlier test would count as the local list.
        context.deleteFile("books-local.json");
        data = Files.createTempDirectory("store").toFile();
        server = BookstoreServer.start(0, data);
        // The property is set from baseUrl after the server starts and before the manager is
        // taken.
        System.setProperty("ifrank.server", server.baseUrl());
        manager = BookManager.getInstance(context);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps a later test from reaching this stopped server.
        System.clearProperty("ifrank.server");
    }

    private void serve(String text) throws Exception {
        // Tests can swap the served list between loads without restarting the server.
        Files.write(new File(data, "books.json").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String list(int version, String... books) {
        // For example, list(1000, a, b) gives {"listVersion": 1000, "books": [a,b]}. With no books
        // the array is empty.
        return "{\"listVersion\": " + version + ", \"books\": [" + String.join(",", books) + "]}";
    }

    private static String book(String id, int status, String langTo) {
        // Only id, status and langTo vary. The id also fills "Author id" and "Title id", and
        // downloadSize is always 1000.
        return "{\"bookId\": \"" + id + "\", \"author\": \"Author " + id + "\", \"title\": \"Title " + id
                + "\", \"status\": " + status + ", \"langFrom\": \"de\", \"langTo\": \"" + langTo
                + "\", \"oldAppId\": \"\", \"version\": 1700000000, \"totalSoundTime\": 0, \"downloadSize\": 1000,"
                + " \"freeSoundtrackSize\": 0, \"freeSoundtrackUrl\": \"\"}";
    }

    /** Waits until the manager holds another catalog than before (or about 3 s have passed). */
    private BookCatalog await(BookCatalog before) throws InterruptedException {
        // Stops as soon as getCatalog returns a different object, compared by identity. Each round
        // idles the main looper so a result posted there can land. After 100 rounds it returns the
        // unchanged catalog, which the test at 145 relies on.
        for (int i = 0; i < 100 && manager.getCatalog() == before; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getCatalog();
    }

    private List<String> load(LoadPolicy policy) throws InterruptedException {
        // The old reference must be taken before the load starts, because await compares against
        // it.
        BookCatalog before = manager.getCatalog();
        manager.getSyncManager().loadBooksWithUpdatePolicy(policy);
        return ids(await(before).books);
    }

    private static List<String> ids(List<Book> books) {
        List<String> ids = new ArrayList<>();
        for (Book b : books) ids.add(b.id);
        return ids;
    }

    @Test
    public void refreshTakesTheNewerServerListAndCachesIt() throws Exception {
        serve(list(1000, book("NewBook", 128, "en"), book("hidden", 8 | 128, "ru")));
        BookCatalog before = manager.getCatalog();
        manager.refreshBooks(false);   // never updated yet: a FORCED load
        // booksById is keyed by the lower-case id, so "NewBook" as served is found as "newbook".
        Book book = await(before).booksById.get("newbook");
        // The entry with status 8|128 and langTo "ru" is not in the catalog; only newbook is.
        assertEquals(Arrays.asList("newbook"), ids(manager.getCatalog().books));
        assertEquals("Title NewBook", book.title);
        assertEquals(128, book.flags);
        // size is the downloadSize of 1000 written by book().
        assertEquals(1000, book.size);
        // The cache keeps the served text, original letter case included.
        assertTrue(IoUtils.readFileText("books-local.json", context).contains("NewBook"));
        assertTrue(UserSettings.getSettings().lastBookListUpdate > 0);

        server.stop();   // the cached copy now stands in for the local list
        // With the server down, LOCAL still returns newbook, so the local list now comes from the
        // cache and not from the bundled assets.
        assertEquals(Arrays.asList("newbook"), load(LoadPolicy.LOCAL));
    }

    @Test
    public void webKeepsTheLocalListUnlessTheServerListIsNewer() throws Exception {
        // setUp deleted the cache, so this first LOCAL load reads the bundled list.
        List<String> local = load(LoadPolicy.LOCAL);
        assertFalse(local.isEmpty());
        // listVersion 0 is not newer than the local list. WEB keeps the local ids and writes no
        // cache, while FORCED takes the older list anyway.
        serve(list(0, book("older", 128, "ru")));
        assertEquals(local, load(LoadPolicy.WEB));
        assertFalse(context.getFileStreamPath("books-local.json").exists());
        assertEquals(Arrays.asList("older"), load(LoadPolicy.FORCED));
    }

    @Test
    public void malformedOrMissingServerListFallsBackToTheLocalList() throws Exception {
        List<String> local = load(LoadPolicy.LOCAL);
        // Truncated JSON. Both this and the stopped server leave the local ids, and neither writes
        // a cache.
        serve("{\"listVersion\": 1000, \"books\": [");
        assertEquals(local, load(LoadPolicy.FORCED));
        server.stop();
        assertEquals(local, load(LoadPolicy.FORCED));
        assertFalse(context.getFileStreamPath("books-local.json").exists());
    }

    @Test
    public void withoutALocalListTheCatalogStaysAsItWas() throws Exception {
        load(LoadPolicy.LOCAL);
        BookCatalog before = manager.getCatalog();
        // The cache is replaced by unparsable text. The FORCED load then leaves the same catalog
        // object after await's full wait, and the file is not overwritten.
        IoUtils.writeTextFile("books-local.json", "not json", context);
        serve(list(1000, book("newbook", 128, "en")));
        manager.getSyncManager().loadBooksWithUpdatePolicy(LoadPolicy.FORCED);
        assertSame(before, await(before));
        assertEquals("not json", IoUtils.readFileText("books-local.json", context));
    }

    @Test
    public void languagesAreCountedAndTheListFilters() throws Exception {
        // langTo holds space-separated languages. a counts for en and de, b for en, and c for xx
        // and ru. So en gets 2, de and ru get 1, xx gets no entry, and _X gets 3, one per book.
        serve(list(1000, book("a", 128, "en de"), book("b", 2, "en"), book("c", 2, "xx ru")));
        load(LoadPolicy.FORCED);
        Map<String, LanguageEntry> languages = manager.getCatalog().languages;
        assertEquals(2, languages.get("en").getPriority());
        assertEquals(1, languages.get("de").getPriority());
        assertEquals(1, languages.get("ru").getPriority());
        assertNull(languages.get("xx"));
        assertEquals(3, languages.get("_X").getPriority());

        // Only a (status 128) passes the library tab value 7808, and only b and c (status 2) pass
        // the shop value. Language "en" keeps a and b. The query "title c" matches "Title c" in
        // another letter case.
        assertEquals(Arrays.asList("a"), ids(manager.filterBooks(7808, null, null)));   // library tab
        assertEquals(Arrays.asList("b", "c"), ids(manager.filterBooks(2, null, null)));   // shop tab
        assertEquals(Arrays.asList("a", "b"), ids(manager.filterBooks(0, "en", null)));
        assertEquals(Arrays.asList("c"), ids(manager.filterBooks(0, null, "title c")));
    }
}
