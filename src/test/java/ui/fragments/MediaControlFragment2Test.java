package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import app.navigation.NavigationManager;
import bookstore.BookstoreServer;
import device.Device;
import pritebex.UserSettings;
import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.audio.BookSoundPlayerService2;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.ReaderActivity;

/** Paragraph audio (J13): the reader's media controls and the sound service, on the sample book. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlFragment2Test {
    private static final String ID = "freetalesbuiltin";
    private final Application app = RuntimeEnvironment.getApplication();
    private ReaderActivity reader;

    @Before
    public void installSampleBookAndService() throws Exception {
        for (Class<?> type : new Class<?>[] {NavigationManager.class, BookManager.class, UserSettings.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        File dir = BookManager.getInstance(app).getBookFile(ID);
        dir.mkdirs();
        for (String from : new String[] {"books/", "sound/"}) {
            for (File file : new File(BookstoreServer.defaultData(), from + ID).listFiles()) {
                File to = new File(dir, file.getName());
                Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Robolectric's MediaMetadataRetriever reads no file: it is told each sound's length.
                if (from.equals("sound/")) ShadowMediaMetadataRetriever.addMetadata(to.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
            }
        }
        new File(dir, "ifrank_book_processed_ok").mkdirs();
        installMediaSessionService(app);
        Device.bindServices(app);
    }

    /**
     * Plays the system's media session service, which Robolectric leaves out: a transport call x(package,
     * ...) on a controller reaches the session's callback as onX(package, pid, uid, ...).
     */
    static void installMediaSessionService(Context context) {
        ISessionManager manager = proxy(ISessionManager.class, (call, args) -> !call.getName().equals("createSession") ? null
            : proxy(ISession.class, (c, a) -> !c.getName().equals("getController") ? null
                : proxy(ISessionController.class, (t, ta) -> toCallback((ISessionCallback) args[1], t, ta))));
        ReflectionHelpers.setField(context.getSystemService(MediaSessionManager.class), "mService", manager);
    }

    private static Object toCallback(ISessionCallback callback, Method call, Object[] args) throws Exception {
        String name = "on" + Character.toUpperCase(call.getName().charAt(0)) + call.getName().substring(1);
        for (Method on : ISessionCallback.class.getMethods()) {
            if (on.getName().equals(name) && on.getParameterCount() == args.length + 2) {
                Object[] all = new Object[args.length + 2];
                all[0] = args[0];
                all[1] = Process.myPid();
                all[2] = Process.myUid();
                System.arraycopy(args, 1, all, 3, args.length - 1);
                return on.invoke(callback, all);
            }
        }
        return null;
    }

    interface Call {
        Object answer(Method method, Object[] args) throws Exception;
    }

    /** The interface answered by the call, or by Robolectric's default answer where the call gives null. */
    private static <T> T proxy(Class<T> type, Call call) {
        T fallback = ReflectionHelpers.createDeepProxy(type);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object answer = call.answer(m, a == null ? new Object[0] : a);
            return answer != null ? answer : m.invoke(fallback, a);
        }));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
        waitFor(() -> nav.delegate.isLoaded() && nav.getChaptersData().getValue() != null
            && !nav.getChaptersData().getValue().isEmpty() && controller() != null);
        nav.navigate("book", ID, parId, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaControllerCompat controller() {
        return MediaControllerCompat.getMediaController(reader);
    }

    private int state() {
        PlaybackStateCompat state = controller().getPlaybackState();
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
        assertEquals(BookSoundPlayerService2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        NavigationManager nav = NavigationManager.getInstance(app);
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
        assertTrue(UserSettings.getSettings().getCycleParagraphs());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_sound_speed", "1.5").commit();
        waitFor(() -> controller().getPlaybackState().getExtras().getFloat(MediaSessionConnector.EXTRAS_SPEED) == 1.5f);
    }

    @Test
    public void paragraphWithoutSoundLeavesPlayDisabled() throws Exception {
        open("p0006");
        assertFalse(reader.findViewById(R.id.play_pause_button).isEnabled());
        assertFalse(reader.findViewById(R.id.sound_bar).isEnabled());
    }
}
