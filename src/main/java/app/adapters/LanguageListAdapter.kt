/*
 * Shows each LanguageEntry as a row with its flag and a label built from its name and count, in
 * the entries' natural order. The adapter sorts once at construction and never changes its list
 * afterwards. Each view holder remembers the language id it was last bound to. A click writes that
 * id to UserSettings, then asks the hosting LibraryActivity to close the list.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.book.LanguageEntry
import app.io.LanguageFlags
import pritebex.UserSettings
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.ui.activities.LibraryActivity

/**
 * Languages of the filter panel, the one with the most books first. Picking a row stores its
 * language as the list filter and closes the panel, which reloads the book list.
 */
class LanguageListAdapter(items: List<LanguageEntry>) : RecyclerView.Adapter<LanguageListAdapter.LanguageViewHolder>() {
    /**
     * sorted() builds a new list ordered by LanguageEntry's compareTo, so later changes to the
     * caller's list are not seen here.
     */
    private val items = items.sorted()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.language_list_cell, parent, false)
        return LanguageViewHolder(v)
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class LanguageViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private val flagView: ImageView = v.findViewById(R.id.lang_flag)
        private val nameView: TextView = v.findViewById(R.id.lang_name)
        private var langId: String? = null

        init {
            v.setOnClickListener(this)
        }

        fun bind(entry: LanguageEntry) {
            langId = entry.langId
            nameView.text = itemView.context.getString(R.string.language_count, entry.langName, entry.priority)
            // A language with no entry in LanguageFlags gets resource 0, which leaves the row with
            // no flag image.
            flagView.setImageResource(LanguageFlags.languageFlags[entry.langId] ?: 0)
        }

        override fun onClick(v: View) {
            UserSettings.getSettings().saveFilterLangTo(v.context, langId)
            (v.context as? LibraryActivity)?.hideLanguageList(true)
        }
    }
}
