/*
 * Declares the reading model's queries, keyed by paragraph id or by section id, which is a page
 * file name such as page000.html. Two types share the name MediaItem here: the playlist holds
 * ExoPlayer's, while the bare name in this package is the app's paragraph type.
 */
package app.book;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.List;

/**
 * An open book: its paragraphs in order, the page (section) each lies on, the sound playlist and the
 * text searcher. BookModel reads one from its folder; NavigationManager.delegate forwards to it.
 */
public interface Book2 {
    boolean isLoaded();
    void close();
    String getBookId();
    String getBookTitle();
    Bitmap getCover();
    List<com.google.android.exoplayer2.MediaItem> getPlaylist();
    void rebuildPlaylist();
    /**
     * Gives a section's first paragraph index and its paragraph count; NavigationManagerTest
     * expects (0, 3), (3, 2) and (5, 1) for three pages, and (0, 6) for null, the whole book.
     */
    Pair<Integer, Integer> getSectionRange(String sectionId);
    MediaItem getSectionFirstParagraph(String sectionId);
    MediaItem getSectionEndParagraph(String sectionId);
    String getAudioFileName(String parId);
    String getAudioFilePath(String parId);
    String getAudioFileUri(String parId);
    BookSearcher getBookDb();
    MediaItem getParagraphById(String parId);
    MediaItem getPreviousById(String parId);
    MediaItem getPreviousParagraph(MediaItem par);
    MediaItem getNextById(String parId);
    MediaItem getNextParagraph(MediaItem par);
    MediaItem getCurrentParagraph();
    MediaItem getCurrentParagraphRaw();
    MediaItem getNextCurrentParagraph();
    MediaItem getResumePoint();
    String getCurrentChapterTitle();
    String getChapterTitle(String parId);
    String getFirstParagraphId();
    String getStoredId();
}
