/*
 * UI tests of LibraryActivity against the default BookstoreServer data: launching with and without
 * the server, filtering by tab and language panel, searching through a new ACTION_SEARCH intent,
 * and a book's details panel. Each test restarts the singletons and sets "ifrank.server" before
 * launch, so the catalog comes from this server, or from the app's assets once it is stopped. rows
 * forces a 480x1600 measure and layout so the RecyclerView builds child views, then reads one text
 * view from each child. list and tapRow build on it.
 */
package ru.tortatec.ifranktalesoftheeurope.ui.activities;

import ru.tortatec.ifranktalesoftheeurope.utils.AppRestart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.adapters.BookListAdapter;
import app.book.Book;
import app.navigation.NavigationManager;
import bookstore.BookstoreServer;
import pritebex.UserSettings;
import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ui.fragments.BookDescriptionFragment;

/** The library screen, its filters and a book's details panel. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private BookstoreServer server;
    /**
     * Kept so a search intent can later reach the running activity.
     */
    private ActivityController<LibraryActivity> controller;
    private LibraryActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new start of the app: the singletons are built again for this application.
        AppRestart.restart();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        server = BookstoreServer.start(0, BookstoreServer.defaultData());
        System.setProperty("ifrank.server", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("ifrank.server");
    }

    /** Starts the activity the launcher starts, and waits for the book list. */
    private void launch() throws InterruptedException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launches what the launcher would, and checks that this is LibraryActivity.
        assertEquals(LibraryActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
        activity = controller.get();
        // The list is ready once at least one title row is laid out.
        waitFor(() -> !rows(R.id.book_list_view, R.id.book_title).isEmpty());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 20 ms real sleep plus 20 ms of looper time. Unlike the other
        // helpers, it fails with assertTrue if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The list with this id, or the one in the frame with this id. */
    private RecyclerView list(int id) {
        View view = activity.findViewById(id);
        // A FrameLayout is a fragment's container, whose first child is taken as the list. Any
        // other view is cast to RecyclerView directly.
        return view instanceof FrameLayout ? (RecyclerView) ((FrameLayout) view).getChildAt(0) : (RecyclerView) view;
    }

    /** The texts of the rows that a list shows, after a layout pass. */
    private List<String> rows(int listId, int textId) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list(listId);
        // A missing list gives an empty result instead of failing, so waitFor can poll before a
        // panel exists.
        if (list == null) return texts;
        // RecyclerView makes child views only after measure and layout. Only rows that fit in 1600
        // px are read, not every adapter item.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private void tapRow(int listId, int textId, String text) {
        // The index comes from the same layout pass that tapRow then clicks, so row and child
        // index match.
        int index = rows(listId, textId).indexOf(text);
        assertTrue(text, index >= 0);
        list(listId).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean panelShown() {
        // Null until the language panel has been opened once.
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.lang_list_fragment);
        return panel != null && panel.isVisible();
    }

    private List<String> books() {
        return rows(R.id.book_list_view, R.id.book_title);
    }

    @Test
    public void startShowsToolbarTabsAndTheLocalBookList() throws Exception {
        server.stop(); // no server: the list of the app's assets
        launch();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.my_books_entry), activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        // With no server, the only row is the book from the assets.
        assertEquals(Arrays.asList("Сказки народов Европы"), books());

        // a row used again for a book without languages shows none of the flags of the one before
        RecyclerView list = list(R.id.book_list_view);
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.book_lang_from).getVisibility());
        ((BookListAdapter.BookViewHolder) list.getChildViewHolder(row)).bind(new Book("b", "B", "T b"));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.book_lang_from).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.book_lang_to).getVisibility());
    }

    @Test
    public void tabsLanguagePanelAndSearchFilterTheList() throws Exception {
        launch();
        // status filter: the library tab holds the free book, the shop tab the books for sale
        assertEquals(Arrays.asList("Сказки народов Европы"), books());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        List<String> shop = Arrays.asList("Иммензее", "Маленький принц", "Приключения Пиноккио");
        assertEquals(shop, books());

        // language panel: every language with its number of books, the most common first
        activity.findViewById(R.id.filter_button).performClick();
        // The panel is ready when its three language rows are laid out.
        waitFor(() -> rows(R.id.lang_list_fragment, R.id.lang_name).size() == 3);
        // The "all languages" row counts all 4 books, the free one plus the three for sale.
        // English counts 1.
        String all = activity.getString(R.string.language_count, activity.getString(R.string._X), 4);
        String english = activity.getString(R.string.language_count, activity.getString(R.string.en), 1);
        List<String> languages = rows(R.id.lang_list_fragment, R.id.lang_name);
        assertTrue(languages.toString(), languages.contains(all));
        // Most common first, so English with a count of 1 is the third row.
        assertEquals(english, languages.get(2));
        tapRow(R.id.lang_list_fragment, R.id.lang_name, english);
        // Tapping English leaves one book and closes the panel.
        assertEquals(Arrays.asList("Маленький принц"), books());
        assertFalse(panelShown());

        // the panel opens again, and "all languages" drops the filter
        activity.findViewById(R.id.filter_button).performClick();
        waitFor(this::panelShown);
        tapRow(R.id.lang_list_fragment, R.id.lang_name, all);
        assertEquals(shop, books());

        // search, in any letter case
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ПРИНЦ"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Маленький принц"), books());
        // The title shows the search entry followed by the query.
        assertEquals(activity.getString(R.string.search_entry) + ": ПРИНЦ", activity.getTitle().toString());
    }

    @Test
    public void tappingABookShowsItsDetailsAndButtonsByStatus() throws Exception {
        launch();
        tapRow(R.id.book_list_view, R.id.book_title, "Сказки народов Европы");
        BookDescriptionFragment details = (BookDescriptionFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.book_info_fragment);
        // The details panel is bound to the tapped book's id.
        assertEquals("freetalesbuiltin", details.currentBookId);
        View panel = details.requireView();
        assertEquals("Сказки народов Европы", ((TextView) panel.findViewById(R.id.detail_book_name)).getText().toString());
        // The author text is expected with a leading space.
        assertEquals(" Братья Гримм, Эзоп", ((TextView) panel.findViewById(R.id.detail_book_author)).getText().toString());
        Button buy = panel.findViewById(R.id.buy_button_1);
        assertEquals(activity.getString(R.string.book_is_free_text), buy.getText().toString());
        assertTrue(buy.isEnabled());
        // the about page comes from the server
        WebView about = panel.findViewById(R.id.about_web);
        // The about page arrives by loadDataWithBaseURL, so the check waits until its data holds
        // the server's text.
        waitFor(() -> shadowOf(about).getLastLoadDataWithBaseURL() != null
                && shadowOf(about).getLastLoadDataWithBaseURL().data.contains("Две короткие сказки"));

        // a book for sale shows the store's price, not a free download
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        tapRow(R.id.book_list_view, R.id.book_title, "Иммензее");
        View sale = activity.getSupportFragmentManager().findFragmentById(R.id.book_info_fragment).requireView();
        assertEquals("Иммензее", ((TextView) sale.findViewById(R.id.detail_book_name)).getText().toString());
        Button saleBuy = sale.findViewById(R.id.buy_button_1);
        // The buy button is enabled only once the store's price arrives, and its text then holds
        // the currency sign.
        waitFor(saleBuy::isEnabled);
        assertTrue(saleBuy.getText().toString().contains("\u20BD"));
    }
}
