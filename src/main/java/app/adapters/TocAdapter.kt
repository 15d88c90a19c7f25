/*
 * Binds table-of-contents entries to cells that show title, author and adapter credit, and opens
 * the book at an entry's paragraph when it is clicked. There is no placeholder cell: an empty list
 * shows nothing. The holder is an inner class, so each holder keeps a reference to its adapter.
 */
package app.adapters

import android.app.Activity
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.book.TocEntry
import app.navigation.AppHelper
import ru.tortatec.ifranktalesoftheeurope.R

class TocAdapter(private val items: List<TocEntry>, private val bookId: String?) : RecyclerView.Adapter<TocAdapter.TocViewHolder>() {

    override fun onBindViewHolder(holder: TocViewHolder, position: Int) {
        // getItemCount is items.size, so every position passed here is a valid index.
        holder.bind(items[position], bookId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TocViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.book_toc_cell, parent, false)
        return TocViewHolder(v)
    }

    override fun getItemCount(): Int = items.size

    inner class TocViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnFocusChangeListener {
        private val titleView: TextView = v.findViewById(R.id.toc_title)
        private val authorView: TextView = v.findViewById(R.id.toc_author)
        private val additionalView: TextView = v.findViewById(R.id.toc_additional)

        private var anchor: String? = null
        private var bookId: String? = null

        init {
            val fonts = AppHelper.getInstance()
            titleView.setTypeface(fonts.defaultTypeface, Typeface.NORMAL)
            authorView.setTypeface(fonts.italicTypeface, Typeface.ITALIC)
            additionalView.setTypeface(fonts.italicTypeface, Typeface.ITALIC)
            v.setOnClickListener(this)
            v.setOnFocusChangeListener(this)
        }

        fun bind(entry: TocEntry, bookId: String?) {
            val context = titleView.context
            titleView.text = entry.title
            // Both credit lines go through the space_padded string resource, which formats the
            // value it is given.
            authorView.text = context.getString(R.string.space_padded, entry.author)
            additionalView.text = context.getString(R.string.space_padded, entry.adaptedBy)
            anchor = entry.parId
            this.bookId = bookId
        }

        override fun onClick(v: View) {
            val tmpBookId = this.bookId
            // Copying the fields into locals lets the null check smart-cast them, so openBook
            // receives non-null values.
            val tmpAnchor = this.anchor
            if (tmpBookId != null && tmpAnchor != null) {
                AppHelper.getInstance().openBook(v.context as Activity, tmpBookId, tmpAnchor)
            }
        }

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            val drawable = v.background
            // Focus drops the background alpha to 200; the cell layout must give a background.
            drawable.alpha = if (hasFocus) 200 else 255
        }
    }
}
