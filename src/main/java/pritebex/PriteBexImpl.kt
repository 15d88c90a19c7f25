/*
 * Keeps per-book reader data (bookmarked paragraph ids, notes and two named settings) in a local
 * SQLite database and publishes it through LiveData. Each public method that touches the database
 * saves the current job and launches a new coroutine on the app scope that joins it first. So work
 * runs one at a time in call order, starting with opening the database. The current book id is the
 * key for queries and writes, and several calls return early while it is empty. The tables are
 * unique per book plus paragraph or setting name, so replace calls overwrite an existing row.
 */
package pritebex

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.book.Note
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp

class PriteBexImpl private constructor(private val context: Context) : PriteBex {

    private val scope = ContextSimplifierApp.appScope
    /**
     * Assigned only inside the first job, so any access must run in a job chained after it.
     */
    private lateinit var database: SQLiteDatabase
    // Each new job joins the previous one first, so database work runs in order
    private var job: Job = scope.launch { openDatabase() }

    private val bookmarkedParIds: MutableLiveData<List<String>> = MutableLiveData(mutableListOf())
    private val notesByParId: MutableLiveData<Map<String, Note>> = MutableLiveData(mutableMapOf())
    /**
     * Stays null until a query or save for a book posts a value.
     */
    private val savedPbP: MutableLiveData<Int?> = MutableLiveData(null)
    private lateinit var dbHelper: DbHelper
    /**
     * An empty string means no book is selected.
     */
    private var bookId = ""
    private var lastParId: String? = null

    override val notesLiveData: LiveData<Map<String, Note>> = notesByParId

    override val bookmarkedParIdsLiveData: LiveData<List<String>> = bookmarkedParIds

    override val savedPbPLiveData: LiveData<Int?> = savedPbP

    fun getBookId(): String = bookId
    override fun getLastParId(): String? = lastParId

    /**
     * The reload after the write lets bookmarkedParIdsLiveData show the table as it now stands.
     */
    override fun setBookmarkedState(parId: String, bookmarked: Boolean) {
        val prevJob = job
        job = scope.launch {
            prevJob.join()
            storeBookmark(bookId, parId, bookmarked)
            loadBookmarks()
        }
    }

    override fun toggleBookmarkedState(parId: String) {
        val prevJob = job
        job = scope.launch {
            prevJob.join()
            val bookmarked = queryBookmarked(bookId, parId)
            // This nested call queues another job that joins whatever job is current at that
            // moment, so the flipped value is stored after this coroutine's own loadBookmarks. For
            // example, a stored flag of 1 reads as true, and 0 is queued for writing.
            setBookmarkedState(parId, !bookmarked)
            loadBookmarks()
        }
    }

    /**
     * An empty id clears the cached data at once without touching the database. The same id again
     * does nothing. A new id resets lastParId and reloads everything for that book in the chain.
     */
    fun setBookId(value: String) {
        val curBook = bookId
        bookId = value
        if (value == "") {
            lastParId = null
            bookmarkedParIds.value = mutableListOf()
            notesByParId.value = mutableMapOf()
        } else if (curBook != bookId) {
            lastParId = null
            val prevJob = job
            job = scope.launch {
                prevJob.join()
                lastParId = querySetting(bookId, "LAST_VISITED_PAR_ID")
                loadBookmarks()
                loadNotes()
            }
        }
    }

    override fun setNote(note: Note) {
        val prevJob = job
        job = scope.launch {
            prevJob.join()
            writeNote(bookId, note)
            loadNotes()
        }
    }

    override fun saveLastParId(parId: String) {
        if (bookId == "") return

        // Set in memory before the queued write, so getLastParId returns it even while the write
        // is pending.
        lastParId = parId
        val prevJob = job
        job = scope.launch {
            prevJob.join()
            writeSetting(bookId, "LAST_VISITED_PAR_ID", parId)
        }
    }

    /**
     * Returns whatever value savedPbP holds now. The query result is published later through
     * savedPbPLiveData.
     */
    override fun getSavedPbP(): Int? {
        if (bookId.isEmpty()) return null
        val prevJob = job
        job = scope.launch {
            prevJob.join()
            val str = querySetting(bookId, "PB_SAVED_ID")
            savedPbP.value = str?.toInt()
        }
        return savedPbP.value
    }

    override fun savePbP(pbp: Int?) {
        if (bookId.isEmpty()) return
        val prevJob = job
        job = scope.launch {
            prevJob.join()
            // With 5, "5" is written. With null, the value column is set to SQL NULL. With -1,
            // nothing is written, but -1 is still posted to savedPbP.
            if (pbp == null || pbp != -1) {
                writeSetting(bookId, "PB_SAVED_ID", pbp?.toString())
            }
            savedPbP.value = pbp
        }
    }

    private fun openDatabase() {
        // The first time writableDatabase is used, SQLiteOpenHelper creates the file and calls
        // onCreate, which builds the tables.
        dbHelper = DbHelper(context, "book_user_data.db", null, 1)
        database = dbHelper.writableDatabase
    }

    private fun loadBookmarks() {
        // Returning here leaves the previous list in bookmarkedParIds unchanged.
        if (bookId == "" || !database.isOpen) return
        val ids: MutableList<String> = mutableListOf()
        // Only rows whose flag is 1 are returned, sorted by par_id.
        val cursor = database.query(
                "BookmarksTable",
                arrayOf("par_id"),
                "(book_id = ?) AND (bookmarked = 1)",
                arrayOf(bookId),
                null, null,
                "par_id", null
        )
        cursor?.let {
            while (it.moveToNext()) {
                // Stops at the next row once the current job is cancelled. The ids collected so
                // far are still posted.
                if (job.isCancelled) break
                val parIdIndex = it.getColumnIndex("par_id")
                // If the column is missing, the row is skipped.
                val parId = if (parIdIndex != -1) it.getString(parIdIndex) else null
                parId?.let { id -> ids.add(id) }
            }
            it.close()
        }
        bookmarkedParIds.value = ids
    }

