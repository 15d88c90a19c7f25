/*
 * Runs a background media-browser service that plays a book's sound paragraphs with an ExoPlayer
 * and exposes them through a media session. In onCreate it takes the shared navigation manager,
 * builds a session whose connector sends prepare requests to playCurrentItem, shows a
 * notification, and starts observing the navigator's title and chapter-id data and the default
 * shared preferences; releaseResources, called from onDestroy, undoes these steps. The chapter-id
 * list sets the playlist, the navigator's current page chooses which id is current, and player
 * item transitions are sent back to the navigator as navigation. The foreground flag is kept in
 * step with notification events and pauses, so startForeground is called only while the flag is
 * false.
 */
package ru.tortatec.ifranktalesoftheeurope.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;

import app.navigation.AppHelper;
import app.navigation.NavigationManager;
import pritebex.UserSettings;
import player.BookDataSourceFactory;
import player.Notificator;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * Acts as its own player listener and preference listener: the player registration happens inside
 * the lazy player factory, and the preference one happens in onCreate and is removed in
 * releaseResources.
 */
public final class BookSoundPlayerService2 extends MediaBrowserServiceCompat implements Player.Listener, SharedPreferences.OnSharedPreferenceChangeListener {

    private MediaSessionCompat mediaSession;
    private Notificator notificator;
    /**
     * True after onNotificationPosted has promoted the service with startForeground; cleared when
     * the notification is cancelled or playback is paused in the ready state.
     */
    private boolean foreground;

    /**
     * Supplies a single MediaCodec audio renderer, so the player gets no video, text or metadata
     * renderers and the text and metadata outputs passed in go unused.
     */
    private final RenderersFactory renderersFactory = (handler, bandwidthMeter, drmSessionManager, textOutput, metadataOutput) ->
        new Renderer[]{
            new MediaCodecAudioRenderer(this, MediaCodecSelector.DEFAULT, handler, drmSessionManager)
        };

    /**
     * Id of the paragraph to play, set by prepare-by-id requests, by onPathChanged from the
     * navigator's page and by player item transitions; playCurrentItem looks it up in the
     * chapter-id list.
     */
    private String currentMediaId;

    private NavigationManager bookNavigator;

    /**
     * Given to DefaultMediaSourceFactory in the player factory, which asks it for the extractors
     * used to parse each media item.
     */
    private final ExtractorsFactory extractorsFactory = new BookDataSourceFactory();

