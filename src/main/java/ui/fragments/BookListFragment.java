/*
 * Shows the book library as a filtered RecyclerView with pull-to-refresh, mode tabs and a language
 * filter button. Book lists arrive from the activity-scoped LanguageViewModel LiveData into
 * updateBooks, which stores them and calls reloadBooks. reloadBooks filters through BookManager by
 * listMode, the language stored in UserSettings and the query in libraryState, then puts in a new
 * adapter. libraryState comes from FACTORY/newInstance, from the arguments in onCreate, or from
 * applyLibraryState, and listMode is always derived from its mode. The static isFirstLoad is
 * shared by every instance and decides how purchase data is refreshed.
 */
package ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.adapters.BookListAdapter;
import app.book.Book;
import app.io.LanguageFlags;
import app.viewmodel.LanguageViewModel;
import pritebex.UserSettings;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.processing.BillingManager;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.LibraryActivity;

public final class BookListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView bookListView;
    private SwipeRefreshLayout swipeLayout;
    private TabLayout tabLayout;
    private ImageButton filterButton;

    private BookManager bookManager;
    private static String TAG = "BookListFragment: ";
    private LibraryActivity.ListState libraryState;
    /**
     * Derived from libraryState.mode: 2 when the mode is non-zero, otherwise 7808. It is passed
     * unchanged to BookManager.filterBooks.
     */
    private int listMode;
    private BillingManager settings;
    private List<Book> books;
    /**
     * Static, so one flag serves all instances. The first reload with books clears it, and
     * resetFirstLoad sets it again.
     */
    private static boolean isFirstLoad = true;

    /**
     * Runs from the LiveData observer. The list is always stored, but only a list of two or more
     * books stops the refresh spinner and reloads. With zero or one book the spinner keeps turning
     * and the current adapter stays.
     */
    private final void updateBooks(List<Book> books) {
        this.books = books;
        if(books.size() > 1) {
            getSwipeLayout().setRefreshing(false);
            reloadBooks();
        }
    }

    /**
     * Returns early without a context or while getView() is null. Once both are present the filter icon
     * is updated, even if no books have arrived yet.
     */
    public final void reloadBooks() {
        if(getContext() == null || getView() == null) {
            return;
        }
        updateFilterIcon();
        List<Book> currentBooks = books;
        if(currentBooks == null) {
            return;
        }
        // Uses the same "more than one book" threshold as updateBooks and onAttach.
        if(currentBooks.size() > 1) {
            // The first list shown forces updatePurchaseData(true). Later reloads call
            // updatePurchaseData(false) only while BillingManager reports no products.
            if(isFirstLoad) {
                isFirstLoad = false;
                settings.updatePurchaseData(true);
            } else if(!settings.hasProducts()) {
                settings.updatePurchaseData(false);
            }
            String langId = UserSettings.getSettings().getFilterLangTo();
            // Filters by the stored list mode, the language from UserSettings and the query in
            // libraryState. libraryState must be set before books arrive. "_X" (all languages)
            // filters nothing, and the query is lowercased as filterBooks expects.
            List<Book> bookList = bookManager.filterBooks(listMode, TextUtils.equals(langId, "_X") ? null : langId,
                    libraryState.query != null ? libraryState.query.toLowerCase() : null);
            // A null result keeps whatever adapter is already showing.
            if (bookList != null) {
                // Each reload builds a fresh adapter instead of changing the old adapter's data.
                // Passing false to swapAdapter keeps the existing item views rather than removing
                // and recycling them first.
                bookListView.swapAdapter(new BookListAdapter(bookList), false);
            }
        }
    }

    /**
     * Does nothing when bookId is null, there is no view or adapter yet, or the adapter's index
     * for the book falls outside 0 to itemCount-1. An unknown book therefore leaves the scroll
     * position alone.
     */
    public final void scrollToBook(String bookId) {
        if(bookId != null && getView() != null) {
            BookListAdapter adapter = (BookListAdapter) bookListView.getAdapter();
            if(adapter != null) {
                Book book = bookManager.getBookInfo(bookId);
                int position = adapter.indexOfBook(book);
                if(position >= 0 && position < adapter.getItemCount()) {
                    bookListView.scrollToPosition(position);
                }
            }
        }
    }

    /**
     * Passes false for skipTabSelection, so the tab matching the new mode is selected before the
     * reload.
     */
    public final void setLibraryStateAndReload(LibraryActivity.ListState libraryState) {
        applyLibraryState(libraryState, false);
    }
    public final void applyLibraryState(LibraryActivity.ListState libraryState, boolean skipTabSelection) {
        this.libraryState = libraryState;
        // For example, mode 0 gives 7808, and mode 1 or 2 gives 2. onCreate uses the same mapping,
        // so both places must change together.
        listMode = libraryState.mode != 0 ? 2 : 7808;

        // The state is stored even before getView() is available. Tabs and list update only after that.
        if (getView() == null) {
            return;
        }
        if (!skipTabSelection) {
            selectTab();
        }
        reloadBooks();
    }

    /**
     * Because the flag is static, this affects every instance. The next reload with books then
     * calls updatePurchaseData(true).
     */
    public final void resetFirstLoad() {
        isFirstLoad = true;
    }

    /**
     * For a real language, looks up the drawable named "flag_" plus the country code from
     * LanguageFlags in the app package. It shows that drawable at 44 by 33 pixels. For null or
     * "_X" it shows the plain filter icon. A null drawable leaves the current icon unchanged.
     */
    private final void updateFilterIcon(){
       Context context = getContext();
       String filterLang = UserSettings.getSettings().getFilterLangTo();
       if(context != null && filterLang != null && !TextUtils.equals(filterLang, "_X")) {
           String flagName = "flag_" + LanguageFlags.countryCodeFor(filterLang);
           Drawable dr = ContextCompat.getDrawable(context, getResources().getIdentifier(flagName, "drawable", context.getPackageName()));
           if(dr != null) {
               dr.setBounds(0, 0, 44, 33); //Устанавливаем размеры иконке
               filterButton.setImageDrawable(dr); //Используем иконку
           }
       } else {
           filterButton.setImageResource(R.drawable.button_filter); //Используем иконку
       }    }

    /**
     * Maps the mode to a tab index, with modes 1 and 2 both selecting tab 1 (mode 0 selects tab
     * 0). An index without a tab is ignored. It needs tabLayout and libraryState, so it can only
     * run after onCreateView.
     */
    private final void selectTab() {
        int index = libraryState.mode;
        if(index == 2) index = 1;
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if(tab != null) {
            tab.select();
        }
    }

    /**
     * Gets the shared BookManager. If it holds one book or none, it asks for a non-forced refresh.
     * BillingManager is also obtained here because reloadBooks uses it.
     */
    @Override
    public void onAttach(Context context)  {
        super.onAttach(context);
        bookManager = BookManager.getInstance(context);
        if(bookManager.getBooks().size() <= 1)
            bookManager.refreshBooks(false);
        settings = BillingManager.Companion.getInstance();
    }
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if(args != null) {
            libraryState = new LibraryActivity.ListState(args.getInt(ARG_STATE, 0),
                    args.getString(ARG_QUERY));
            listMode = (libraryState.mode != 0) ? 2 : 7808;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View retView = inflater.inflate(R.layout.fragment_book_list, container, false);
        FragmentActivity activity = requireActivity();
        View bookListView = retView.findViewById(R.id.book_list_view);
        this.bookListView = (RecyclerView)bookListView;

        View swipeRefresh = retView.findViewById(R.id.swipe_refresh);
        swipeLayout = (SwipeRefreshLayout)swipeRefresh;
        getSwipeLayout().setOnRefreshListener(this);
        this.bookListView.setLayoutManager(new LinearLayoutManager(activity));

        View tab_layout = retView.findViewById(R.id.tab_layout);
        this.tabLayout = (TabLayout)tab_layout;
        View filter_button = retView.findViewById(R.id.filter_button);
        this.filterButton = (ImageButton)filter_button;

        selectTab();
        updateFilterIcon();

        // The activity is registered only when it implements TabLayout.OnTabSelectedListener.
        if(activity instanceof TabLayout.OnTabSelectedListener) {
            tabLayout.addOnTabSelectedListener((TabLayout.OnTabSelectedListener)activity);
        }

        // Adapts the untyped LiveData value to updateBooks, casting it to a list of books.
        final class BooksCallback extends Lambda implements Function1 {
            BooksCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object loadedBooks) {
                updateBooks((List<Book>) loadedBooks);
                return Unit.INSTANCE;
            }
        }
        Function1 callback = new BooksCallback();
        LiveData bookData = new ViewModelProvider(activity).get(LanguageViewModel.class).getBooks();
        LifecycleOwner owner = getViewLifecycleOwner();
        // If the LiveData already holds a value, observe delivers it right away, so updateBooks
        // may run before this method returns.
        bookData.observe(owner, o -> invokeCallback(callback, o));

        return retView;
    }

    @Override
    public void onDestroyView() {
        // Detaches this fragment as refresh listener before the view is torn down.
        getSwipeLayout().setOnRefreshListener(null);
        super.onDestroyView();
    }

    public final LibraryActivity.ListState getLibraryState() {
        return libraryState;
    }

    @Override
    public void onRefresh() {
        getSwipeLayout().setRefreshing(true);
        bookManager.refreshBooks(true);
    }

    public final SwipeRefreshLayout getSwipeLayout() {
        return swipeLayout;
    }

    public BookListFragment() {
    }

    /**
     * Puts the mode and query into the arguments and also assigns the state object directly.
     * onCreate later replaces that object with one rebuilt from the arguments.
     */
    public static final class Factory {
        private Factory() {
        }

        public final BookListFragment create(LibraryActivity.ListState libraryState) {
            BookListFragment fragment = new BookListFragment();
            Bundle args = new Bundle();
            args.putInt(BookListFragment.ARG_STATE, libraryState.mode);
            args.putString(BookListFragment.ARG_QUERY, libraryState.query);
            fragment.setArguments(args);
            fragment.libraryState = libraryState;
            return fragment;
        }
    }

    public static final BookListFragment newInstance(LibraryActivity.ListState libraryState) {
        return FACTORY.create(libraryState);
    }

    private static final void invokeCallback(Function1 callback, Object value) {
        callback.invoke(value);
    }

    /**
     * Argument keys that FACTORY writes and onCreate reads. Both sides must use the same keys.
     */
    private static final String ARG_STATE = "BOOK_STATUS_FILTER";
    private static final String ARG_QUERY = "SEARCH_FILTER";

    public static final Factory FACTORY = new Factory();

}
