/*
 * Runs the book reader screen: a reader fragment, a media control fragment and a side panel of
 * BookInfoFragment whose content is picked by an integer type. The book comes from the launching
 * intent, saved state or NavigationManager, and search intents open the panel with type 5 and the
 * query. NavigationManager holds the current paragraph id, and the bookmark and note actions act
 * on it. NotesViewModel LiveData drives the bookmark and note icons, and these only change once
 * onCreateOptionsMenu has created the buttons. Panel types used here are 2 from the TOC action, 3
 * and 4 from long presses on bookmark and note, and 5 for search.
 */
package ru.tortatec.ifranktalesoftheeurope.ui.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.book.Book;
import app.book.Note;
import app.navigation.NavigationManager;
import app.viewmodel.NotesViewModel;

import pritebex.UserSettings;

import java.util.List;
import java.util.Map;

import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;

import ui.fragments.BookInfoFragment;
import ui.fragments.MasterBookFragment;
import ui.fragments.MediaControlFragment2;

public class ReaderActivity extends BaseActivity implements MasterBookFragment.DetailCallback {
    private BookInfoFragment tocFragment;
    private MasterBookFragment readerFragment;
    private MediaControlFragment2 mediaControlFragment;
    /**
     * Taken from the intent extra, from saved state, or else from the navigator's current book.
     */
    protected String bookId;
    /**
     * True when the outer frame's tag is "wider_screen". The detail toggle is then hidden and
     * isDetailShown always returns false.
     */
    private boolean widerScreen = false;
    /**
     * Only true when searchQuery is non-empty. searchQuery is saved under ARG_SEARCH_TEXT and
     * re-derived from it on restore.
     */
    private boolean searching;
    private String searchQuery;
    /**
     * Null until onPrepareOptionsMenu runs. Until then updateIcons does nothing.
     */
    private Menu optionsMenu;
    /**
     * The two buttons are null until onCreateOptionsMenu. LiveData observers can fire earlier, so
     * both update methods check for null.
     */
    private ImageButton noteButton;
    private ImageButton bookmarkButton;
    private NotesViewModel viewModel;
    private NavigationManager navigator;
    private SearchView searchView;

    {
        contentLayoutId = R.layout.content_book_reader;
    }

    /**
     * Routes the action-view click through onOptionsItemSelected, so it behaves like tapping the
     * menu item itself.
     */
    private void onBookmarkClick(MenuItem item, View view) {
        onOptionsItemSelected(item);
    }

    private boolean onBookmarkLongClick(View view) {
        showToc(true, 3);
        return true;
    }

    private void onNoteClick(MenuItem item, View view) {
        onOptionsItemSelected(item);
    }

    private boolean onNoteLongClick(View view) {
        showToc(true, 4);
        return true;
    }

    @Override
    public void onRefresh() {
        // Hides the panel and drops its fragment.
        showToc(false, 0);
    }

    @Override
    public void setParId(String parId) {
        // Moves to the paragraph within the navigator's current category and book. The icons are
        // refreshed afterwards because they depend on the navigator's stored id.
        navigator.navigate(navigator.getCategory(), navigator.getBookId(), parId, false);
        readerFragment.hideNoteWindow();
        updateIcons();
    }

    void handleIntent(Intent intent, boolean createFragment) {
        // Search state is reset first, so a later non-search intent clears an earlier search.
        searching = false;
        searchQuery = null;
        if (intent != null) {
            bookId = intent.getStringExtra("ARG_BOOK_ID");
            if ("android.intent.action.SEARCH".equals(intent.getAction())) {
                searchQuery = intent.getStringExtra("query");
                if (!TextUtils.isEmpty(searchQuery)) {
                    searching = true;
                    // A non-empty search always targets the book the navigator is on, not the
                    // intent's book id.
                    bookId = navigator.getBookId();
                } else {
                    searchQuery = null;
                }
            }
        }
        if (bookId == null) {
            bookId = navigator.getBookId();
        }
        // Only the first onCreate passes true. onNewIntent passes false and keeps the existing
        // fragments.
        if (createFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            MasterBookFragment newInstance = MasterBookFragment.newInstance(bookId);
            readerFragment = newInstance;
            newInstance.setDetailCallback(this);
            mediaControlFragment = MediaControlFragment2.Companion.newInstance();
            // commitNow attaches both fragments synchronously, so they exist as soon as
            // handleIntent returns.
            transaction.replace(R.id.main_reader_fragment, readerFragment).replace(R.id.media_control_fragment, mediaControlFragment).commitNow();
        }
        // Opens the search results panel for a search, and otherwise hides any panel.
        showToc(searching, 5);
    }

