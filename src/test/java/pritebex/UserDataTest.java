/*
 * Checks user data kept by UserSettings, through NotesViewModel and BookRecord, mostly across a
 * simulated restart. Each restart drops the settings singleton so that everything is read back
 * from storage. Updates land on the main looper, so tests call idle before reading.
 */
package pritebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.book.Note;
import app.viewmodel.BookSettingsViewModel;
import app.viewmodel.NotesViewModel;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new start of the app: the settings singleton is built again from the stored files. */
    static void restart() throws Exception {
        // Nulling the static instance field makes the next getSettings build a new object from
        // what was stored.
        Field field = UserSettings.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        restart();
    }

    @Test
    public void bookmarksNotesLastPageAndSettingsSurviveRestart() throws Exception {
        NotesViewModel notes = new NotesViewModel();
        notes.setBookId("b1");
        notes.toggleBookmark("p1");   // the reader's bookmark item
        notes.saveNote(new Note("p2", "my note", 5L));
        // openBook hands out the record of one book id; here the last paragraph is saved on it
        // directly, not through the view model.
        UserSettings.getSettings().openBook("b1").saveLastParId("p3");
        UserSettings.getSettings().saveShowDetailed(context, false);
        UserSettings.getSettings().saveCycleParagraphs(context, true);
        UserSettings.getSettings().saveFilterLangTo(context, "de");
        // Idle before restarting, so every queued write has run.
        idle();

        restart();
        notes = new NotesViewModel();
        notes.setBookId("b1");
        idle();
        assertEquals(Collections.singletonList("p1"), notes.getBookmarkedParIds().getValue());
        assertEquals("my note", notes.getNoteMap().getValue().get("p2").text);
        assertEquals(5L, notes.getNoteMap().getValue().get("p2").getTimestamp());
        assertEquals("p3", UserSettings.getSettings().openBook("b1").getLastParId());
        assertFalse(UserSettings.getSettings().getShowDetailed());
        assertTrue(UserSettings.getSettings().getCycleParagraphs());
        assertEquals("de", UserSettings.getSettings().getFilterLangTo());
        // another book sees none of it
        notes.setBookId("b2");
        idle();
        assertEquals(Collections.emptyList(), notes.getBookmarkedParIds().getValue());
        // A book never written gives null as its last paragraph.
        assertNull(UserSettings.getSettings().openBook("b2").getLastParId());
    }

    @Test
    public void bookmarkToggleSwipeAndEmptyNote() {
        NotesViewModel notes = new NotesViewModel();
        notes.setBookId("b1");
        for (String parId : new String[] {"p1", "p2", "p1"}) {   // the second p1 clears it
            notes.toggleBookmark(parId);
            idle();
        }
        notes.saveNote(new Note("p3", "text", 1L));
        notes.saveNote(new Note("p4", "kept", 1L));
        idle();
        assertEquals(Collections.singletonList("p2"), notes.getBookmarkedParIds().getValue());
        notes.setBookmarked("p2", false);               // a bookmark swiped away
        notes.saveNote(Note.FACTORY.create("p3"));      // a note swiped away
        idle();
        assertEquals(Collections.emptyList(), notes.getBookmarkedParIds().getValue());
        // Saving a note made from the id alone removed p3 from the map, while p4 stays.
        assertEquals(Collections.singleton("p4"), notes.getNoteMap().getValue().keySet());
    }

    @Test
    public void savedPositionKeepsValueOnMinusOneAndClearsOnNull() {
        BookRecord record = UserSettings.getSettings().openBook("b1");
        // -1 shows in the LiveData but does not replace the stored 7, which getSavedPbP then
        // republishes; null, by contrast, clears the stored value too.
        record.savePbP(7);
        record.savePbP(-1);
        idle();
        assertEquals(Integer.valueOf(-1), record.getSavedPbPLiveData().getValue());
        record.getSavedPbP();
        idle();
        assertEquals(Integer.valueOf(7), record.getSavedPbPLiveData().getValue());
        record.savePbP(null);
        record.getSavedPbP();
        idle();
        assertNull(record.getSavedPbPLiveData().getValue());
    }

    @Test
    public void pushIdIsSha256OfAccount() throws Exception {
        // linkAccount stores the account and derives the push id from it; both are read back after
        // a restart.
        new BookSettingsViewModel().linkAccount(context, "abc");
        restart();
        assertEquals("abc", UserSettings.getSettings().getLastUsedAccount());
        // The expected push id is a 64-digit hex digest that depends only on the account text.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                UserSettings.getSettings().getLastUsedPush());
        // No idle follows: clearing the account clears the push id at once.
        UserSettings.getSettings().saveLastUsedAccount(context, null);
        assertNull(UserSettings.getSettings().getLastUsedPush());
    }
}
