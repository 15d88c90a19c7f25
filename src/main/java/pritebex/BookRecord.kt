/*
 * Pairs LiveData views with plain getters and setters for the same values. UserDataTest expects
 * savePbP(-1) to show -1 in the LiveData while getSavedPbP republishes the stored value; null
 * clears it.
 */
package pritebex

import androidx.lifecycle.LiveData
import app.book.Note

/**
 * One book's user data, as UserSettings.openBook hands it out: the last visited paragraph,
 * bookmarks, notes and the saved position.
 */
interface BookRecord {
    val notesLiveData: LiveData<Map<String, Note>>
    val bookmarkedParIdsLiveData: LiveData<List<String>>
    val savedPbPLiveData: LiveData<Int?>

    fun getLastParId(): String?
    fun saveLastParId(parId: String)
    fun setBookmarkedState(parId: String, bookmarked: Boolean)
    fun toggleBookmarkedState(parId: String)
    fun setNote(note: Note)
    fun getSavedPbP(): Int?
    fun savePbP(pbp: Int?)
}
