/*
 * Shows Paragraph objects as bookmark cells, or one message cell when the list is empty, and
 * implements ListItemActions so callers can act on a cell from outside. bookmarksMode picks the
 * empty message and allows removal: openItem clears the bookmark through the activity's
 * NotesViewModel and asks for that row to be rebound. itemViewOf gives callers the cell's
 * foreground layout. Clicking a cell with a paragraph id opens the book at that paragraph through
 * AppHelper.
 */
package app.adapters

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.book.Paragraph
import app.navigation.AppHelper
import app.viewmodel.NotesViewModel
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.ui.activities.BaseActivity

class BookmarkAdapter(private val items: List<Paragraph>, private val bookId: String?, private val bookmarksMode: Boolean) : RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>(), ListItemActions {

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        if (items.isNotEmpty()) {
            holder.bind(items[position], bookId)
        } else {
            holder.bindEmpty(bookmarksMode)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.bookmark_cell, parent, false)
        return BookmarkViewHolder(v)
    }

    /**
     * Removal works only in bookmarks mode and only for holders with a non-empty paragraph id,
     * which leaves out the empty and loading cells.
     */
    override fun openItem(vh: RecyclerView.ViewHolder?) {
        if (!bookmarksMode) return
        // vh must be a BookmarkViewHolder; a null or any other holder makes this cast throw.
        val holder = vh as BookmarkViewHolder
        val paragraphId = holder.getParagraphId()
        if (paragraphId != "") {
            (holder.itemView.context as BaseActivity).run {
                // ViewModelProvider scoped to the activity returns the same NotesViewModel
                // instance to every user within that activity.
                val model = ViewModelProvider(this).get(NotesViewModel::class.java)
                // The paragraph's bookmark is removed through the view model scoped to
                // the hosting BaseActivity.
                model.setBookmarked(paragraphId, false)
            }
            // The adapter's own list is not changed here; this only asks RecyclerView to rebind
            // the row at that position.
            notifyItemChanged(holder.adapterPosition)
        }
    }

    override fun itemViewOf(vh: RecyclerView.ViewHolder): View {
        return if (vh is BookmarkViewHolder) vh.getForeground() else vh.itemView
    }

    override fun hasContent(): Boolean {
        // Outside bookmarks mode this is false even with items, matching openItem, which does
        // nothing then.
        return bookmarksMode && items.isNotEmpty()
    }

    override fun getItemCount(): Int = if (items.isNotEmpty()) items.size else 1

    class BookmarkViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnFocusChangeListener {

        private val textView: TextView = v.findViewById(R.id.bk_text)
        private val titleView: TextView = v.findViewById(R.id.bk_title)
        private val foregroundLayout: LinearLayout = v.findViewById(R.id.cell_foreground)

        /**
         * An empty string means there is no paragraph to open; bindEmpty and the loading case both
         * keep it empty so clicks and removal skip the cell.
         */
        private var paragraphId: String? = ""
        private var bookId: String? = null

        private val fonts = AppHelper.getInstance()

        init {
            titleView.setTypeface(fonts.defaultTypeface, Typeface.NORMAL)
            textView.setTypeface(fonts.defaultTypeface, Typeface.NORMAL)
            v.setOnClickListener(this)
            v.setOnFocusChangeListener(this)
        }

        fun getForeground(): LinearLayout = foregroundLayout

        fun getParagraphId(): String? = paragraphId

        fun bind(parContents: Paragraph, bookId: String?) {
            this.bookId = bookId
            val pId = parContents.parId
            paragraphId = pId
            if (pId != "") {
                textView.text = parContents.displayString
                titleView.text = parContents.title
                titleView.gravity = Gravity.START
            } else {
                // an empty id shows a loading placeholder
                titleView.text = textView.context.getString(R.string.loading_text)
                textView.text = " . . . "
                titleView.gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        override fun onClick(v: View) {
            // bookId may still be null here and is passed to openBook unchanged.
            if (paragraphId != "") fonts.openBook(v.context as Activity, bookId, paragraphId)
        }

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            val drawable = v.background
            // Focus drops the background alpha from 255 to 200; the layout must give the cell a
            // background, otherwise this access fails.
            drawable.alpha = if (hasFocus) 200 else 255
        }

        fun bindEmpty(bookmarksMode: Boolean) {
            bookId = null
            paragraphId = ""
            val messageId = if (bookmarksMode) {
                R.string.no_bookmarks_found
            } else {
                R.string.no_paragraphs_found
            }
            titleView.text = textView.context.getString(messageId)
            titleView.gravity = Gravity.CENTER_HORIZONTAL
            textView.text = ""
        }
    }
}
