/*
 * Drives whole download paths of BookManager against a local BookstoreServer: getting and
 * unpacking a free book, fetching its sound into the book folder, deleting it, clicking a
 * notification, repeated starts, and failures that end in a failed-purchase dialog. Downloads are
 * queued on Robolectric's ShadowDownloadManager. settle waits for a request, hands the queue to
 * Device.DownloadService.run, then idles the main looper until the expected status. The workers
 * use BookProcessingWorks' BookManager, so setUp puts that instance into BookManager's singleton
 * field by reflection and clears what earlier tests left. tearDown nulls the singletons so the
 * next test starts as a new process would.
 */
package ru.tortatec.ifranktalesoftheeurope.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import app.book.BookCatalog;
import app.book.DownloadProgress;
import bookstore.BookstoreServer;
import device.Device;
import pritebex.UserSettings;
import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.BaseActivity;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.HtmlPageActivity;

/** A free book, its sound, deleting it, and the ways a download goes wrong. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File data;
    private BookstoreServer server;
    /**
     * The one manager shared by this test and the background work.
     */
    private BookManager manager;
    /**
     * Activity handed to openBook and startDownloadWithSpaceCheck as the screen that shows dialogs
     * and toasts.
     */
    private BaseActivity screen;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        data = Files.createTempDirectory("store").toFile();
        // freebook offers 87000 bytes of sound and smallbook none. Both get downloadSize 150000
        // from book().
        write("books.json", ("{'listVersion': 1000, 'books': [" + book("freebook", 87000) + "," + book("smallbook", 0) + "]}").getBytes(UTF_8));
        // the app takes an archive under 128 KiB for a failed purchase: pictures that do not compress
        byte[] pictures = new byte[140000];
        // A fixed seed gives the same bytes on every run. Random bytes barely compress, so
        // freebook's archive stays above 128 KiB (131072 bytes), since 140000 > 131072.
        new Random(1).nextBytes(pictures);
        write("books/freebook/pictures.bin", pictures);
        write("books/freebook/page000.html", "<p>Seite</p>".getBytes(UTF_8));
        // smallbook's archive holds only this tiny page, so it falls below the limit and its
        // purchase fails in tooSmallArchiveOrFailedDownloadIsAFailedPurchase.
        write("books/smallbook/page000.html", "<p>klein</p>".getBytes(UTF_8));
        // After the sound download this file appears as ch1.mp3 in the book folder.
        write("sound/freebook/ch1.mp3", "ID3 sound".getBytes(UTF_8));
        server = BookstoreServer.start(0, data);
        System.setProperty("ifrank.server", server.baseUrl());
        // one process, one manager: the workers' manager is the app's, and no book is left from before
        Field instance = BookManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        manager = BookProcessingWorks.Companion.getBookManager();
        instance.set(null, manager);
        // The reused manager may still hold a download or a book folder from an earlier test. Both
        // are cancelled or deleted for each id.
        for (String id : new String[]{"freebook", "smallbook"}) {
            DownloadProgress left = manager.getDownloadInfo(id);
            if (left != null) manager.cancelDownload(left.downloadId);
            deleteTree(manager.getBookFile(id));
        }
        manager.getSoundDownloads().removeDownload("freebook", null);
        // the last test's catalog, with its books' states, stays until this one's list arrives
        BookCatalog last = manager.getCatalog();
        // Waiting for a new catalog that also holds smallbook keeps tests from reading the last
        // test's catalog and statuses.
        manager.getSyncManager().loadBooksWithUpdatePolicy(BookGetter.LoadPolicy.FORCED);
        await(() -> manager.getCatalog() != last && manager.getCatalog().booksById.containsKey("smallbook"));
        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(HtmlPageActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("ifrank.server");
        // the next test starts as a new process would, without this test's catalog
        app.deleteFile("books-local.json");
        // Nulling both static instances makes the next getInstance build new ones.
        for (Class<?> c : new Class<?>[]{BookManager.class, UserSettings.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static String book(String id, int soundSize) {
        // %<s reuses the id for the title, so freebook gets "T freebook". %d takes soundSize, and
        // %1$s puts the id into the sound URL again. "{base}" stays as literal text.
        return String.format("{'bookId': '%s', 'author': 'A', 'title': 'T %<s', 'status': 128, 'langFrom': 'de',"
                + " 'langTo': 'ru', 'oldAppId': '', 'version': 1, 'totalSoundTime': 5, 'downloadSize': 150000,"
                + " 'freeSoundtrackSize': %d, 'freeSoundtrackUrl': '{base}book_app_data/s.php?book_id=%1$s'}", id, soundSize);
    }

    private void write(String path, byte[] bytes) throws Exception {
        File file = new File(data, path);
        // Makes the nested folders, such as books/freebook.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion ends there.
        // delete results are ignored, and a missing tree is a no-op.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /** Runs the main looper and background work until done (or about 6 s). */
    private void await(BooleanSupplier done) throws Exception {
        // Up to 300 rounds of 20 ms. It never fails on timeout, so the caller's own assert reports
        // it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever the final step posted, even when done was already true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the download service finish what was enqueued, then waits until done. */
    private void settle(BooleanSupplier done) throws Exception {
        // Waits for at least one queued request first, because DownloadService.run handles only
        // what is already queued.
        await(() -> downloads().getRequestCount() > 0);
        Device.DownloadService.run(app);
        await(done);
    }

    private ShadowDownloadManager downloads() {
        // The shadow's request count and getRequest(id) show what the app queued and removed.
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private int status(String id) {
        return manager.getBookStatus(id, false);
    }

    private void assertPurchaseFailedShown() {
        // Reads the title of the most recent dialog from the appcompat alert layout.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.error_purchase_failed), title.getText().toString());
    }

    private void getFreeBook() throws Exception {
        // 32768 is the status before the buy button. 512 is the status once the archive has been
        // downloaded and unpacked, as freeBookIsFetchedUnpackedAndAnnounced shows.
        assertEquals(32768, status("freebook"));
        manager.openBook("freebook", screen);   // the buy button
        settle(() -> status("freebook") == 512);
        assertEquals(512, status("freebook"));
    }

    @Test
    public void freeBookIsFetchedUnpackedAndAnnounced() throws Exception {
        getFreeBook();
        File book = manager.getBookFile("freebook");
        assertEquals("<p>Seite</p>", new String(Files.readAllBytes(new File(book, "page000.html").toPath()), UTF_8));
        // The unpacked book holds a marker folder, and the temp archive tmp_freebook_dwl is gone
        // afterwards.
        assertTrue(new File(book, "ifrank_book_processed_ok").isDirectory());
        assertFalse(new File(manager.getTempDir(), "tmp_freebook_dwl").exists());
        // The manager's notification 279 carries the finished_download text.
        Notification ready = shadowOf((NotificationManager) manager.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(279);
        assertEquals(app.getString(R.string.finished_download), shadowOf(ready).getContentText().toString());
    }

    @Test
    public void soundIsFetchedIntoTheBookAndOnlyOnce() throws Exception {
        getFreeBook();
        SoundFilesManager sounds = manager.getSoundDownloads();
        manager.startDownloadWithSpaceCheck(screen, manager.getBookInfo("freebook"), null, false, true);   // the sound button
        // By sound status 4 the sound request is queued. A second startDownload for the same book
        // with another URL must add no request.
        await(() -> sounds.getSoundStatus("freebook") == 4);
        int requests = downloads().getRequestCount();
        sounds.startDownload("freebook", "http://127.0.0.1:1/again.zip", true);
        assertEquals(requests, downloads().getRequestCount());

        settle(() -> sounds.getSoundStatus("freebook") == 1);
        assertEquals(1, sounds.getSoundStatus("freebook"));
        assertTrue(new File(manager.getBookFile("freebook"), "ch1.mp3").isFile());
        // Once the sound lands in the book folder at status 1, its request is removed, so the
        // count drops by one.
        assertEquals(requests - 1, downloads().getRequestCount());   // the finished sound download is dropped
    }

    @Test
    public void deleteRemovesTheProcessedBook() throws Exception {
        getFreeBook();
        // A nested, non-empty folder ensures delete removes a whole tree and not only top-level
        // files.
        File nested = new File(manager.getBookFile("freebook"), "images/small");
        assertTrue(nested.mkdirs());
        Files.write(new File(nested, "p.png").toPath(), new byte[]{1});
        BookProcessingWorks.Companion.getInstance().deleteBook("freebook");   // library menu "delete"
        // Deletion runs as background work, so the test waits for the folder to go. The status
        // then returns to 32768.
        await(() -> !manager.getBookFile("freebook").exists());
        assertFalse(manager.getBookFile("freebook").exists());
        assertEquals(32768, status("freebook"));
    }

    @Test
    public void tappingTheNotificationOfAFinishedDownloadDropsIt() throws Exception {
        getFreeBook();
        long id = 0;
        while (downloads().getRequest(id) == null) id++;
        assertEquals("freebook", manager.getBookIdByDownload(id));
        // The broadcast goes only to this package and carries the clicked id. After idling, both
        // the request and the id-to-book mapping are gone.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{id}));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(downloads().getRequest(id));
        assertNull(manager.getBookIdByDownload(id));
    }

    @Test
    public void aStartedBookStartsNothingWhenTappedAgain() throws Exception {
        manager.setStatusById("freebook", 1024);   // its download is being asked for
        manager.openBook("freebook", screen);
        shadowOf(Looper.getMainLooper()).idle();
        // No toast and no request mean the second tap did nothing.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void tooSmallArchiveOrFailedDownloadIsAFailedPurchase() throws Exception {
        manager.openBook("smallbook", screen);
        settle(() -> ShadowDialog.getLatestDialog() != null);
        assertPurchaseFailedShown();
        // The failed small archive leaves no book folder and returns the status to 32768.
        assertFalse(manager.getBookFile("smallbook").exists());
        assertEquals(32768, status("smallbook"));

        // Kept so the next wait can tell a newer dialog from this one.
        Dialog small = ShadowDialog.getLatestDialog();
        manager.openBook("freebook", screen);
        // The download must be registered before the server loses the archive, so the request
        // itself fails.
        await(() -> manager.getDownloadInfo("freebook") != null);
        deleteTree(new File(data, "books/freebook"));   // the server loses the archive
        settle(() -> ShadowDialog.getLatestDialog() != small);
        assertPurchaseFailedShown();
        assertEquals(32768, status("freebook"));
        // One more idle before checking that the download record was dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getDownloadInfo("freebook"));
        assertFalse(manager.getBookFile("freebook").exists());
    }

    @Test
    public void zipEntryOutsideTheTargetFolderIsRefused() throws Exception {
        // Writes the archive where the app keeps freebook's temp download. Its only entry names a
        // path one level above the target folder.
        File archive = new File(manager.getTempDir(), "tmp_freebook_dwl");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write("escaped".getBytes(UTF_8));
        }
        BookProcessingWorks.Companion.getInstance().unpackBook("freebook", Uri.fromFile(archive).toString());
        await(() -> !BookProcessingWorks.Companion.getInstance().isUnpacking("freebook"));
        assertFalse(new File(manager.getBookFile("freebook").getParentFile(), "outside.txt").exists());
        assertFalse(archive.exists());
        assertEquals(32768, status("freebook"));
    }

    @Test
    public void secondDownloadReplacesTheFirstAndAProcessedBookIsNotFetchedAgain() throws Exception {
        String url = server.baseUrl() + "book_app_data/d.php?book_id=freebook";
        // The same book is started twice with different hash texts. Request 0 is removed and one
        // remains, so the second start replaced the first.
        manager.startDownload("freebook", url, "{ \"hash\" : \"1\" }", true);
        manager.startDownload("freebook", url, "{ \"hash\" : \"2\" }", true);
        assertNull(downloads().getRequest(0));
        assertEquals(1, downloads().getRequestCount());

        settle(() -> status("freebook") == 512);
        assertEquals(512, status("freebook"));
        // At status 512 the book is processed, so a third start queues nothing and no request with
        // id 2 exists.
        manager.startDownload("freebook", url, "{ \"hash\" : \"3\" }", true);
        assertNull(downloads().getRequest(2));
    }
}