    @Override
    public boolean isDetailShown() {
        return !widerScreen && UserSettings.getSettings().getShowDetailed();
    }

    @Override
    public void onActionModeStarted(ActionMode actionMode) {
        // Disable the menu item whose alphabetic shortcut is 'a'.
        Menu menu = actionMode.getMenu();
        int idx = -1;
        // The loop does not break, so the last item with shortcut 'a' is the one chosen. With no
        // match idx stays -1 and nothing is disabled.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getAlphabeticShortcut() == 'a') {
                idx = i;
            }
        }
        if (idx >= 0 && idx < menu.size()) {
            menu.getItem(idx).setEnabled(false);
        }
        super.onActionModeStarted(actionMode);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then hides a visible panel, and only then leaves the
        // activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (!(tocFragment == null || findViewById(R.id.main_toc_fragment).getVisibility() != View.VISIBLE)) {
            showToc(false, 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before handleIntent, which reads the navigator's book id.
        navigator = NavigationManager.getInstance(this);
        Object tag = findViewById(R.id.book_reader_outer_frame).getTag();
        if (tag != null) {
            this.widerScreen = ((String) tag).contentEquals("wider_screen");
        }
        if (savedInstanceState == null) {
            handleIntent(getIntent(), true);
        } else {
            // On restore the FragmentManager recreates the fragments, so they are looked up by
            // container id. The detail callback is not kept with the fragment and has to be set
            // again.
            FragmentManager fragmentManager = getSupportFragmentManager();
            bookId = savedInstanceState.getString("ARG_BOOK_ID");
            this.searchQuery = savedInstanceState.getString("ARG_SEARCH_TEXT");
            this.searching = !TextUtils.isEmpty(this.searchQuery);
            this.readerFragment = (MasterBookFragment) fragmentManager.findFragmentById(R.id.main_reader_fragment);
            MasterBookFragment masterBookFragment = this.readerFragment;
            if (masterBookFragment != null) {
                masterBookFragment.setDetailCallback(this);
            }
            this.mediaControlFragment = (MediaControlFragment2) fragmentManager.findFragmentById(R.id.media_control_fragment);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The title is only set when BookManager knows the book.
        Book book = BookManager.getInstance(this).getBookInfo(bookId);
        if (book != null) {
            setTitle(book.title);
        }
        navigator.navigate("book", bookId, null, false);
        this.viewModel = new ViewModelProvider(this).get(NotesViewModel.class);
        // The view model only gets a book id when one was found.
        if (bookId != null) {
            this.viewModel.setBookId(bookId);
        }
        // Each LiveData change redraws the matching icon.
        viewModel.getNoteMap().observe(this, this::updateNoteIcon);
        viewModel.getBookmarkedParIds().observe(this, this::updateBookmarkIcon);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem bookmarkMenuItem = menu.findItem(R.id.action_bookmark);
        MenuItem noteMenuItem = menu.findItem(R.id.action_note);
        // Replaces each item's default view with a custom button, so the long presses can open
        // panels 3 and 4. Taps still go through the MenuItem passed to the click handler.
        bookmarkMenuItem.setActionView(R.layout.bookmark_button_ext);
        this.bookmarkButton = bookmarkMenuItem.getActionView().findViewById(R.id.bookmark_button_alt);
        bookmarkButton.setOnClickListener(view -> onBookmarkClick(bookmarkMenuItem, view));
        bookmarkButton.setOnLongClickListener(view -> onBookmarkLongClick(view));

        noteMenuItem.setActionView(R.layout.notes_button_ext);
        noteButton = noteMenuItem.getActionView().findViewById(R.id.notes_button_alt);
        noteButton.setOnClickListener(view -> onNoteClick(noteMenuItem, view));
        noteButton.setOnLongClickListener(view -> onNoteLongClick(view));

        // "search" is the value of Context.SEARCH_SERVICE. searchView stays null when that service
        // is unavailable.
        SearchManager searchManager = (SearchManager) getSystemService("search");
        if (searchManager != null) {
            MenuItem item = menu.findItem(R.id.app_bar_search);
            View actionView = item.getActionView();
            searchView = (SearchView) actionView;
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent from here on.
        setIntent(intent);
        handleIntent(intent, false);
        if (!this.searching && intent != null) {
            String parId = intent.getStringExtra("PAR_ID");
            if (parId == null) {
                // A search suggestion carries its data in "intent_extra_data_key"
                // (SearchManager.EXTRA_DATA_KEY), which serves as the paragraph id when PAR_ID is
                // absent.
                parId = intent.getStringExtra("intent_extra_data_key");
            }
            if (parId != null) {
                navigator.navigate("book", bookId, parId, true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, so the home button can open the drawer before the
        // library section is opened.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId = item.getItemId();
        // The refresh item is consumed with no further action.
        if (itemId == R.id.menu_refresh) {
            return true;
        }
        if (itemId == android.R.id.home) {
            navigator.openSection("library");
            return true;
        } else if (itemId == R.id.action_show_detail) {
            // Flips the persisted detail setting and pushes the new value to the reader fragment.
            // For example, true becomes false and the eye-off icon.
            boolean hasFocus = UserSettings.getSettings().getShowDetailed();
            UserSettings.getSettings().saveShowDetailed(this, !hasFocus);
            if (readerFragment != null) {
                readerFragment.setDetailShown(!hasFocus);
            }
            updateIcons();
            return true;
        } else if (itemId == R.id.action_toc) {
            showToc(true, 2);
            return true;
        } else {
            // The bookmark and note actions need a current paragraph. Without one they fall
            // through to the superclass.
            String parId = navigator.delegate.getStoredId();
            if (parId != null) {
                if (itemId == R.id.action_bookmark) {
                    this.viewModel.toggleBookmark(parId);
                    return true;
                } else if (itemId == R.id.action_note) {
                    editNote(parId);
                    return true;
                }
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is stored so that updateIcons can later set the detail icon.
        this.optionsMenu = menu;
        updateIcons();
        menu.findItem(R.id.action_toc).setVisible(true);
        menu.findItem(R.id.action_bookmark).setVisible(true);
        menu.findItem(R.id.action_note).setVisible(true);
        menu.findItem(R.id.action_show_detail).setVisible(!this.widerScreen);
        menu.findItem(R.id.app_bar_search).setVisible(true);
        return true;
    }

    @Override
    public void onResume() {
        String parId;
        super.onResume();
        // If the navigator has left the book view, for example while another screen was open, it
        // is pointed back to this book at the reader fragment's paragraph. This only happens when
        // both the book id and that paragraph are known.
        if (!navigator.isBook() && (parId = this.bookId) != null && this.readerFragment != null && (parId = this.readerFragment.parId) != null) {
            this.navigator.navigate("book", this.bookId, parId, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putString("ARG_BOOK_ID", bookId);
        outState.putString("ARG_SEARCH_TEXT", searchQuery);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the navigator's current page, but only once its delegate is loaded and a
        // paragraph id is stored.
        if (this.navigator.delegate.isLoaded() && this.navigator.delegate.getStoredId() != null) {
            String bookPage = this.navigator.getBookPage();
            this.readerFragment.loadBookPage(bookPage);
        }
    }

    void showToc(boolean visible, int tocType) {
        View tocView;
        int visibility;
        if (visible) {
            // A fragment that is already showing with the same type is reused. For example,
            // showToc(true, 3) while type 3 is shown only sets the visibility again.
            if (tocFragment == null || tocFragment.fragmentType != tocType) {
                tocFragment = BookInfoFragment.newInstance(bookId, tocType);
                // For search (type 5) the query is added to the new fragment's arguments. Search
                // view focus is cleared so the panel is not hidden behind the keyboard.
                if (tocFragment != null && tocType == 5) {
                    Bundle arguments = tocFragment.getArguments();
                    if (arguments != null) {
                        arguments.putString("ARG_SEARCH_QUERY", searchQuery);
                        tocFragment.setArguments(arguments);
                        if (searchView != null) searchView.clearFocus();
                    }
                }
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_toc_fragment, tocFragment).commit();
            }
            tocView = findViewById(R.id.main_toc_fragment);
            visibility = View.VISIBLE;
        } else {
            if (tocFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(tocFragment).commit();
                // The field is nulled, so the next showToc(true, …) builds a new fragment.
                tocFragment = null;
            }
            tocView = findViewById(R.id.main_toc_fragment);
            visibility = View.GONE;
        }
        tocView.setVisibility(visibility);
    }

    @Override
    public void onPathChanged(String title, String parId) {
        // Closes the panel, moves to the navigator's current page and loads it in the reader. The
        // method's own parameters are not used.
        showToc(false, 0);
        setParId(this.navigator.getBookPage());
        MasterBookFragment masterBookFragment = this.readerFragment;
        masterBookFragment.loadBookPage(this.navigator.getBookPage());
    }

    public void editNote(String parId) {
        if (parId != null) {
            // Nothing happens until the note map has a value. For a paragraph with no note, a new
            // Note is built for it and passed to the reader fragment; it is not stored here.
            Map<String, Note> map = viewModel.getNoteMap().getValue();
            if (map != null) {
                Note note = map.get(parId);
                if (note == null) {
                    note = Note.FACTORY.create(parId);
                }
                readerFragment.showNote(note);
            }
        }
    }

    void updateIcons() {
        if (this.optionsMenu != null) {
            boolean hasFocus = UserSettings.getSettings().getShowDetailed();
            // Redraws from the LiveData's current values, which may be null before loading.
            updateBookmarkIcon(viewModel.getBookmarkedParIds().getValue());
            updateNoteIcon(viewModel.getNoteMap().getValue());
            if (!widerScreen) {
                optionsMenu.findItem(R.id.action_show_detail)
                        .setIcon(hasFocus ? R.drawable.icon_eye_on : R.drawable.icon_eye_off);
            }
        }
    }

    void updateBookmarkIcon(List<String> parentIds) {
        ImageButton imageButton = this.bookmarkButton;
        if (imageButton != null) {
            boolean isBookMarked = false;
            String parId = navigator.delegate.getStoredId();
            // The full icon shows only when the stored paragraph id is in the list. For example,
            // stored "p12" with list ["p3","p12"] gives the full icon.
            if (parId != null && parentIds != null) {
                isBookMarked = parentIds.contains(parId);
            }
            imageButton.setImageResource(isBookMarked ? R.drawable.icon_bookmark_full : R.drawable.icon_bookmark_empty);
        }
    }

    void updateNoteIcon(Map<String, Note> notes) {
        ImageButton imageButton = this.noteButton;
        if (imageButton != null) {
            Note note = null;
            boolean hasNotes = false;
            String parId = navigator.delegate.getStoredId();
            if (!(parId == null || notes == null)) {
                note = notes.get(parId);
            }
            // A note whose text is null or empty counts as no note and shows the empty icon.
            if (!(note == null || note.text == null || TextUtils.isEmpty(note.text))) {
                hasNotes = true;
            }
            imageButton.setImageResource(hasNotes ? R.drawable.icon_note_full : R.drawable.icon_note_empty);
        }
    }

}
