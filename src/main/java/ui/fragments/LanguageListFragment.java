/*
 * Shows the language choices in the RecyclerView that is the layout root. It starts with a single
 * "all languages" entry and then replaces the adapter through LanguageListUpdater each time the
 * activity-scoped LanguageViewModel publishes a list.
 */
package ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.adapters.LanguageListAdapter;
import app.book.LanguageEntry;
import app.viewmodel.LanguageViewModel;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import ru.tortatec.ifranktalesoftheeurope.R;

public final class LanguageListFragment extends Fragment {
    public LanguageListFragment() {
    }

    public static final class Factory {
        private Factory() {
        }

        public final LanguageListFragment create() {
            return new LanguageListFragment();
        }
    }
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language_list, container, false);
        // Only a RecyclerView root gets a layout manager, adapter and observer. Any other root is
        // returned as inflated.
        if(view instanceof RecyclerView) {
            final Context context = view.getContext();
            RecyclerView listView = (RecyclerView)view;
            listView.setLayoutManager(new LinearLayoutManager(context));
            String label = context.getString(R.string._X);
            // The placeholder list holds just the "_X" entry, labelled from its string resource.
            // It stays on screen until the LiveData delivers languages.
            List entries = CollectionsKt.listOf(new LanguageEntry("_X", label, 0));
            listView.setAdapter(new LanguageListAdapter(entries));

            FragmentActivity activity = this.requireActivity();
            // The ViewModel is scoped to the activity, so this list shares its languages with
            // other fragments of the same activity.
            LiveData languages = new ViewModelProvider(activity).get(LanguageViewModel.class).getLanguages();
            LifecycleOwner owner = this.getViewLifecycleOwner();
            Function1 callback = new LanguageListUpdater(view);
            // Tied to the view lifecycle, so updates stop once the view is destroyed.
            languages.observe(owner, o -> invokeCallback(callback, o));
        }

        return view;
    }

    public static final LanguageListFragment newInstance() {
        return FACTORY.create();
    }

    private static final void invokeCallback( Function1 callback, Object value) {
        callback.invoke(value);
    }

    public static final LanguageListFragment.Factory FACTORY = new LanguageListFragment.Factory()  ;
}