    /**
     * Passed to the player with handleAudioFocus set to true, so the player also manages audio
     * focus for this speech content.
     */
    private AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_NONE)
        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build();

    private final MediaSessionConnector.PlaybackPreparer playbackPreparer = new MediaSessionConnector.PlaybackPreparer() {
        @Override
        public boolean onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
            Log.d("BookSoundPlayerService2", "Service PlaybackPreparer on command " + command);
            // Returning true reports every custom command as handled, so commands are consumed
            // with nothing done but the log line.
            return true;
        }

        @Override
        public void onPrepare(boolean playWhenReady) {
            Log.d("BookSoundPlayerService2", "Service PlaybackPreparer on prepare");
            // A plain prepare replays whatever currentMediaId already holds.
            playCurrentItem(playWhenReady);
        }

        // Bit mask of the supported prepare actions
        @Override
        public long getSupportedPrepareActions() {
            return 50229L;
        }

        // Preparing from a search query is not supported
        @Override
        public void onPrepareFromSearch(String query, boolean playWhenReady, Bundle extras) {
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, boolean playWhenReady, Bundle extras) {
            // The id is stored even if playCurrentItem then finds it missing from the chapter list
            // and plays nothing.
            currentMediaId = mediaId;
            playCurrentItem(playWhenReady);
        }

        // Preparing from an uri is not supported
        @Override
        public void onPrepareFromUri(Uri uri, boolean playWhenReady, Bundle extras) {
        }
    };

    /**
     * Player for the book's sound paragraphs, created on first use
     */
    private final Lazy<ExoPlayer> playerLazy = LazyKt.lazy(new Function0<ExoPlayer>() {
        public final ExoPlayer createPlayer() {
            // Audio focus handling, pausing when output becomes noisy and a local wake lock are
            // all set here, once, when the player is first built.
            ExoPlayer player = new ExoPlayer.Builder(
                BookSoundPlayerService2.this,
                renderersFactory,
                new DefaultMediaSourceFactory(
                    BookSoundPlayerService2.this,
                    extractorsFactory
                )
            ).build();
            player.setAudioAttributes(audioAttributes, true);
            player.setHandleAudioBecomingNoisy(true);
            player.setWakeMode(C.WAKE_MODE_LOCAL);
            // Registering here means player callbacks reach the service from the moment the player
            // exists.
            player.addListener(BookSoundPlayerService2.this);

            return player;
        }

        @Override
        public ExoPlayer invoke() {
            return createPlayer();
        }
    });

    private void updatePlaybackSpeed() {
        // Called before every play and whenever the speed preference changes, so the player
        // follows the current setting.
        float speed = UserSettings.Companion.getSoundSpeed(this);
        getPlayer().setPlaybackSpeed(speed);
    }

    private void updateRepeatMode() {
        // According to current setting
        getPlayer().setRepeatMode(UserSettings.getSettings().getCycleParagraphs() ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    /**
     * The first call builds and configures the player through the lazy factory; in onCreate that
     * happens at setPlayer on the session connector, and every later call returns the same
     * instance.
     */
    private final ExoPlayer getPlayer() {
        return playerLazy.getValue();
    }

    private final Observer<String> pathObserver = this::onPathChanged;

    private final Observer<List<String>> mediaIdsObserver = this::onMediaIdsChanged;

    /**
     * Each guard logs and returns without touching the player. The id's position in the chapter
     * list is used as the player's item index, e.g. ids ["p1","p2","p3"] with current "p2" give
     * index 1, so it picks the right item only while the playlist from getPlaylist follows the
     * same order as the chapter ids.
     */
    private void playCurrentItem(boolean playWhenReady) {
        if (bookNavigator.delegate == null || !bookNavigator.delegate.isLoaded()) {
            Log.w("BookSoundPlayerService2", "Book structure hasn't been loaded yet, unable to play!");
            return;
        }

        if (!bookNavigator.isBook()) {
            Log.w("BookSoundPlayerService2", "Current app path has no playable sound!");
            return;
        }

        List<String> ids = bookNavigator.getChaptersData().getValue();
        int index = ids != null ? ids.indexOf(currentMediaId) : -1;
        if (index < 0) {
            Log.w("BookSoundPlayerService2", "Unable to find media id " + currentMediaId);
            return;
        }

        Player player = getPlayer();
        player.seekTo(index, 0L);
        // Repeat mode and speed are reapplied on every play, before prepare.
        updateRepeatMode();
        updatePlaybackSpeed();
        player.prepare();
        Log.i("BookSoundPlayerService2", "Now there " + currentMediaId + " pll "+ playWhenReady);
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Runs for each new title value; the path argument is ignored and all state is read from the
     * navigator. A page that is not a book hides the notification and stops the service; a page
     * listed among the chapter ids becomes the current media id without starting playback.
     */
    private void onPathChanged(String path) {
        if (!bookNavigator.isBook()) {
            notificator.hide();
            stopSelf();
        } else {
            boolean pageHasSound = bookNavigator.getChaptersData().getValue() != null && bookNavigator.getChaptersData().getValue().contains(bookNavigator.getBookPage());
            // If there is sound paragraph on a page
            if (pageHasSound) {
                currentMediaId = bookNavigator.getBookPage();

            } else { // Silent paragraph
                Log.d("BookSoundPlayerService2", "No sound par");
                if (getPlayer().isPlaying()) {
                    Log.d("BookSoundPlayerService2", "No sound par should pause");
                    getPlayer().pause();
                    // Rewinds the current item to its start, so a later play begins from zero.
                    getPlayer().seekTo(0);
                }
            }
        }
    }

    /**
     * Empty id lists and an unloaded book are ignored, keeping the previous playlist; the items
     * come from the delegate's playlist, not from mediaIds itself.
     */
    private void onMediaIdsChanged(List<String> mediaIds) {
        if (!mediaIds.isEmpty() && bookNavigator.delegate != null && bookNavigator.delegate.isLoaded()) {
            getPlayer().setMediaItems(bookNavigator.delegate.getPlaylist());
        }
    }

    /**
     * Returns a new array holding one Mp3Extractor on each call.
     */
    public static Extractor[] getExtractors() {
        return createExtractors();
    }

    private static Extractor[] createExtractors() {
        return new Extractor[]{
            new Mp3Extractor()
        };
    }

    /**
     * Returns null when the navigator has no book id, and onCreate then leaves the session
     * activity unset; it reads bookNavigator, so it must run after that field is set.
     */
    private final PendingIntent buildSessionActivity() {
        String bookId = bookNavigator.getBookId();
        if (bookId != null) {
            // Intent that opens the reader for this book
            Intent intent = AppHelper.Companion.getInstance().createReaderIntent(bookId, this);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(intent);

            // Pass the book id to the first intent of the stack
            intent = stackBuilder.editIntentAt(0);
            if (intent != null) {
                intent.putExtra("ARG_BOOK_ID", bookId);
                intent.putExtra("intent_extra_data_key", bookId);
            }

            // FLAG_IMMUTABLE is added only from API 23, where the constant exists.
            return stackBuilder
                .getPendingIntent(99, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                    PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return null;
    }

    /**
     * Stops and releases the player, deactivates and releases the session, then removes the
     * observers, since observeForever observations last until removed and would keep this service
     * referenced.
     */
    private void releaseResources() {
        getPlayer().setPlayWhenReady(false);
        getPlayer().release();
        mediaSession.setActive(false);
        mediaSession.release();

        bookNavigator.getTitleData().removeObserver(pathObserver);
        bookNavigator.getChaptersData().removeObserver(mediaIdsObserver);
        // Unregister as an OnSharedPreferenceChangeListener to avoid any memory leaks.

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("BookSoundPlayerService2", "Service started");
        // Must be set first: buildSessionActivity and the observers registered below read it.
        bookNavigator = NavigationManager.getInstance(this);

        AppHelper.Companion.getInstance().loadFonts(this);

        /* Build the PendingIntent that is used to launch the UI */
        PendingIntent sessionActivityPendingIntent = buildSessionActivity();

        // Create a MediaSessionCompat
        mediaSession = new MediaSessionCompat(this, getPackageName());
        if (sessionActivityPendingIntent != null) mediaSession.setSessionActivity(sessionActivityPendingIntent);
        mediaSession.setActive(true);

        MediaSessionConnector mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setPlayer(getPlayer());
        mediaSessionConnector.setPlaybackPreparer(playbackPreparer);
        // Publishes the session token to media browser clients.
        setSessionToken(mediaSession.getSessionToken());

        notificator = new Notificator(this, mediaSession.getSessionToken(), new NotificationListener());
        // Shows the notification at once, before any playback has been requested.
        notificator.show(getPlayer());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set Up the Listener for changes in the Preferences
        prefs.registerOnSharedPreferenceChangeListener(this);

        // observeForever sends an already set value right away, so onPathChanged and
        // onMediaIdsChanged can run before onCreate returns.
        bookNavigator.getTitleData().observeForever(pathObserver);
        bookNavigator.getChaptersData().observeForever(mediaIdsObserver);
    }

    private final class NotificationListener implements PlayerNotificationManager.NotificationListener {
        public NotificationListener() {

        }

        @Override
        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            // Passing true also removes the notification before the service stops itself.
            stopForeground(true);
            foreground = false;
            stopSelf();
        }

        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            // Only an ongoing notification promotes the service, and the flag keeps it from being
            // promoted again while already in the foreground; non-ongoing posts do nothing here.
            if (ongoing && !foreground) {
                ContextCompat.startForegroundService(
                    getApplicationContext(),
                    new Intent(getApplicationContext(), BookSoundPlayerService2.this.getClass())
                );
                startForeground(notificationId, notification);
                foreground = true;
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // TextUtils.equals accepts a null key; keys other than these two are ignored.
        if (TextUtils.equals("cycleParagraphs", key)) {
            updateRepeatMode();
        } else if (TextUtils.equals("pref_sound_speed", key)) {
            updatePlaybackSpeed();
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root with an empty id and no extras.
        return new BrowserRoot("", null);
    }

    // No browsable children are offered
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service.
        stopSelf();
    }

    // ExoPlayer Listener

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        // Paused while ready: leave the foreground but keep the notification
        if (!playWhenReady && getPlayer().getPlaybackState() == Player.STATE_READY) {
            // Passing false keeps the notification, and clearing the flag lets
            // onNotificationPosted promote the service again when playback resumes.
            stopForeground(false);
            foreground = false;
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        Player.Listener.super.onPlaybackStateChanged(state);
        // The notification is shown while buffering (2) or ready (3)
        if (state != Player.STATE_BUFFERING && state != Player.STATE_READY) {
            // Idle and ended states hide the notification.
            notificator.hide();
        } else {
            notificator.show(getPlayer());
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        // Playlist changed
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
            // Replacing the playlist, as onMediaIdsChanged does, returns here and so never
            // triggers navigation.
            return;
        }
        // Repeat
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
            // Book page has ended in repeat mode ...
            // In this case we will not navigate but simply reset player
            getPlayer().pause();
            getPlayer().seekTo(0);
        } else if (mediaItem != null) {
            // Next or prev paragraph have been pressed. Make other components know about it
            currentMediaId = mediaItem.mediaId;
            // Navigates only when the delegate's stored id differs from the new item, e.g. stored
            // "p2" and the player moving on to "p3" navigates to page "p3", while a match leaves
            // the navigator as it is.
            if (!Objects.equals(bookNavigator.delegate != null ? bookNavigator.delegate.getStoredId() : null, currentMediaId)) {
                bookNavigator.navigate("book", bookNavigator.getBookId(), currentMediaId, true);
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Player.Listener.super.onPlayerError(error);
        // Errors are only logged; playback state is not changed here.
        Log.e("BookSoundPlayerService2", "Error happened: " + error);
    }


}
