package media.source;

import com.google.android.exoplayer2.Timeline;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * Holds only static methods taking a MediaSource, so callers need no instance.
 */
public final class SourceHelper {
    public static Timeline getInitialTimeline(MediaSource source) {
        return null;
    }

    public static boolean isSingleWindow(MediaSource source) {
        return true;
    }
}
