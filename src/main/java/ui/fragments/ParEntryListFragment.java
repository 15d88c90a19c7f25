/*
 * Shows a book's table of contents in a divided RecyclerView inside a SwipeRefreshLayout. The
 * default TOC is shown first, then the adapter is replaced with entries from
 * BookViewModel.getCategories each time they arrive. The spinner runs from view creation until a
 * TOC with more than one entry appears, and then swiping is turned off.
 */
package ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import app.adapters.TocAdapter;
import app.book.BookDescriptionProvider;
import app.book.TocEntry;
import app.viewmodel.BookViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import ru.tortatec.ifranktalesoftheeurope.R;

public final class ParEntryListFragment extends BookInfoFragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;

    private static final void invokeCallback(Function1 callback, Object value) {
        callback.invoke(value);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View retView = inflater.inflate(R.layout.fragment_par_list, container, false);
        Context context = requireContext();
        View child = retView.findViewById(R.id.par_list_view);
        this.recyclerView = (RecyclerView) child;
        child = retView.findViewById(R.id.par_list_swiperefresh);
        this.swipeLayout = (SwipeRefreshLayout) child;

        this.recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Turned on at once and cleared only by updateToc once a real TOC arrives.
        this.swipeLayout.setRefreshing(true);
        FragmentActivity activity = this.requireActivity();
        BookViewModel viewModel = new ViewModelProvider(activity).get(BookViewModel.class);
        // The book id is set before getCategories is read.
        viewModel.setBookId(this.getCurrentBookId());
        LiveData toc = viewModel.getCategories();

        // The default TOC from BookDescriptionProvider fills the list until the LiveData delivers.
        this.recyclerView.setAdapter(new TocAdapter(BookDescriptionProvider.Companion.getInstance().getDefaultToc(), this.getCurrentBookId()));
        final class TocCallback extends Lambda implements Function1 {
            TocCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object entries) {
                this.updateToc((List<TocEntry>) entries);
                return Unit.INSTANCE;
            }


            /**
             * Always swaps in a new adapter. Only a list of two or more entries stops the spinner
             * and disables the swipe gesture, so a one-entry list leaves the spinner running.
             */
            public final void updateToc(List<TocEntry> toc) {
                RecyclerView listView = getRecyclerView(ParEntryListFragment.this);

                listView.swapAdapter(new TocAdapter(toc, getCurrentBookId()), false);
                if (toc.size() > 1) {
                    SwipeRefreshLayout layout = getSwipeLayout(ParEntryListFragment.this);

                    layout.setRefreshing(false);
                    layout = getSwipeLayout(ParEntryListFragment.this);

                    layout.setEnabled(false);
                }
            }
        }

        LifecycleOwner owner = this.getViewLifecycleOwner();
        Function1 callback = new TocCallback();
        toc.observe(owner, o -> invokeCallback(callback, o));
        return retView;
    }

    @Override
    public void onRefresh() {
        this.swipeLayout.setEnabled(true);
        this.swipeLayout.setRefreshing(true);
    }

    /**
     * Static accessors used by the local callback class to reach the view fields.
     */
    public static final RecyclerView getRecyclerView( ParEntryListFragment fragment) {
        return fragment.recyclerView;
    }

    public static final SwipeRefreshLayout getSwipeLayout(
             ParEntryListFragment fragment) {
        return fragment.swipeLayout;
    }

}
