/*
 * ItemTouchCallback looks for this on the swiped holder's bindingAdapter; an adapter that does not
 * implement it gets no swipe at all.
 */
package app.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * What the swipe handlers ask of a list adapter: whether it shows real rows, which view of a row
 * slides, and what a swiped row does.
 */
interface ListItemActions {
    fun openItem(vh: RecyclerView.ViewHolder?)

    fun itemViewOf(vh: RecyclerView.ViewHolder): View

    fun hasContent(): Boolean
}
