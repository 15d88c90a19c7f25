/*
 * Robolectric tests of ReaderActivity on the sample book freetalesbuiltin. Its files are copied
 * from stubs/server/data/books into the directory BookManager gives for the book, beside the
 * marker directory ifrank_book_processed_ok. setUp resets the app's singletons, binds the reader's
 * media browser to the player service and opens the reader on its first page. The reader works off
 * the main thread, so waitFor polls a condition while advancing Robolectric's main looper clock.
 * The contents, bookmark, note and search panels all show in the same list, par_list_view, and
 * panelList waits until its first row shows a given text.
 */
package ru.tortatec.ifranktalesoftheeurope.ui.activities;

import ru.tortatec.ifranktalesoftheeurope.utils.AppRestart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.callbacks.ItemCallback;
import app.navigation.AppHelper;
import app.navigation.NavigationManager;
import app.touch.ItemTouchCallback;
import device.SearchManagerShadow;
import pritebex.UserSettings;
import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.audio.BookSoundPlayerService2;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ui.fragments.MasterBookFragment;

/** The sample book of the bookstore stand-in, installed, read in the reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    /**
     * This is both the book id and the name of its folder in the stub data.
     */
    private static final String BOOK = "freetalesbuiltin";
    /**
     * Both are reassigned by aSearchCanStartTheReader.
     */
    private ActivityController<ReaderActivity> controller;
    private ReaderActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new start of the app: the singletons are built again for this application.
        AppRestart.restart();
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // This is asked for after the restart, so it is a new manager for this test's application.
        File dir = BookManager.getInstance(app).getBookFile(BOOK);
        // mkdirs makes the book directory with the marker inside. It returns false when the marker
        // already exists, so a left-over book fails here.
        assertTrue(new File(dir, "ifrank_book_processed_ok").mkdirs());
        // The path is relative to the working directory; a missing folder makes listFiles give
        // null, and the loop throws. Files.copy without REPLACE_EXISTING throws on a file already
        // present.
        for (File file : new File("stubs/server/data/books/" + BOOK).listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        // The device binds the reader's media browser to the app's own player service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BookSoundPlayerService2.class),
                Robolectric.buildService(BookSoundPlayerService2.class).create().get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        // The reader opens the book's first page.
        controller = Robolectric.buildActivity(ReaderActivity.class, AppHelper.getInstance().createReaderIntent(BOOK, app)).setup();
        activity = controller.get();
        // Setup ends only once the web view has loaded this book's page000.html.
        waitFor(() -> page().endsWith("/" + BOOK + "/page000.html"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop makes at most 150 rounds, each a 20 ms real sleep, which lets other threads
        // work, plus 20 ms of main looper time: about 3 s of each.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The condition is checked once more after the loop, so one that never held fails the test
        // here.
        assertTrue(condition.getAsBoolean());
    }

    private WebView webView() {
        return activity.findViewById(R.id.master_html_webview);
    }

    private String page() {
        String url = shadowOf(webView()).getLastLoadedUrl();
        // Before any load the URL is null; as an empty string, the endsWith checks simply give
        // false.
        return url == null ? "" : url;
    }

    /** The page finishes loading, then the reader is pulled past its edge until it turns the page. */
    private void pull(int direction, String toPage) throws InterruptedException {
        // The test itself tells the web view client that the last loaded page has finished, before
        // pulling.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), page());
        MasterBookFragment fragment = (MasterBookFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_reader_fragment);
        waitFor(() -> {
            // The pull is made again on every poll, so it repeats until the page changes; 1 goes
            // forward and -1 goes back.
            fragment.onOverScrolled2(webView(), direction);
            return page().endsWith(toPage);
        });
    }

    /** The button that the reader puts in the place of a toolbar menu item. */
    private View button(int itemId) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(itemId).getActionView();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.main_toc_fragment).findViewById(R.id.par_list_view);
    }

    private RecyclerView panelList(String firstText, int textId) throws InterruptedException {
        // The list may be null or empty while the panel is built, hence these checks before the
        // first row's text is read.
        waitFor(() -> list() != null && list().getChildCount() > 0
                && firstText.contentEquals(((TextView) list().getChildAt(0).findViewById(textId)).getText()));
        return list();
    }

    @Test
    public void opensTheFirstPageAndTurnsToTheNextAndPreviousPage() throws Exception {
        pull(1, "page001.html");
        pull(-1, "page000.html");
    }

    @Test
    public void tableOfContentsListsChaptersAndJumps() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_toc);
        RecyclerView list = panelList("Der Fuchs und die Trauben", R.id.toc_title);
        // The sample book has two chapters, and the second starts on page001.
        assertEquals(2, list.getChildCount());
        assertEquals("Der Hase und der Igel", ((TextView) list.getChildAt(1).findViewById(R.id.toc_title)).getText().toString());
        list.getChildAt(1).performClick();
        waitFor(() -> page().endsWith("page001.html"));
        // Jumping to a chapter closes the panel: it is GONE, not just invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.main_toc_fragment).getVisibility());
    }

    @Test
    public void bookmarkIsToggledListedOpenedAndSwipedAway() throws Exception {
        // A short press toggles a bookmark on page000, the page shown.
        button(R.id.action_bookmark).performClick();
        // Paragraph p0004 is on page001, so the list must still hold only the page000 bookmark,
        // titled with the first chapter.
        AppHelper.getInstance().openBook(activity, BOOK, "p0004");
        waitFor(() -> page().endsWith("page001.html"));
        button(R.id.action_bookmark).performLongClick();
        RecyclerView list = panelList("Der Fuchs und die Trauben", R.id.bk_title);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        waitFor(() -> page().endsWith("page000.html"));

        button(R.id.action_bookmark).performLongClick();
        list = panelList("Der Fuchs und die Trauben", R.id.bk_title);
        // The swipe callback is called directly, not through an ItemTouchHelper. Swiping the only
        // bookmark leaves the empty-list row.
        new ItemCallback().onSwiped(list.getChildViewHolder(list.getChildAt(0)), ItemTouchHelper.LEFT);
        list = panelList(activity.getString(R.string.no_bookmarks_found), R.id.bk_title);
        // The "no bookmarks" row cannot be swiped.
        assertEquals(0, new ItemCallback().getMovementFlags(list, list.getChildViewHolder(list.getChildAt(0))));
    }

    @Test
    public void noteIsEditedListedOpenedAndSwipedAway() throws Exception {
        button(R.id.action_note).performClick();
        View window = activity.findViewById(R.id.note_window);
        assertEquals(View.VISIBLE, window.getVisibility());
        TextView edit = activity.findViewById(R.id.note_edit);
        edit.setText("Die Trauben sind sauer");
        // A click on the note window closes it, leaving it INVISIBLE with its text kept.
        window.performClick();
        waitFor(() -> window.getVisibility() == View.INVISIBLE);

        // the notes button is in the toolbar, where a long press can reach it
        assertTrue(button(R.id.action_note).isShown());
        button(R.id.action_note).performLongClick();
        RecyclerView list = panelList("Die Trauben sind sauer", R.id.note_text);
        // Opening a note from the list shows the window again with the saved text.
        list.getChildAt(0).performClick();
        waitFor(() -> window.getVisibility() == View.VISIBLE);
        assertEquals("Die Trauben sind sauer", edit.getText().toString());

        button(R.id.action_note).performLongClick();
        list = panelList("Die Trauben sind sauer", R.id.note_text);
        // Notes use ItemTouchCallback and a right swipe; bookmarks use ItemCallback and a left
        // one.
        new ItemTouchCallback().onSwiped(list.getChildViewHolder(list.getChildAt(0)), ItemTouchHelper.RIGHT);
        panelList(activity.getString(R.string.no_notes_found), R.id.note_text);
    }

    @Test
    public void searchListsTheMatchingParagraphs() throws Exception {
        // The query is lower case while the text has Trauben, so matching ignores case here.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "trauben"));
        // Results use the bookmark row ids: the first row holds the chapter title and the second
        // the matching paragraph.
        RecyclerView list = panelList("Der Fuchs und die Trauben", R.id.bk_title);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Ein hungriger Fuchs sah Trauben an einem Weinstock.",
                ((TextView) list.getChildAt(1).findViewById(R.id.bk_text)).getText().toString());
    }

    @Test
    public void aSearchCanStartTheReader() throws Exception {
        // A reader started by a search intent alone, with no book extra, still lists the results.
        controller = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "trauben")).setup();
        activity = controller.get();
        RecyclerView list = panelList("Der Fuchs und die Trauben", R.id.bk_title);
        waitFor(() -> list.getChildCount() == 2);
    }

    @Test
    public void closedPanelsLeaveNoObserverOnTheReader() throws Exception {
        // Each panel is opened and closed twice; a lifecycle observer left behind by a close would
        // raise the count.
        int observers = ((LifecycleRegistry) activity.getLifecycle()).getObserverCount();
        for (int i = 0; i < 2; i++) {
            button(R.id.action_bookmark).performLongClick();
            panelList(activity.getString(R.string.no_bookmarks_found), R.id.bk_title);
            // Back closes the panel, not the reader.
            activity.onBackPressed();
            // Idling runs what the close posted before the next panel opens.
            shadowOf(Looper.getMainLooper()).idle();
            button(R.id.action_note).performLongClick();
            panelList(activity.getString(R.string.no_notes_found), R.id.note_text);
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "trauben"));
            panelList("Der Fuchs und die Trauben", R.id.bk_title);
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(observers, ((LifecycleRegistry) activity.getLifecycle()).getObserverCount());
    }

    @Test
    @Config(shadows = SearchManagerShadow.class)
    public void searchSuggestionsComeFromTheBookTextAndOpenTheirParagraph() throws Exception {
        // the suggestion query that the search field makes from the reader's searchable
        SearchManager manager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        // Only one paragraph matches the text lief.
        Cursor c = manager.getSuggestions(manager.getSearchableInfo(activity.getComponentName()), "lief");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // picked, it comes back to the reader on top with the suggestion's action and paragraph
        controller.newIntent(new Intent(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)))
                .putExtra(SearchManager.EXTRA_DATA_KEY, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))));
        // The suggestion leads to paragraph p0006, which is on page002.
        waitFor(() -> page().endsWith("page002.html"));
        assertEquals("p0006", NavigationManager.getInstance(activity).getBookPage());
    }
}
