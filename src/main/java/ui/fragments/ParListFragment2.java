/*
 * Lists the notes of the current book in a divided RecyclerView with swipe and drag handling from
 * ItemTouchCallback. The first adapter uses NotesViewModel.getNotes. After that, each note map
 * from getNoteMap is turned into a list sorted by paragraph id and shown in a new NoteAdapter.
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

import java.util.List;
import java.util.Map;

import app.adapters.NoteAdapter;
import app.book.Note;
import app.touch.ItemTouchCallback;
import app.viewmodel.NotesViewModel;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import ru.tortatec.ifranktalesoftheeurope.R;

public final class ParListFragment2 extends BookInfoFragment {
    private RecyclerView recyclerView;

    private static final void invokeCallback(Function1 callback, Object value) {
            callback.invoke(value);
        }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retView = inflater.inflate(R.layout.fragment_par_list, container, false);
        FragmentActivity activity = this.requireActivity();
        View child = retView.findViewById(R.id.par_list_view);
        this.recyclerView = (RecyclerView) child;
        child = retView.findViewById(R.id.par_list_swiperefresh);
        ((SwipeRefreshLayout) child).setEnabled(false);
        // Attaching the helper lets ItemTouchCallback handle item swipes and drags on this list.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchCallback());
        helper.attachToRecyclerView(this.recyclerView);
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own size,
        // which saves layout passes.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        this.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        NotesViewModel viewModel = new ViewModelProvider(activity).get(NotesViewModel.class);
        // Shows notes already held by the ViewModel until the note map is delivered.
        this.recyclerView.setAdapter(new NoteAdapter(viewModel.getNotes(), this.getCurrentBookId()));
        final class NotesCallback extends Lambda implements Function1 {
            NotesCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object notesMap) {
                this.updateNotes((Map<String, Note>) notesMap);
                return Unit.INSTANCE;
            }

            public final void updateNotes(Map<String, Note> notesMap) {
                // The map values are copied into a mutable list and sorted by parId with
                // ParComparator. For example, notes with parId 5, null and 2 end up ordered null,
                // 2, 5.
                List<Note> notes = CollectionsKt.toMutableList(notesMap.values());
                if (notes.size() > 1) {
                    CollectionsKt.sortWith(notes, new ParComparator());
                }

                RecyclerView recyclerView = getRecyclerView(ParListFragment2.this);

                // Each update builds a new adapter rather than changing the old one.
                recyclerView.swapAdapter(new NoteAdapter(notes, getCurrentBookId()), false);
            }
        }

        LiveData noteMap = viewModel.getNoteMap();
        Function1 callback = new NotesCallback();
        // Bound to this view's lifecycle, so the observer goes with the view.
        noteMap.observe(getViewLifecycleOwner(), o -> invokeCallback(callback, o));
        return retView;
    }

    public static final RecyclerView getRecyclerView(ParListFragment2 fragment) {
        return fragment.recyclerView;
    }
}