    private fun loadNotes() {
        if (bookId == "" || !database.isOpen) return
        val byParId: MutableMap<String, Note> = mutableMapOf()
        // Rows with empty note text are excluded, so a note saved with "" drops out of the map on
        // the next load.
        val cursor = database.query(
                "NotesTable",
                arrayOf("_id", "par_id", "note", "time"),
                "(book_id = ?) AND (note != '')",
                arrayOf(bookId),
                null, null,
                "par_id"
        )
        cursor?.let {
            while (it.moveToNext()) {
                if (job.isCancelled) break
                val noteIndex = it.getColumnIndex("note")
                val timeIndex = it.getColumnIndex("time")
                val parIdIndex = it.getColumnIndex("par_id")

                if (noteIndex != -1 && timeIndex != -1 && parIdIndex != -1) {
                    val text = it.getString(noteIndex)
                    val timestamp = it.getLong(timeIndex)
                    val parId = it.getString(parIdIndex)

                    val note = Note(parId, text, timestamp)
                    // UNIQUE (book_id, par_id) allows one row per paragraph, so each key is set
                    // once.
                    byParId[parId] = note
                }
            }
            it.close()
        }

        notesByParId.value = byParId
    }

    /**
     * Returns false when the database is closed, when no row exists, or when the flag is anything
     * other than 1.
     */
    private fun queryBookmarked(bookId: String, parId: String): Boolean {
        if (!database.isOpen) return false
        var bookmarked = false
        val cursor = database.query(
                "BookmarksTable",
                arrayOf("bookmarked"),
                "(book_id = ?) AND (par_id = ?)",
                arrayOf(bookId, parId),
                null, null, null)
        cursor?.let {
            if (it.moveToFirst()) {
                val bookmarkedIndex = it.getColumnIndex("bookmarked")
                val bm = if (bookmarkedIndex != -1) it.getInt(bookmarkedIndex) else 0
                bookmarked = bm == 1
            }
            it.close()
        }
        return bookmarked
    }

    /**
     * Returns null when the database is closed, when no row matches, or when the stored value is
     * NULL.
     */
    private fun querySetting(bookId: String, name: String): String? {
        if (!database.isOpen) return null
        var value: String? = null
        val cursor = database.query(
                "SettingsTable",
                arrayOf("value"),
                "(book_id = ?) AND (name = ?)",
                arrayOf(bookId, name),
                null, null, null)
        cursor?.let {
            if (it.moveToFirst()) {
                val valueIndex = it.getColumnIndex("value")
                value = if (valueIndex != -1) it.getString(valueIndex) else null
            }
            it.close()
        }
        return value
    }

    private fun storeBookmark(bookId: String, parId: String, value: Boolean) {
        if (database.isOpen) {
            val values = ContentValues().apply {
                put("book_id", bookId)
                put("par_id", parId)
                val intValue = if (value) 1 else 0
                put("bookmarked", intValue)
            }
            // This is an INSERT OR REPLACE on the (book_id, par_id) constraint. For example, an
            // existing row (b1, p7, 1) is deleted and (b1, p7, 0) is inserted with a new _id.
            database.replace("BookmarksTable", null, values)
        }
    }

    private fun writeNote(bookId: String, note: Note) {
        if (database.isOpen) {
            val values = ContentValues().apply {
                put("book_id", bookId)
                put("par_id", note.parId)
                put("note", note.text)
                put("time", note.timestamp)
            }
            try {
                // Unlike replace, this variant throws SQLException on failure. The catch below
                // swallows it, so loadNotes then simply reloads whatever is stored.
                database.replaceOrThrow("NotesTable", null, values)
            } catch (err: SQLException) {
                // a failed write is ignored
            }
        }
    }

    private fun writeSetting(bookId: String, name: String, value: String?) {
        if (database.isOpen) {
            val values = ContentValues().apply {
                put("book_id", bookId)
                put("name", name)
                // A null value is stored as SQL NULL, which querySetting returns as null.
                put("value", value)
            }
            database.replace("SettingsTable", null, values)
        }
    }


    /**
     * Opens book_user_data.db and creates the three tables that the queries above read and write.
     */
    private class DbHelper(
            context: Context,
            DB_NAME: String,
            factory: SQLiteDatabase.CursorFactory?,
            DB_VERSION: Int
    ) : SQLiteOpenHelper(context, DB_NAME, factory, DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            // Using "if not exists" makes each statement do nothing when the table is already
            // present.
            db.execSQL("create table if not exists BookmarksTable( _id integer primary key,  book_id char(64) not null, par_id char(32) not null, bookmarked integer default 0 not null, UNIQUE (book_id, par_id));")
            db.execSQL("create table if not exists NotesTable( _id integer primary key,  book_id char(64) not null, par_id char(32) not null, note varchar not null, time timestamp, UNIQUE (book_id, par_id));")
            db.execSQL("create table if not exists SettingsTable( _id integer primary key,  book_id char(64) not null, name char(32) not null, value varchar, UNIQUE (book_id, name));")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    companion object Factory {
        /**
         * The constructor is private, so instances come only from here. Each call builds a new
         * instance and starts its own database-opening job.
         */
        fun create(ctx: Context): PriteBexImpl = PriteBexImpl(ctx)
    }
}
