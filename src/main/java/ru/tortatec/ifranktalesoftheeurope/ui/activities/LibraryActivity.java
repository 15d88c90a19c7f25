/*
 * Hosts the library screen, which combines a book list, a book detail panel, a sliding language
 * filter and a shop panel, and keeps them in step with intents, menu actions, tabs and navigation
 * callbacks. The fields mode, bookId, searchQuery and searching are shared by all of these paths.
 * handleIntent sets them on a fresh start or a new intent, and onCreate restores them from the
 * saved bundle after recreation. onFragmentReady copies them back from fragments once those are
 * ready. The notes view model drives the bookmark and note icons, and the settings view model's
 * sync flag drives showing and hiding the shop through onShopVisibilityChanged. The navigation
 * manager is told the current section and book on create, on new intent and on resume, and
 * onPathChanged rebuilds the detail panel when the path moves.
 */
package ru.tortatec.ifranktalesoftheeurope.ui.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Map;

import app.book.Book;
import app.book.LoadCallback;
import app.book.Note;
import app.userdata.UserBookStore;
import app.io.IoUtils;
import app.navigation.AppHelper;
import app.navigation.NavigationManager;
import app.viewmodel.BookSettingsViewModel;
import app.viewmodel.NotesViewModel;

import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.processing.BillingManager;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ru.tortatec.ifranktalesoftheeurope.processing.BookProcessingWorks;
import ru.tortatec.ifranktalesoftheeurope.processing.SoundFilesManager;

import ui.fragments.BookInfoFragment;
import ui.fragments.BookListFragment;
import ui.fragments.LanguageListFragment;
import ui.fragments.PokupatorFragment;

/**
 * Activity behind the library and shop lists; it also serves as the user book store, the load
 * callback for book tasks and the tab listener.
 */
