package media.source;

import j1.m3_2;

import media.source.a0_2;

/**
 * Holds only static methods taking an a0_2, so callers need no instance.
 */
public final class SourceHelper {
    public static m3_2 getTrackGroup(a0_2 spec) {
        return null;
    }

    public static boolean isPreparable(a0_2 spec) {
        return true;
    }
}
