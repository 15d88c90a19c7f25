/*
 * Builds one PlayerNotificationManager per instance with a fixed notification id and channel. It
 * shows or removes the notification only by attaching or detaching a Player and posts nothing
 * directly.
 */
package player;

import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.DefaultMediaDescriptionAdapter;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import ru.tortatec.ifranktalesoftheeurope.R;

/**
 * The playback notification of the sound service, handed on to ExoPlayer's
 * PlayerNotificationManager; tapping it opens the session's activity.
 */
public final class Notificator {
    private static final int NOTIFICATION_ID = 101;
    private static final String CHANNEL_ID = "info.ifrank.android.ifrank.sound_CHANNEL_ID";

    private final PlayerNotificationManager manager;

    public Notificator(Context context, MediaSessionCompat.Token token, PlayerNotificationManager.NotificationListener listener) {
        // The builder also creates the notification channel under that id, named by the string
        // resource, on Android versions that have channels.
        manager = new PlayerNotificationManager.Builder(context, NOTIFICATION_ID, CHANNEL_ID)
            .setChannelNameResourceId(R.string.sound_notification_channel)
            .setSmallIconResourceId(R.drawable.icon_notification_ifrank)
            .setMediaDescriptionAdapter(new DefaultMediaDescriptionAdapter(
                new MediaControllerCompat(context, token).getSessionActivity()))
            .setNotificationListener(listener)
            .build();
        // The session token lets the notification's media style point to this session.
        manager.setMediaSessionToken(token);
    }

    public void show(Player player) {
        manager.setPlayer(player);
    }

    public void hide() {
        // A null player makes the manager cancel the notification.
        manager.setPlayer(null);
    }
}
