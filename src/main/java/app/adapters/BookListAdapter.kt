/*
 * Binds a list of Book objects to RecyclerView cells that show title, author, a source-language
 * flag and up to five target-language flags, or one "no books found" cell when the list is empty.
 * Each view holder keeps the book it shows, and a click asks the navigation manager to open that
 * book's category. A weak reference in the holder's companion object records which holder shows
 * the active pointer, so only one cell shows it at a time. The companion fields read the
 * application context on first use, so that context must exist before any holder is built.
 */
package app.adapters

import android.content.res.Resources
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.book.Book
import app.io.LanguageFlags
import app.navigation.AppHelper
import app.navigation.NavigationManager
import java.lang.ref.WeakReference
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp

class BookListAdapter(private val items: List<Book>) : RecyclerView.Adapter<BookListAdapter.BookViewHolder>() {

    /**
     * Returns the position of the first element equal to book, or -1 when the list does not
     * contain it.
     */
    fun indexOfBook(book: Book): Int = if (items.contains(book)) items.indexOf(book) else -1

    /**
     * With an empty list getItemCount reports 1, so position 0 gets the placeholder through
     * bindEmpty instead of indexing the list.
     */
    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        if (items.isNotEmpty()) {
            holder.bind(items[position])
        } else {
            holder.bindEmpty()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.book_list_cell, parent, false)
        return BookViewHolder(v)
    }

    // with no books a single "no books found" cell is shown
    override fun getItemCount(): Int = if (items.isNotEmpty()) items.size else 1

    /**
     * The id is the position itself, so an id belongs to a slot, not to a particular book.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Cell holder; book stays null until bind, and bindEmpty sets it back to null, so clicks on
     * the placeholder do nothing.
     */
    class BookViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnFocusChangeListener {
        private val titleView: TextView = v.findViewById(R.id.book_title)
        private val authorView: TextView = v.findViewById(R.id.book_author)
        private val langFromView: ImageView = v.findViewById(R.id.book_lang_from)
        private val langToView: ImageView = v.findViewById(R.id.book_lang_to)
        private val langTo2View: ImageView = v.findViewById(R.id.book_lang_to_2)
        private val langTo3View: ImageView = v.findViewById(R.id.book_lang_to_3)
        private val langTo4View: ImageView = v.findViewById(R.id.book_lang_to_4)
        private val langTo5View: ImageView = v.findViewById(R.id.book_lang_to_5)
        // Nullable because findViewById returns null when the inflated layout has no such view;
        // every use goes through ?.
        private val activePointerView: ImageView? = v.findViewById(R.id.cell_active_pointer)

        private var book: Book? = null

        init {
            titleView.setTypeface(fonts.defaultTypeface, Typeface.NORMAL)
            authorView.setTypeface(fonts.italicTypeface, Typeface.ITALIC)
            v.setOnClickListener(this)
            v.setOnFocusChangeListener(this)
        }

        override fun onClick(v: View) {
            book?.let {
                // After navigation the pointer is checked again against the navigation manager's
                // current book id.
                navigator.openCategory(it.id, true)
                updateActivePointer()
            }
        }

        // Copies focus into the selected state, so focus and selection change together.
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (hasFocus) {
                v.isSelected = true
            } else {
                v.isSelected = false
            }
        }

        fun bind(book: Book) {
            this.book = book
            titleView.text = book.title
            titleView.gravity = Gravity.START

            titleView.alpha = 1.0f
            // A leading space separates the author from what precedes it in the cell.
            authorView.text = String.format(" %s", book.author)

            val langFrom = book.langFrom
            val langTo = book.langTo
            val langs = arrayOf(langToView, langTo2View, langTo3View, langTo4View, langTo5View)

            if (langFrom != null && langTo != null) {
                // Flag drawables are looked up by name at runtime, built as "flag_" plus the
                // country code that LanguageFlags returns.
                var flagName = "flag_" + LanguageFlags.countryCodeFor(langFrom)
                langFromView.visibility = View.VISIBLE
                langFromView.setImageResource(resources.getIdentifier(flagName, "drawable", packageName))

                // Target languages are one whitespace-separated string: "en de fr" fills the first
                // three flag slots and hides the last two; codes beyond the fifth get no slot.
                val splitLangTo = langTo.split("\\s+".toRegex()).toTypedArray()
                for (i in langs.indices) {
                    val curLang = langs[i]
                    if (i < splitLangTo.size && splitLangTo[i] != null) {
                        curLang.visibility = View.VISIBLE
                        flagName = "flag_" + LanguageFlags.countryCodeFor(splitLangTo[i])
                        curLang.setImageResource(resources.getIdentifier(flagName, "drawable", packageName))
                    } else {
                        // INVISIBLE rather than GONE keeps the slot's space, so flags stay in the
                        // same columns in every cell.
                        curLang.visibility = View.INVISIBLE
                    }
                }
            } else {
                // Without both languages every flag is hidden, clearing flags left by a previous
                // bind.
                langFromView.visibility = View.INVISIBLE
                for (curLang in langs) {
                    curLang.visibility = View.INVISIBLE
                }
            }

            // Recycled holders must check the pointer again, because the view may still show the
            // pointer state of the book it showed before.
            updateActivePointer()
        }

        // Shows the pointer when this holder's book id equals the navigation manager's book id; if
        // so, hides the pointer on the previously recorded holder when it is still alive and is a
        // different holder, then records this one. Otherwise this cell's pointer is hidden.
        private fun updateActivePointer() {
            val book = this.book ?: return
            val activeBookId = NavigationManager.getInstance(null).bookId
            if (activeBookId != null && TextUtils.equals(activeBookId, book.id)) {
                // clear previous
                selectedHolder?.get()?.let {
                    if (it !== this) {
                        it.activePointerView?.visibility = View.INVISIBLE
                    }
                }
                // A weak reference lets a discarded holder be collected even while it is still
                // recorded here.
                selectedHolder = WeakReference(this)
                activePointerView?.visibility = View.VISIBLE
            } else {
                activePointerView?.visibility = View.INVISIBLE
            }
        }

        fun bindEmpty() {
            book = null
            titleView.text = itemView.context.getString(R.string.no_books_found)
            titleView.gravity = Gravity.CENTER_HORIZONTAL
            // The placeholder text is dimmed to 0.7; bind sets alpha back to 1.0 when the holder
            // is reused for a real book.
            titleView.alpha = 0.7f
            authorView.text = ""
            langFromView.visibility = View.INVISIBLE
            val langViews = arrayOf(langToView, langTo2View, langTo3View, langTo4View, langTo5View)
            for (i in langViews.indices) {
                langViews[i].visibility = View.INVISIBLE
            }
            activePointerView?.visibility = View.INVISIBLE
        }

        companion object {
            /**
             * Shared by all BookViewHolder instances of all adapters, not just by one list.
             */
            private var selectedHolder: WeakReference<BookViewHolder>? = null
            /**
             * Evaluated once, when the companion object is first used; later changes of context
             * are not seen.
             */
            private val navigator = NavigationManager.getInstance(ContextSimplifierApp.context)
            private val fonts = AppHelper.getInstance()
            private val resources: Resources = ContextSimplifierApp.context.resources
            private val packageName = ContextSimplifierApp.context.packageName
        }
    }
}
