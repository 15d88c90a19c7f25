/*
 * Keeps user preferences both in memory and in the default SharedPreferences. ensureInstance loads
 * every value once into a shared singleton, and each save method updates its field and then writes
 * it back with apply(). Saving an account also stores a lowercase hex SHA-256 of that account as
 * lastUsedPush. openBook reuses a single PriteBexImpl record and only switches its book id.
 * Companion functions read the sound speed and cellular download settings straight from storage on
 * every call.
 */
package pritebex

import android.content.Context

import androidx.preference.PreferenceManager

import java.security.MessageDigest

import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp

class UserSettings private constructor() {
    /**
     * These initial values are replaced in ensureInstance, which is the only place an instance is
     * built.
     */
    private var cycleParagraphs: Boolean = false
    private var showDetailed: Boolean = false
    private var filterLangTo: String? = null
    private var lastUsedAccount: String? = null
    private var lastUsedPush: String? = null
    @JvmField
    var lastBookListUpdate: Long = 0
    /**
     * Assigned once in ensureInstance, so it is always set on the shared instance.
     */
    private lateinit var mUserBookData: PriteBexImpl
    private var cId: String? = null

    fun getCycleParagraphs(): Boolean {
        return cycleParagraphs
    }

    fun getShowDetailed(): Boolean {
        return showDetailed
    }

    fun getFilterLangTo(): String? {
        return filterLangTo
    }

    fun getLastUsedAccount(): String? {
        return lastUsedAccount
    }

    fun getLastUsedPush(): String? {
        return this.lastUsedPush
    }

    fun getCId(): String? {
        return this.cId
    }

    /**
     * When context is null, this and every other save method do nothing, leaving both the field
     * and storage unchanged.
     */
    fun saveCId(context: Context?, inCId: String) {
        if (context == null) return
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        this.cId = inCId
        // apply() writes in the background, while the in-memory field is already updated for
        // readers.
        sp.edit().putString(CId_KEY, inCId).apply()
    }

    fun saveCycleParagraphs(context: Context?, cycleParagraphs: Boolean) {
        if (context == null) return
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        this.cycleParagraphs = cycleParagraphs
        sp.edit().putBoolean(CYCLE_PARAGRAPHS_KEY, this.cycleParagraphs).apply()
    }

    fun saveFilterLangTo(context: Context?, filterLangTo: String?) {
        if (context == null) return
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        this.filterLangTo = filterLangTo
        sp.edit().putString(FILTER_LANG_TO_KEY, this.filterLangTo).apply()
    }

    fun saveLastBookListUpdate(context: Context?, lastBookListUpdate: Long) {
        if (context == null) return
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        this.lastBookListUpdate = lastBookListUpdate
        sp.edit().putLong(LAST_BOOK_LIST_UPDATE_KEY, lastBookListUpdate).apply()
    }

    fun saveLastUsedAccount(context: Context?, lastUsedAccount: String?) {
        if (context == null) return
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        this.lastUsedAccount = lastUsedAccount
        sp.edit().putString(LAST_USED_ACCOUNT_KEY, this.lastUsedAccount).apply()

        // A null account leaves acc null, so the push value is cleared together with the account.
        var acc: String? = null
        if (lastUsedAccount != null) {
            val md = MessageDigest.getInstance("SHA-256")
            val d = md.digest(lastUsedAccount.toByteArray(Charsets.UTF_8))

            // Each digest byte becomes two lowercase hex characters, with negative bytes printed
            // unsigned (-1 gives "ff"). The 32-byte digest therefore gives 64 characters.
            acc = d.joinToString("") { String.format("%02x", it) }
        }

        this.lastUsedPush = acc

        // The hash goes out in a second edit, separate from the account write above.
        sp.edit().putString(LAST_USED_PUSH_KEY, this.lastUsedPush).apply()
    }

    fun saveShowDetailed(context: Context?, showDetailed: Boolean) {
        if (context == null) return
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        this.showDetailed = showDetailed
        sp.edit().putBoolean(SHOW_DETAILED_KEY, this.showDetailed).apply()
    }

    /**
     * Returns the same object every time, so a record obtained earlier now points at the new
     * bookId.
     */
    fun openBook(bookId: String): BookRecord {
        mUserBookData.setBookId(bookId)
        return mUserBookData
    }

    companion object {
        private const val CYCLE_PARAGRAPHS_KEY = "cycleParagraphs"
        private const val CId_KEY = "cId"
        private const val SHOW_DETAILED_KEY = "showDetailed"
        private const val FILTER_LANG_TO_KEY = "filterLangTo"
        private const val LAST_USED_ACCOUNT_KEY = "lastUsedAccount"
        private const val LAST_USED_PUSH_KEY = "lastUsedPush"
        private const val LAST_BOOK_LIST_UPDATE_KEY = "lastBookListUpdate"

        private var instance: UserSettings? = null

        fun getSoundSpeed(context: Context?): Float {
            if (context == null) return 1.0f
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // The value is stored as a string. The default "1.0f" parses because Float parsing
            // accepts a trailing f. A non-numeric stored value makes toFloat throw
            // NumberFormatException.
            val prefVal = sp.getString("pref_sound_speed", "1.0f")
            return prefVal?.toFloat() ?: 1.0f
        }

        /**
         * Reads preferences only on the first call. Later calls return the cached object even if
         * storage has since changed outside the save methods.
         */
        fun ensureInstance(): UserSettings {
            val context = ContextSimplifierApp.context
            if (instance == null) {
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                val result = UserSettings()
                result.cycleParagraphs = sp.getBoolean(CYCLE_PARAGRAPHS_KEY, false)
                // When the key is absent, showDetailed loads as true, unlike the false in its
                // field declaration.
                result.showDetailed = sp.getBoolean(SHOW_DETAILED_KEY, true)
                result.filterLangTo = sp.getString(FILTER_LANG_TO_KEY, null)
                result.lastUsedAccount = sp.getString(LAST_USED_ACCOUNT_KEY, null)
                result.lastUsedPush = sp.getString(LAST_USED_PUSH_KEY, null)
                result.lastBookListUpdate = sp.getLong(LAST_BOOK_LIST_UPDATE_KEY, 0)
                // This must be set before the instance is published, because openBook relies on
                // it.
                result.mUserBookData = PriteBexImpl.create(context)
                result.cId = sp.getString(CId_KEY, null)
                instance = result
            }
            return instance as UserSettings
        }

        @JvmStatic
        fun getSettings(): UserSettings {
            return ensureInstance()
        }

        @JvmStatic
        fun isDownloadOverCellular(): Boolean {
            // This is not cached; every call goes back to storage.
            val context = ContextSimplifierApp.context
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getBoolean("pref_download_over_cellular", false)
        }
    }
}
