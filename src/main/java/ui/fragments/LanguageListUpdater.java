/*
 * Receives each language list from LiveData and shows it by putting a new LanguageListAdapter into
 * the held view.
 */
package ui.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.adapters.LanguageListAdapter;
import app.book.LanguageEntry;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class LanguageListUpdater extends Lambda implements Function1 {
    final View view;

    LanguageListUpdater( View retView) {
        super(1);
        this.view = retView;
    }

    @Override
    public Object invoke(Object languages) {
        showLanguages((List<LanguageEntry>) languages);
        return Unit.INSTANCE;
    }

    /**
     * The cast assumes a RecyclerView. LanguageListFragment only creates this updater after
     * checking that.
     */
    public final void showLanguages( List<LanguageEntry> languages) {
        ((RecyclerView) view).swapAdapter(new LanguageListAdapter(languages), false);
    }
}
