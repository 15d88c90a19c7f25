/*
 * Every decision goes through the adapter that bound the holder. getMovementFlags asks it whether
 * rows may be swiped, and onSwiped passes the holder to it. The select, clear and draw hooks move
 * only the view it names. Drag flags are always 0, so rows are never reordered.
 */
package app.touch

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ListItemActions

/**
 * Swipe to either side hands the row to its adapter's openItem; only the row's foreground view
 * slides. A list that shows only its placeholder row cannot be swiped.
 */
open class ItemTouchCallback : ItemTouchHelper.Callback() {
    /**
     * bindingAdapter is the adapter that bound the holder, which is the inner one inside a
     * ConcatAdapter. A null holder, or an adapter without ListItemActions, yields null.
     */
    private fun actionsOf(vh: RecyclerView.ViewHolder?): ListItemActions? = vh?.bindingAdapter as? ListItemActions

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val swipe = if (actionsOf(viewHolder)?.hasContent() == true) ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT else 0
        return makeMovementFlags(0, swipe)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        actionsOf(viewHolder)?.openItem(viewHolder)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        val actions = actionsOf(viewHolder)
        if (viewHolder != null && actions != null) getDefaultUIUtil().onSelected(actions.itemViewOf(viewHolder))
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Without ListItemActions the whole row is reset, the same fallback the drawing uses.
        getDefaultUIUtil().clearView(actionsOf(viewHolder)?.itemViewOf(viewHolder) ?: viewHolder.itemView)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val view = actionsOf(viewHolder)?.itemViewOf(viewHolder) ?: viewHolder.itemView
        getDefaultUIUtil().onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive)
    }
}
