/*
 * Shows Note objects as single-text cells, or one "no notes found" cell when the list is empty,
 * and implements ListItemActions for actions on a cell from outside. openItem saves, through the
 * activity's NotesViewModel, a note that Note.FACTORY builds from just the note's paragraph id,
 * then asks for that row to be rebound. Clicking a note opens its book at the note's paragraph
 * and, one second later, asks AppHelper to update the reader page for that paragraph.
 */
package app.adapters

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.book.Note
import app.navigation.AppHelper
import app.viewmodel.NotesViewModel
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.ui.activities.BaseActivity

class NoteAdapter(private val items: List<Note>, private val bookId: String?) : RecyclerView.Adapter<NoteAdapter.NoteViewHolder>(), ListItemActions {
    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        if (items.isNotEmpty()) {
            holder.bind(items[position], bookId)
        } else {
            holder.bindEmpty()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.note_cell, parent, false)
        return NoteViewHolder(v)
    }

    override fun openItem(vh: RecyclerView.ViewHolder?) {
        // The placeholder row must not be acted on; its holder's noteId is null, which the next
        // checks also catch.
        if (items.isEmpty()) return
        if (vh != null) {
            val noteId = (vh as NoteViewHolder).getNoteId()
            if (noteId != null) {
                (vh.itemView.context as BaseActivity).run {
                    val model = ViewModelProvider(this).get(NotesViewModel::class.java)
                    // The saved note carries only the paragraph id; what that note holds is
                    // decided by Note.FACTORY.
                    model.saveNote(Note.FACTORY.create(noteId))
                }
                // Only the row is rebound; this adapter's list is not changed here.
                notifyItemChanged(vh.adapterPosition)
            }
        }
    }

    override fun itemViewOf(vh: RecyclerView.ViewHolder): View {
        return if (vh is NoteViewHolder) vh.getForeground() else vh.itemView
    }

    override fun hasContent(): Boolean {
        return items.isNotEmpty()
    }

    override fun getItemCount(): Int = if (items.isNotEmpty()) items.size else 1

    class NoteViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnFocusChangeListener {
        private val textView: TextView = v.findViewById(R.id.note_text)
        private val foregroundLayout: LinearLayout = v.findViewById(R.id.cell_foreground)

        /**
         * Holds the note's paragraph id, which is the id used to open the book and update the
         * reader page.
         */
        private var noteId: String? = null
        private var bookId: String? = null

        init {
            textView.setTypeface(AppHelper.getInstance().defaultTypeface, Typeface.NORMAL)
            v.setOnClickListener(this)
            v.setOnFocusChangeListener(this)
        }

        fun bindEmpty() {
            bookId = null
            noteId = null
            textView.text = itemView.context.getString(R.string.no_notes_found)
            textView.gravity = Gravity.CENTER_HORIZONTAL
        }

        fun getForeground(): LinearLayout = foregroundLayout

        fun getNoteId(): String? = noteId

        fun bind(note: Note, bookId: String?) {
            this.bookId = bookId
            noteId = note.parId
            textView.text = note.text
            textView.gravity = Gravity.START
        }


        private fun clearHighlight(parId: String) {
            // Asks AppHelper to update the reader page for the given paragraph id.
            AppHelper.getInstance().updateReaderPage(parId)
        }

        override fun onClick(v: View) {
            noteId?.let {
                AppHelper.getInstance().openBook(v.context as Activity, bookId, it)
                // The update is posted on the main thread 1000 ms after openBook, and until then
                // the runnable keeps this holder reachable.
                val handler = Handler(Looper.getMainLooper())
                //noinspection Convert2Lambda
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        clearHighlight(it)
                    }

                }, 1000L)
            }
        }

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            val drawable = v.background
            // Same focus feedback as the other cells: background alpha 200 while focused, 255
            // otherwise.
            drawable.alpha = if (hasFocus) 200 else 255
        }

    }
}
