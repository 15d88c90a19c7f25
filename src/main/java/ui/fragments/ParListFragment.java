/*
 * Builds the paragraph list screen for the current book by inflating the layout, setting up a
 * RecyclerView with a placeholder adapter and then observing view-model LiveData. Each emitted
 * list replaces the adapter with a new BookmarkAdapter built from that list. A fragmentType of 5
 * selects search mode, which reads the query from the ARG_SEARCH_QUERY argument; any other type
 * shows bookmarks from getChapters with swipe handling attached. The handlers read the
 * mRecListView field that onCreateView assigns before observing begins.
 */
package ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.BookmarkAdapter;
import app.book.Paragraph;
import app.callbacks.ItemCallback;
import app.viewmodel.BookViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import ru.tortatec.ifranktalesoftheeurope.R;

/**
 * Displays the list of paragraphs for the current
 * book. In one instance, the list displays paragraphs
 * found in a search; swiping items is then not enabled.
 */
public final class ParListFragment extends BookInfoFragment {
    /**
     * Assigned in onCreateView before any observer is registered, so the handlers can always read
     * it.
     */
    private RecyclerView mRecListView;

    /**
     * Relays each LiveData value to the Kotlin function handler; its Unit result is dropped.
     */
    private static final void observeParList(Function1 handler, Object value) {
        handler.invoke(value);
    }

    private static final void observeSearchResults(Function1 handler, Object value) {
        handler.invoke(value);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View retView = inflater.inflate(R.layout.fragment_par_list, container, false);
        View swipeView = retView.findViewById(R.id.par_list_swiperefresh);
        ((SwipeRefreshLayout) swipeView).setEnabled(false);
        FragmentActivity activity = requireActivity();
        // fragment type 5 shows search results instead of bookmarks
        final boolean mBookmarksMode = this.fragmentType != 5;
        View listView = retView.findViewById(R.id.par_list_view);
        this.mRecListView = (RecyclerView) listView;
        if (mBookmarksMode) {
            // Only bookmark lists get swipe handling, so search results cannot be swiped.
            new ItemTouchHelper(new ItemCallback()).attachToRecyclerView(this.mRecListView);
        }
        this.mRecListView.setHasFixedSize(true);
        this.mRecListView.setItemAnimator(new DefaultItemAnimator());
        this.mRecListView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        this.mRecListView.setLayoutManager(new LinearLayoutManager(activity));
        // Shows a single empty Paragraph until the first LiveData emission replaces this adapter.
        this.mRecListView.setAdapter(new BookmarkAdapter(CollectionsKt.listOf(Paragraph.Companion.empty()), getCurrentBookId(), mBookmarksMode));
        BookViewModel viewModel = new ViewModelProvider(activity).get(BookViewModel.class);
        // Runs before getChapters or searchBooks, so both are called after the view model holds
        // this book id.
        viewModel.setBookId(getCurrentBookId());
        if (mBookmarksMode) {
            LiveData<List<Paragraph>> bookMarks = viewModel.getChapters();
            final class ParListHandler extends Lambda implements Function1 {
                ParListHandler() {
                    super(1);
                }

                @Override
                public Object invoke(Object p1) {
                    update((List) p1);
                    return Unit.INSTANCE;
                }

                public final void update(List<Paragraph> parList) {
                    RecyclerView recyclerView = ParListFragment.this.mRecListView;
                    String currentBookId = ParListFragment.this.getCurrentBookId();
                    // Each emission builds a new adapter instead of updating the current one; true
                    // marks bookmarks mode.
                    recyclerView.swapAdapter(new BookmarkAdapter(parList, currentBookId, true), false);
                }
            }
            final ParListHandler parListHandler = new ParListHandler();
            // Tying the observer to the view lifecycle stops updates once the view is destroyed.
            bookMarks.observe(getViewLifecycleOwner(), o -> ParListFragment.observeParList(parListHandler, o));
        } else {
            Bundle arguments = getArguments();
            String searchQuery = arguments != null ? arguments.getString("ARG_SEARCH_QUERY") : null;
            if (searchQuery == null) {
                // Without a query the list keeps the placeholder adapter and nothing is observed.
                return retView;
            }
            LiveData<List<Paragraph>> searchResults = viewModel.searchBooks(searchQuery);
            if (searchResults == null) {
                // A null result also leaves only the placeholder shown.
                return retView;
            }
            final class SearchResultsHandler extends Lambda implements Function1 {
                SearchResultsHandler() {
                    super(1);
                }

                @Override
                public Object invoke(Object p1) {
                    update((List) p1);
                    return Unit.INSTANCE;
                }

                public final void update(List<Paragraph> parList) {
                    RecyclerView recyclerView = ParListFragment.this.mRecListView;
                    String currentBookId = ParListFragment.this.getCurrentBookId();
                    // The false flag keeps the adapter in search mode, matching the missing swipe
                    // helper.
                    recyclerView.swapAdapter(new BookmarkAdapter(parList, currentBookId, false), false);
                }
            }
            final SearchResultsHandler searchResultsHandler = new SearchResultsHandler();
            searchResults.observe(getViewLifecycleOwner(), o -> ParListFragment.observeSearchResults(searchResultsHandler, o));
        }
        return retView;
    }
}
