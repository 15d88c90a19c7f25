package media.source;

import com.google.android.exoplayer2.Timeline;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * Holds only static methods taking a MediaSource, so callers need no instance.
 */
public final class SourceHelper {
    public static Timeline getTrackGroup(MediaSource spec) {
        return null;
    }

    public static boolean isPreparable(MediaSource spec) {
        return true;
    }
}
