/*
 * Reads paragraphs from an SQLite book database by joining ZPARAGRAPH to ZWORDINDEX, either by
 * paragraph id or by a substring match on ZWORD. The two LiveData methods return a holder seeded
 * with a single Paragraph.empty() straight away. They then run their queries on a coroutine in a
 * shared scope and post the collected list when done. searchSuggestions runs synchronously and
 * returns a cursor whose columns carry the SearchManager suggestion names. Each query path first
 * checks that the database is open and falls back to the empty result if it is not.
 */
package app.book

import android.app.SearchManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp

class BookSearcher(private val database: SQLiteDatabase) {

    /**
     * SupervisorJob keeps one failing query coroutine from cancelling its siblings. cancelSearches
     * cancels this whole context, including that SupervisorJob.
     */
    private val scope = CoroutineScope(SupervisorJob() + ContextSimplifierApp.defaultDispatcher)
    /**
     * Holds the job of the latest searchParagraphsLiveData call. Its row loop checks this field
     * for cancellation, and each new search overwrites it.
     */
    private var searchJob: Job? = null

    fun cancelSearches() {
        scope.coroutineContext.cancel()
    }

    /**
     * Observers first see the one-item placeholder, then one posted list with an entry per id in
     * input order. Ids with no matching row come back as Paragraph.empty().
     */
    fun paragraphContentsLiveDataFromParIds(parIds: List<String>): LiveData<List<Paragraph>> {
        val data = MutableLiveData(listOf(Paragraph.empty()))
        if (!database.isOpen)
        {
            Log.w("BookSearcher: ", "Opening book DB failed!")
            return data
        }
        // A list holding only an empty id returns the placeholder without launching a query.
        if ((parIds.size == 1) && (parIds.first() == ""))
        {
            return data
        }
        scope.launch {
            val entries: MutableList<Paragraph> = ArrayList<Paragraph>(
                parIds.size
            )
            for (parId in parIds) {
                entries.add(queryParagraph(parId))
            }
            // postValue rather than setValue because this runs on the scope's dispatcher, not
            // necessarily the main thread.
            data.postValue(entries)
        }
        return data
    }

    /**
     * Columns are aliased to _ID and the SearchManager suggestion columns, and every row carries
     * the same literal intent action, so the cursor can back a search-suggestions provider.
     * Returns null when the database is closed; otherwise the caller owns the cursor and must
     * close it.
     */
    fun searchSuggestions(query: String): Cursor?
    {
        if (!database.isOpen)
        {
            Log.w("BookSearcher: ", "Opening book DB failed!")
            return null
        }
        val whereClause = "ZWORDINDEX.ZWORD like ?"
        val innerQuery =
            String.format("select ZPARAGRAPH.Z_PK as \"%s\", ZWORDINDEX.ZINTITLENAMED as \"%s\", ZWORDINDEX.ZDISPLAYSTRING as \"%s\", ZPARAGRAPH.ZPARID as \"%s\", \"%s\" as \"%s\"  from ZPARAGRAPH inner join ZWORDINDEX on (ZPARAGRAPH.Z_PK = ZWORDINDEX.ZPARAGRAPH) WHERE %s order by ZPARAGRAPH.ZPARID",
                BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, "info.ifrank.ifrankapp.intent.VIEWPARAGRAPH", SearchManager.SUGGEST_COLUMN_INTENT_ACTION, whereClause)
        // The user text is bound through the ? placeholder and wrapped in %, so "the" becomes
        // "%the%" and matches ZWORD anywhere in the word.
        val suggestionsCursor = database.rawQuery(innerQuery, arrayOf("%$query%"))
        // Leaves the cursor on its first row; when there are no rows, the empty cursor is still
        // returned.
        suggestionsCursor.moveToFirst()
        return suggestionsCursor
    }

    /**
     * Only the first joined row is read. When a paragraph has several ZWORDINDEX rows, the title
     * and text come from whichever row the database returns first.
     */
    private fun queryParagraph(parId: String): Paragraph {
        if (!database.isOpen) {
            Log.w("BookSearcher: ", "Opening book DB failed!")
            return Paragraph.empty()
        }

        val c = database.rawQuery(
            "select ZPARAGRAPH.Z_PK as \"_id\", ZWORDINDEX.ZINTITLENAMED, ZWORDINDEX.ZDISPLAYSTRING from ZPARAGRAPH inner join ZWORDINDEX on (ZPARAGRAPH.Z_PK = ZWORDINDEX.ZPARAGRAPH) WHERE ZPARAGRAPH.ZPARID=?",
            arrayOf(parId)
        )

        // Cursor - структура данных таблицы
        if (!c.moveToFirst()) {
            c.close()
            return Paragraph.empty()
        }

        // Получаем индексы столбцов по имени. Метод возвращает
        // значение >=0, если такой столбец существует
        val columnIndexText = c.getColumnIndex("ZDISPLAYSTRING")
        // A missing column gives an empty text instead of a failed read.
        val text = if (columnIndexText == -1) "" else c.getString(columnIndexText)
        var title = ""
        val columnIndexTitle = c.getColumnIndex("ZINTITLENAMED")
        if (columnIndexTitle != -1) title = c.getString(columnIndexTitle)
        c.close()
        return Paragraph(parId, title, text)
    }

    fun searchParagraphsLiveData(query: String): LiveData<List<Paragraph>> {
        val data = MutableLiveData(listOf(Paragraph.empty()))
        if (!database.isOpen) {
            Log.w("BookSearcher: ", "Opening book DB failed!")
            return data
        }
        searchJob = scope.launch {
            val entries: MutableList<Paragraph> = ArrayList<Paragraph>()
            val whereClause = "ZWORDINDEX.ZWORD like ?"
            val innerQuery =
                String.format(
                    "select ZPARAGRAPH.ZPARID, ZWORDINDEX.ZINTITLENAMED, ZWORDINDEX.ZDISPLAYSTRING from ZPARAGRAPH inner join ZWORDINDEX on (ZPARAGRAPH.Z_PK = ZWORDINDEX.ZPARAGRAPH) WHERE %s order by ZPARAGRAPH.ZPARID",
                    whereClause
                )
            val c = database.rawQuery(innerQuery, arrayOf("%$query%"))

            // Cursor - структура данных таблицы
            // Узнаем индекс каждого столбца
            val columnIndexParId = c.getColumnIndex("ZPARID")
            val columnIndexTitle = c.getColumnIndex("ZINTITLENAMED")
            val columnIndexText = c.getColumnIndex("ZDISPLAYSTRING")
            // If any of the three columns is missing, no rows are read and an empty list is
            // posted.
            if (columnIndexParId != -1 && columnIndexTitle != -1 && columnIndexText != -1) {
                // Идем в цикле по строкам таблицы
                while (c.moveToNext()) {
                    // Прекращаем если отменено
                    if (searchJob != null && searchJob!!.isCancelled) break
                    // Получаю значения по номерам столбцов
                    val parId = c.getString(columnIndexParId)
                    val title = c.getString(columnIndexTitle)
                    val text = c.getString(columnIndexText)
                    entries.add(Paragraph(parId, title, text))
                }
            }
            c.close()
            // Posts an empty list when nothing matches, replacing the placeholder entry.
            data.postValue(entries)
        }
        return data
    }

}