public class LibraryActivity
		extends BaseActivity
		implements UserBookStore, LoadCallback, TabLayout.OnTabSelectedListener {

	/**
	 * Also assigned from onCreate's restore branch, onFragmentReady, handleIntent and
	 * onBackPressed, because fragments can be recreated by the FragmentManager.
	 */
	private BookListFragment bookListFragment;
	private BookInfoFragment bookInfoFragment;
	private PokupatorFragment shopFragment;
	private LanguageListFragment langListFragment;
	private BookManager bookProcessor;

	/**
	 * Set only together with searching; handleIntent and the restore path set searching only for a
	 * non-empty query.
	 */
	private String searchQuery;
	private boolean searching;

	/**
	 * Book in focus; null or empty means no book, and most methods check this with
	 * TextUtils.isEmpty before acting.
	 */
	private String bookId = null;
	/**
	 * List mode: handleIntent uses 0 for the library, 1 for the shop and 2 for search, updateTitle
	 * treats 1 as the shop, and onTabSelected sets it to the tab index.
	 */
	private int mode;
	/**
	 * Source of the note map and bookmarked paragraph ids for bookId; its LiveData feeds the menu
	 * icons.
	 */
	private NotesViewModel bookViewModel;
	/**
	 * Its sync-enabled flag is the switch for shop visibility; showing and hiding go through this
	 * flag instead of calling showShop or hideShop directly.
	 */
	private BookSettingsViewModel purchaseViewModel;
	/**
	 * Captured in onPrepareOptionsMenu; stays null until then, so the icon updaters return early.
	 */
	private Menu optionsMenu;
	private NavigationManager navigator;

	static {
		// Lets vector drawables load from resources through AppCompat; the static block runs once,
		// when the class is loaded.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Becomes true only when the outer list frame is tagged "wider_screen"; on a wide screen the
	 * drawer indicator stays on while a book is shown.
	 */
	private boolean wideScreen;

	public LibraryActivity() {
		// Inherited layout id, set in the constructor so it is in place before onCreate runs.
		contentLayoutId = R.layout.content_book_list;
		wideScreen = false;
	}

	/**
	 * Its View parameter matches the signature of a layout onClick handler; it asks the book
	 * manager to open the current book and does nothing when no book is selected.
	 */
	public void BuyAndOK(View view) {
		if (!TextUtils.isEmpty(bookId)) {
			bookProcessor.openBook(bookId, this);
		}
	}

	/**
	 * Starts the sound download when the status is 16; for any other status it asks whether to
	 * cancel, and cancelDownload checks the status again when the user confirms.
	 */
	public void GetSound(View view) {
		if (!TextUtils.isEmpty(bookId)) {
			SoundFilesManager as = bookProcessor.getSoundDownloads();
			int status = as.getSoundStatus(bookId);
			// 16: sound files are ready
			if (status == 16) {
				bookProcessor.startDownloadWithSpaceCheck(this, bookProcessor.getBookInfo(bookId), null, false, true);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_cancel_download)
						.setPositiveButton(R.string.alert_yes,
								(dialog, id) -> LibraryActivity.this.cancelDownload(dialog, id)
						)
						.setNegativeButton(R.string.alert_no,
								(dialog, id) -> LibraryActivity.ignoreCancelClick(dialog, id)
						);
				final AlertDialog aDialog = builder.create();
				aDialog.show();
			}
		}
	}

	/**
	 * Toggles the language list: it is shown when it was never created or is hidden, and hidden
	 * otherwise.
	 */
	public void filterButtonPressed(View v) {

		if (langListFragment == null || langListFragment.isHidden()) {
			showLanguageList();
		} else {
			hideLanguageList(false);
		}
	}

	/**
	 * When applyLanguage is true the book list reloads, even if the language list was already
	 * hidden.
	 */
	public void hideLanguageList(boolean applyLanguage) {
		if (langListFragment != null && langListFragment.isHidden() == false) {
			FragmentManager fm = getSupportFragmentManager();

			fm.beginTransaction().setCustomAnimations(R.anim.slide_out, R.anim.slide_out)
					.hide(langListFragment)
					.commit();
		}
		if (applyLanguage && bookListFragment != null) {
			bookListFragment.reloadBooks();
		}
	}

	public void hideShop(Boolean immediately) {
		if (shopFragment != null && !shopFragment.isHidden()) {
			// Slides down only when immediate; otherwise the shop is hidden without animation.
			int animOut = immediately ? R.anim.descend : 0;
			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(0, animOut)
					.hide(shopFragment)
					.commit();
		}
	}

	/**
	 * The first call creates the language list and puts it into its container; later calls show
	 * the same instance, so its state is kept.
	 */
	public void showLanguageList() {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.anim.slide_in_r, R.anim.slide_out);
		if (langListFragment != null) {
			ft.show(langListFragment);
		} else {
			langListFragment = LanguageListFragment.newInstance();
			ft.replace(R.id.lang_list_fragment, langListFragment);
		}
		ft.commit();
	}

	/**
	 * Only sets the sync flag; the observer registered in onCreate then calls showShop(true).
	 */
	public void showPurchaseDialog() {
		purchaseViewModel.setSyncEnabled(true, this);
	}

	/**
	 * Returns without showing anything while billing is not ready.
	 */
	public void showShop(Boolean immediately) {

		BillingManager billing = BillingManager.Companion.getInstance();
		if (!billing.isReady()) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (immediately) {
			ft.setCustomAnimations(R.anim.ascend, R.anim.descend);
		} else {
			ft.setCustomAnimations(0, 0);
		}
		// Both branches give the fragment and the view model the current bookId before the shop
		// becomes visible, so it opens on the selected book.
		if (shopFragment == null) {
			shopFragment = PokupatorFragment.Companion.newInstance();
			shopFragment.setBookId(bookId);
			purchaseViewModel.selectBook(bookId);
			ft.replace(R.id.pokupator_frame, shopFragment);
		} else {
			shopFragment.setBookId(bookId);
			purchaseViewModel.selectBook(bookId);
			ft.show(shopFragment);
		}
		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Binds the search view to this activity's searchable configuration, so a submitted query
		// comes back as an ACTION_SEARCH intent that handleIntent reads.
		getMenuInflater().inflate(R.menu.main, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			MenuItem menuItem = menu.findItem(R.id.app_bar_search);
			SearchView searchView = (SearchView) menuItem.getActionView();
			if (searchView != null) {
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance to handle the item.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// Shows the spinner, clears the list's first-load state and starts the reload
				// directly.
				bookListFragment.getSwipeLayout().setRefreshing(true);
				bookListFragment.resetFirstLoad();
				bookListFragment.onRefresh();
				return true;

			case android.R.id.home:
				navigator.openCategory(null, true);
				return true;

			case R.id.action_toc:
				// contents panel
				showPanel(2);
				return true;

			// The dialog only asks for confirmation; deleteBook removes the book only when its
			// status is 512.
			case R.id.action_delete:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.alert_delete_book)
							.setPositiveButton(R.string.alert_yes,
									(dialog, id) -> LibraryActivity.this.deleteBook(dialog, id)
							)
							.setNegativeButton(R.string.alert_no,
									(dialog, id) -> LibraryActivity.ignoreDeleteClick(dialog, id)
							);
					final AlertDialog aDialog = builder.create();
					aDialog.show();
				}
				return true;

			case R.id.action_info:
				// details panel
				showPanel(1);
				return true;

			case R.id.action_bookmark:
				List<String> bm_paras = bookViewModel.getBookmarkedParIds().getValue();
				// With no bookmarked paragraph ids the tap is consumed and no panel opens.
				if (bm_paras == null || bm_paras.size() < 1) {
					return true;
				}
				// bookmarks panel
				showPanel(3);
				return true;

			case R.id.action_note:
				// The notes panel opens only for a selected book that has at least one note.
				if (!TextUtils.isEmpty(bookId)) {
					Map<String, Note> noteMap = bookViewModel.getNoteMap().getValue();
					if (noteMap != null && !noteMap.isEmpty()) {
						// notes panel
						showPanel(4);
					}
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private static void ignoreDeleteClick(DialogInterface dialog, int id) {
		// user canceled.
	}

	/**
	 * Navigates to the current category with no book before the deletion is requested.
	 */
	private void deleteBook(DialogInterface dialog, int id) {
		if (!TextUtils.isEmpty(bookId)) {
			int status = bookProcessor.getBookStatus(bookId, false);
			// 512: book is fully processed
			if (status == 512) {
				navigator.navigate(navigator.getCategory(), null, null, true);
				BookProcessingWorks.Companion.getInstance().deleteBook(bookId);
			}
		}
	}

	private static void ignoreCancelClick(DialogInterface dialog, int id) {
		// user choose to continue downloading
	}

	/**
	 * Checks the status again at click time, so a download that changed state while the dialog was
	 * open is left alone.
	 */
	private void cancelDownload(DialogInterface dialog, int id) {
		SoundFilesManager as = bookProcessor.getSoundDownloads();
		// 4: sound files are being downloaded
		if (as.getSoundStatus(bookId) == 4) {
			as.removeDownload(bookId, null);
		}
	}

	/**
	 * Stores the menu so the LiveData observers can change icons later, and reads the detail panel
	 * again from the FragmentManager. The toc, info and delete items follow the panel's
	 * currentBookId, while the bookmark and note items follow the activity's bookId.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		optionsMenu = menu;
		FragmentManager fm = getSupportFragmentManager();
		bookInfoFragment = (BookInfoFragment) fm.findFragmentById(R.id.book_info_fragment);
		if (bookInfoFragment != null && !TextUtils.isEmpty(bookInfoFragment.currentBookId)) {
			menu.findItem(R.id.action_toc).setVisible(true);
			menu.findItem(R.id.action_info).setVisible(true);
			List<String> bm_paras = TextUtils.isEmpty(bookId) ? null : bookViewModel.getBookmarkedParIds().getValue();
			updateBookmarkIcon(bm_paras);
			Map<String, Note> noteMap = TextUtils.isEmpty(bookId) ? null : bookViewModel.getNoteMap().getValue();
			updateNoteIcon(noteMap);
			// Delete is offered only for a book that is already processed.
			menu.findItem(R.id.action_delete).setVisible(bookProcessor.isBookProcessed(bookInfoFragment.currentBookId));
		} else {
			menu.findItem(R.id.action_toc).setVisible(false);
			menu.findItem(R.id.action_info).setVisible(false);
			menu.findItem(R.id.action_delete).setVisible(false);
			menu.findItem(R.id.action_bookmark).setVisible(false);
			menu.findItem(R.id.action_note).setVisible(false);
		}

		menu.findItem(R.id.app_bar_search).setVisible(true);

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bookProcessor = BookManager.getInstance(this);
		navigator = NavigationManager.getInstance(this);

		// the outer frame of the wide (two pane) layout is tagged "wider_screen".
		View outerBookListFrame = findViewById(R.id.book_list_outer_frame);
		// When the frame is missing or untagged, wideScreen keeps the false value set in the
		// constructor.
		if (outerBookListFrame != null) {
			String tag = (String) outerBookListFrame.getTag();
			if (tag != null) {
				wideScreen = tag.contentEquals("wider_screen");
			}
		}

		// Cleared first, so the book comes either from the intent or from the saved state.
		bookId = null;
		// This local shadows the field and is copied into it in the restore branch.
		BookListFragment bookListFragment;

		FragmentManager fm = getSupportFragmentManager();

		// On a fresh start the intent decides the state. On recreation the fragments already
		// exist, so they are looked up again and the list is reloaded with the saved mode and
		// query; the keys match onSaveInstanceState.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		} else {
			mode = savedInstanceState.getInt("ARG_SHOP_MODE", 0);
			bookId = savedInstanceState.getString("ARG_BOOK_ID");
			searchQuery = savedInstanceState.getString("ARG_SEARCH_TEXT");
			// The query is saved only while searching, so a restored non-empty query means a
			// search was active.
			searching = !TextUtils.isEmpty(searchQuery);

			bookListFragment = (BookListFragment) fm.findFragmentById(R.id.book_list_fragment);
			this.bookListFragment = bookListFragment;
			bookInfoFragment = (BookInfoFragment) fm.findFragmentById(R.id.book_info_fragment);
			langListFragment = (LanguageListFragment) fm.findFragmentById(R.id.lang_list_fragment);
			shopFragment = (PokupatorFragment) fm.findFragmentById(R.id.pokupator_frame);

			ListState ls = new ListState(mode, searching ? searchQuery : null);
			bookListFragment.setLibraryStateAndReload(ls);
			updateTitle();
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		// ViewModelProvider(this) scopes both view models to this activity, so they outlive
		// configuration changes.
		bookViewModel = new ViewModelProvider(this).get(NotesViewModel.class);
		if (!TextUtils.isEmpty(bookId)) {
			bookViewModel.setBookId(bookId);
		}
		// These observers fire on every change; before the menu exists the updaters return without
		// effect.
		bookViewModel.getNoteMap().observe(this, this::updateNoteIcon);
		bookViewModel.getBookmarkedParIds().observe(this, this::updateBookmarkIcon);

		purchaseViewModel = new ViewModelProvider(this).get(BookSettingsViewModel.class);
		purchaseViewModel.getSyncEnabled().observe(this, this::onShopVisibilityChanged);
		// Any non-zero mode maps to "shop", so search mode 2 also reports "shop".
		String level1 = mode != 0 ? "shop" : "library";
		navigator.navigateBook(level1, bookId, false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);

		if (handleIntent(intent)) {
			if (!TextUtils.isEmpty(bookId)) {
				bookViewModel.setBookId(bookId);
			}
			String level1 = mode != 0 ? "shop" : "library";
			navigator.navigateBook(level1, bookId, false);
		}
	}

	void onShopVisibilityChanged(boolean enabled) {
		if (enabled) {
			showShop(true);
		} else {
			hideShop(true);
		}
	}

	/**
	 * Priority is search, then shop mode 1, then the selected book, then the plain library title.
	 * For example, searching "wolf" gives the search label followed by ": wolf", and a book id
	 * with no book info gives ":".
	 */
	void updateTitle() {
		String main_title = ":";

		if (searching) {
			main_title =
					String.format("%s: %s", getString(R.string.search_entry), searchQuery);
		} else {
			// in shop mode, show the shop title.
			if (mode == 1) {
				main_title = getString(R.string.book_shop_entry);
			} else if (!TextUtils.isEmpty(bookId)) {
				Book bookInfo = BookManager.getInstance(this).getBookInfo(bookId);
				main_title =
						bookInfo != null ?
								String.format("%s: %s", getString(R.string.my_books_entry), bookInfo.title) : ":";
			} else {
				main_title = getString(R.string.my_books_entry);
			}
		}
		setTitle(main_title);
	}

	@Override
	public void onFragmentReady(Fragment fragment) {
		if (fragment instanceof BookInfoFragment) {
			bookInfoFragment = (BookInfoFragment) fragment;
			String id = bookInfoFragment.currentBookId;
			bookId = id;
			// Rebuilds the menu so onPrepareOptionsMenu shows or hides the book actions for the
			// new id.
			invalidateOptionsMenu();
			if (TextUtils.isEmpty(id)) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(bookInfoFragment)
						.commitAllowingStateLoss();
				getDrawerToggle().setDrawerIndicatorEnabled(true);
			} else {
				bookViewModel.setBookId(id);
				getDrawerToggle().setDrawerIndicatorEnabled(wideScreen);
			}
			getDrawerToggle().syncState();
			navigator.openCategory(bookId, false);
		} else if (fragment instanceof BookListFragment) {
			this.bookListFragment = (BookListFragment) fragment;
			ListState ls = this.bookListFragment.getLibraryState();
			mode = ls.mode;
			searchQuery = ls.query;
			searching = searchQuery != null;
		}
		updateTitle();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ARG_SHOP_MODE", mode);
		outState.putString("ARG_BOOK_ID", bookId);
		if (searching) {
			outState.putString("ARG_SEARCH_TEXT", searchQuery);
		}
	}

	/**
	 * Hidden when there is no book or the book is not processed; otherwise it shows the full icon
	 * when at least one paragraph is bookmarked, and a null list counts as empty.
	 */
	void updateBookmarkIcon(List<String> paraIds) {
		if (optionsMenu == null) {
			return;
		}
		MenuItem bookmarkMenuItem = optionsMenu.findItem(R.id.action_bookmark);
		if (bookmarkMenuItem == null) {
			return;
		}
		if (TextUtils.isEmpty(bookId) || !bookProcessor.isBookProcessed(bookId)) {
			bookmarkMenuItem.setVisible(false);
			return;
		}
		bookmarkMenuItem.setVisible(true);
		boolean isEmpty = paraIds == null || paraIds.isEmpty();
		int id = !isEmpty ? R.drawable.icon_bookmark_full : R.drawable.icon_bookmark_empty;
		bookmarkMenuItem.setIcon(id);
	}

	/**
	 * Same rules as the bookmark icon, applied to the note map.
	 */
	void updateNoteIcon(Map<String, Note> noteMap) {
		if (optionsMenu == null) {
			return;
		}
		MenuItem noteMenuItem = optionsMenu.findItem(R.id.action_note);
		if (noteMenuItem == null) {
			return;
		}
		if (TextUtils.isEmpty(bookId) || !bookProcessor.isBookProcessed(bookId)) {
			noteMenuItem.setVisible(false);
			return;
		}
		noteMenuItem.setVisible(true);
		boolean isEmpty = noteMap == null || noteMap.isEmpty();
		int id = !isEmpty ? R.drawable.icon_note_full : R.drawable.icon_note_empty;
		noteMenuItem.setIcon(id);
	}

	/**
	 * A new panel replaces the current one only when there is no panel or its type differs; the
	 * book id comes from the existing panel or from the navigator, and if both are null nothing
	 * changes. For type 5 the current query is written into the panel's arguments, whether the
	 * panel is new or existing.
	 */
	void showPanel(int fragmentType) {
		FragmentManager fm = getSupportFragmentManager();
		bookInfoFragment = (BookInfoFragment) fm.findFragmentById(R.id.book_info_fragment);

		if (bookInfoFragment == null || bookInfoFragment.fragmentType != fragmentType) {
			String id = bookInfoFragment != null ? bookInfoFragment.currentBookId : navigator.getBookId();
			if (id != null) {
				FragmentTransaction ft = fm.beginTransaction();

				bookInfoFragment = BookInfoFragment.newInstance(id, fragmentType);
				if (bookInfoFragment != null) {
					ft.replace(R.id.book_info_fragment, bookInfoFragment);
					// commitAllowingStateLoss lets this run after onSaveInstanceState; the change
					// can be lost if the activity is later restored.
					ft.commitAllowingStateLoss();
				}
			}
		}
		// 5: search results panel
		if (bookInfoFragment != null && fragmentType == 5) {
			Bundle args = bookInfoFragment.getArguments();
			if (args != null) {
				args.putString("ARG_SEARCH_QUERY", searchQuery);
				bookInfoFragment.setArguments(args);
			}
		}
	}

	@Override
	public void onTaskComplete(Object object, int status, float totalStorage) {
		if (bookListFragment != null) {
			bookListFragment.reloadBooks();
		}
		if (bookInfoFragment != null) {
			updateTitle();
			bookInfoFragment.onDataUpdated(this);
		}
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		mode = tab.getPosition();
		ListState ls = new ListState(mode, searching ? searchQuery : null);
		bookListFragment.applyLibraryState(ls, true);
		if (searching) {
			searching = false;
			searchQuery = null;
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		if (searching) {
			searching = false;
			searchQuery = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		String level1 = mode != 0 ? "shop" : "library";
		// Reports the current section and book again on every resume, with true as the last
		// argument where onCreate and onNewIntent pass false.
		navigator.navigateBook(level1, bookId, true);
	}

	/**
	 * Resets mode and search before reading the intent. A search takes the navigator's book and
	 * mode 2, VIEWBOOK takes the book from the extra with mode 1 and scrolls to it, and a null
	 * intent follows the navigator's category. Returns false only after a paragraph intent with a
	 * paragraph id has opened the book.
	 */
	boolean handleIntent(Intent intent) {
		FragmentManager fm = getSupportFragmentManager();
		boolean goingToCard = false;
		boolean scrollToBook = false;
		mode = 0;
		searching = false;
		searchQuery = null;
		if (intent != null) {
			bookId = intent.getStringExtra("ARG_BOOK_ID");
			String action = intent.getAction();
			if (Intent.ACTION_SEARCH.equals(action)) {
				searchQuery = intent.getStringExtra(SearchManager.QUERY);
				if (!TextUtils.isEmpty(searchQuery)) {
					searching = true;
					mode = 2;
					bookId = navigator.getBookId();
				} else {
					searchQuery = null;
				}
			} else if ("info.ifrank.ifrankapp.intent.VIEWBOOK".equals(action)) {
				mode = 1;
				bookId = intent.getStringExtra("intent_extra_data_key");
				scrollToBook = true;
			} else if ("info.ifrank.ifrankapp.intent.VIEWPARAGRAPH".equals(action)) {
				String paraId = intent.getStringExtra("intent_extra_data_key");
				bookId = navigator.getBookId();
				if (paraId != null) {
					AppHelper helper = AppHelper.getInstance();
					helper.openBook(this, bookId, paraId);
					// indicate that this should just return, not updating the list fragment.
					return false;
				}
			}
		} else {
			bookId = navigator.getBookId();
			// Category "library" gives mode 0; any other category gives 1.
			mode = TextUtils.equals(navigator.getCategory(), "library") ? 0 : 1;
		}
		BookListFragment list;
		FragmentTransaction ft = fm.beginTransaction();
		// Results open in a search card (type 5) only for a fully processed book; otherwise the
		// details panel gets "" when there is no book, which onFragmentReady then removes.
		if (searching && !TextUtils.isEmpty(bookId) && bookProcessor.getBookStatus(bookId, false) == 512) {
			bookInfoFragment = BookInfoFragment.newInstance(bookId, 5);
			goingToCard = true;
			if (bookInfoFragment != null) {
				Bundle args = bookInfoFragment.getArguments();
				if (args != null) {
					args.putString("ARG_SEARCH_QUERY", searchQuery);
					bookInfoFragment.setArguments(args);
				}
			}
		} else {
			bookInfoFragment = BookInfoFragment.newInstance(TextUtils.isEmpty(bookId) ? "" : bookId, 1);
		}

		// An existing list is reloaded with the query whenever searching. A new list gets the
		// query only when the results are not going to a card; for example, searching "x" on a
		// processed book gives the card "x" and a new list null.
		list = (BookListFragment) fm.findFragmentById(R.id.book_list_fragment);
		bookListFragment = list;
		if (list == null) {
			list = BookListFragment.newInstance(new ListState(mode, searching && !goingToCard ? searchQuery : null));
			bookListFragment = list;
			ft.replace(R.id.book_list_fragment, list);
		} else {
			list.setLibraryStateAndReload(new ListState(mode, searching ? searchQuery : null));
		}
		ft.replace(R.id.book_info_fragment, bookInfoFragment);
		ft.commit();

		if (scrollToBook) {
			list.scrollToBook(bookId);
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		bookProcessor.startWatching();
	}

	@Override
	protected void onStop() {
		super.onStop();
		bookProcessor.stopWatching();
		// The HTTP cache is flushed each time the activity stops.
		IoUtils.flushHttpCache();
	}

	@Override
	public void onPathChanged(String group, String item) {
		super.onPathChanged(group, item);
		if (!navigator.getCategory().contentEquals("library") &&
			!navigator.getCategory().contentEquals("shop")) {
			return;
		}
		String bid = navigator.getBookId();
		bookInfoFragment = (BookInfoFragment) getSupportFragmentManager().findFragmentById(R.id.book_info_fragment);
		if (bookInfoFragment != null) {
			if (bookInfoFragment.currentBookId == null) {
				if (TextUtils.isEmpty(bid)) {
					return;
				}
			} else {
				if (!TextUtils.isEmpty(bid) && bid.contentEquals(bookInfoFragment.currentBookId)) {
					return;
				}
			}
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// An empty id gives an empty panel, which onFragmentReady removes.
		bookInfoFragment = BookInfoFragment.newInstance(TextUtils.isEmpty(bid) ? "" : bid, 1);
		if (bookInfoFragment != null) {
			ft.replace(R.id.book_info_fragment, bookInfoFragment);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			if (shopFragment != null && shopFragment.isPaymentFullscreen()) {
				shopFragment.hidePaymentView();
			} else if (shopFragment != null && ! shopFragment.isHidden()) {
				purchaseViewModel.setSyncEnabled(false, this);
			} else if (langListFragment != null && ! langListFragment.isHidden()) {
				hideLanguageList(false);
			} else {
				FragmentManager fm = getSupportFragmentManager();
				bookInfoFragment = (BookInfoFragment) fm.findFragmentById(R.id.book_info_fragment);
				bookListFragment = (BookListFragment) fm.findFragmentById(R.id.book_list_fragment);
				// A search is active when the panel is a type 5 card or the list still holds a
				// query.
				boolean search_mode = (bookInfoFragment != null && bookInfoFragment.fragmentType == 5);
				if (!search_mode && bookListFragment != null && bookListFragment.getLibraryState().query != null) {
					search_mode = true;
				}
				if (search_mode) {
					searching = false;
					searchQuery = null;
					if (bookListFragment != null) {
						// The list reloads in the same mode without a query, and then the details
						// panel replaces the search card.
						bookListFragment.setLibraryStateAndReload(new ListState(mode, null));
					}
					showPanel(1);
				} else if (bookInfoFragment != null && !TextUtils.isEmpty(bookInfoFragment.currentBookId)) {
					navigator.openCategory(null, true);
				} else {
					super.onBackPressed();
				}
			}
		}
	}

	/**
	 * A list mode paired with an optional search query; a null query means no search, and the
	 * fields are public and mutable.
	 */
	public static class ListState {
		public int mode;
		public String query;

		public ListState(int mode, String query) {
			this.mode = mode;
			this.query = query;
		}
	}
}
