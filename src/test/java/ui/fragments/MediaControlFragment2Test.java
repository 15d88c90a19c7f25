/*
 * Robolectric tests of the reader's playback controls on the sample book and its sound files.
 * Before each test, the singletons are reset and the book and sound folders from
 * BookstoreServer.defaultData are copied into the book's directory. Then the Device and
 * MediaSessionService helpers run. open builds the reader and waits until NavigationManager has
 * chapters and the reader has a media controller, then navigates. controller and state read
 * playback through MediaControllerCompat.
 */
package ui.fragments;

import ru.tortatec.ifranktalesoftheeurope.utils.AppRestart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.navigation.NavigationManager;
import bookstore.BookstoreServer;
import device.Device;
import device.MediaSessionService;
import pritebex.UserSettings;
import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.audio.BookSoundPlayerService2;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.ReaderActivity;

/** Paragraph audio: the reader's media controls and the sound service, on the sample book. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlFragment2Test {
    private static final String ID = "freetalesbuiltin";
    private final Application app = RuntimeEnvironment.getApplication();
    private ReaderActivity reader;

    @Before
    public void installSampleBookAndService() throws Exception {
        AppRestart.restart();
        File dir = BookManager.getInstance(app).getBookFile(ID);
        // The mkdirs result is ignored and files are copied with REPLACE_EXISTING, so a directory
        // left by an earlier test does not fail setup.
        dir.mkdirs();
        // Both folders go into the one book directory; a name present in both ends with the sound
        // folder's copy.
        for (String from : new String[] {"books/", "sound/"}) {
            for (File file : new File(BookstoreServer.defaultData(), from + ID).listFiles()) {
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The marker is made after the copy, and the helper calls below all come before any reader
        // opens.
        new File(dir, "ifrank_book_processed_ok").mkdirs();
        Device.registerSoundDurations(dir);
        MediaSessionService.install(app);
        Device.bindServices(app);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop makes up to 300 rounds of a 10 ms sleep plus 10 ms of main looper time: about 3
        // s.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The player's own thread runs on Robolectric's clock, which moves only when told.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the reader on the book, waits for its playlist and the connection, then goes to a paragraph. */
    private void open(String parId) throws InterruptedException {
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("ARG_BOOK_ID", ID);
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        NavigationManager nav = NavigationManager.getInstance(app);
        // The paragraph is navigated to only after the delegate is loaded, the chapter list is
        // non-empty and the media controller is attached.
        waitFor(() -> nav.delegate.isLoaded() && nav.getChaptersData().getValue() != null
            && !nav.getChaptersData().getValue().isEmpty() && controller() != null);
        nav.navigate("book", ID, parId, true);
        // This runs what the navigation posted to the main thread before the controls are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaControllerCompat controller() {
        // This is null until the reader has a media controller; open waits for it.
        return MediaControllerCompat.getMediaController(reader);
    }

    private int state() {
        PlaybackStateCompat state = controller().getPlaybackState();
        // No playback state yet counts as STATE_NONE.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    @Test
    public void playStartsTheServiceAndNextMovesTheReader() throws Exception {
        open("p0002");
        assertTrue(reader.findViewById(R.id.play_pause_button).isEnabled());

        reader.findViewById(R.id.play_pause_button).performClick();
        // Robolectric has no decoder (MediaCodecList is empty): the MP3 is read and clipped, but no
        // renderer takes the track, so the player goes buffering -> ready -> playing on its clock alone.
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // The playing notification came up and the service started itself to stay on.
        assertFalse(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // This pops the next queued service start, which must be the player service.
        assertEquals(BookSoundPlayerService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        NavigationManager nav = NavigationManager.getInstance(app);
        // The next paragraph's id is read before the click; afterwards the reader's book page must
        // be that id.
        String next = nav.delegate.getNextCurrentParagraph().parId;
        reader.findViewById(R.id.next_button).performClick();
        assertEquals(next, nav.getBookPage());
    }

    @Test
    public void speedAndRepeatPreferencesReachThePlayer() throws Exception {
        open("p0001");
        assertEquals(PlaybackStateCompat.REPEAT_MODE_NONE, controller().getRepeatMode());

        reader.findViewById(R.id.cycle_button).performClick();
        waitFor(() -> controller().getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE);
        // The cycle button both sets repeat-one on the player and stores cycleParagraphs.
        assertTrue(UserSettings.getSettings().getCycleParagraphs());

        // commit writes at once. Only the preference changes, and the test waits for the playback
        // extras to show 1.5, which a float holds exactly, so == matches.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_sound_speed", "1.5").commit();
        waitFor(() -> controller().getPlaybackState().getExtras().getFloat(MediaSessionConnector.EXTRAS_SPEED) == 1.5f);
    }

    @Test
    public void paragraphWithoutSoundLeavesPlayDisabled() throws Exception {
        open("p0006");
        // p0006 has no sound, so play and the sound bar stay disabled, unlike p0002.
        assertFalse(reader.findViewById(R.id.play_pause_button).isEnabled());
        assertFalse(reader.findViewById(R.id.sound_bar).isEnabled());
    }
}
