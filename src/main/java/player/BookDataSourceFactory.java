/*
 * Owns no extractors itself: every call returns whatever BookSoundPlayerService2.getExtractors
 * gives, so that service decides which files the player can read.
 */
package player;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import ru.tortatec.ifranktalesoftheeurope.audio.BookSoundPlayerService2;

/**
 * Gives the player's media source factory the extractors of the book's sound files.
 */
public final class BookDataSourceFactory implements ExtractorsFactory {
    @Override
    public Extractor[] createExtractors() {
        return BookSoundPlayerService2.getExtractors();
    }
}
