/*
 * Serves search suggestions for the Android search framework from the last segment of the query
 * URI. If no book is open, or the open book's status is not 512, it lists matching books from the
 * library, each row carrying an action and the book id. Otherwise it passes the query to the open
 * book's searcher. Inserts, updates and deletes change nothing.
 */
package ru.tortatec.ifranktalesoftheeurope.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Locale;

import app.book.Book;
import app.book.BookSearcher;

import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp;

import app.navigation.NavigationManager;

public final class BookTextSearchContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // No setup is done here; the book and navigation managers are looked up on each query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // get search request
        String textSearch = uri.getLastPathSegment();
        if (textSearch == null) {
            return null;
        }
        // Lowercased in the device locale, so both search paths receive the same form of the
        // query.
        textSearch = textSearch.toLowerCase(Locale.getDefault());

        BookManager bookManager = BookManager.getInstance(ContextSimplifierApp.getContext());

        NavigationManager navigator = NavigationManager.getInstance(bookManager.getContext());
        String bookId = navigator.getBookId();
        // 512 marks a book whose own text can be searched
        if (bookId == null || bookManager.getBookStatus(bookId, false) != 512) {
            // The capacity of 1 is only an initial size; the cursor grows as rows are added.
            MatrixCursor c = new MatrixCursor(new String[]{"_id",
                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                    SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,}, 1);

            // Row ids run from 1 in the order filterBooks returns, so three matches get ids 1, 2
            // and 3.
            int id = 1;
            for (Book book : bookManager.filterBooks(0, null, textSearch)) {
                final String intentAction = "info.ifrank.ifrankapp.intent.VIEWBOOK";
                c.addRow(new Object[]{id++, book.title, book.author, intentAction,
                        book.id});
            }

            return c;
        }

        // there is a book opened. Search in it!
        BookSearcher searcher = navigator.delegate.getBookDb();
        Cursor c = null;
        if (searcher != null) {
            c = searcher.searchSuggestions(textSearch);
        }
        // An empty cursor is returned instead of null, so a missing searcher gives zero rows.
        return c != null ? c : new MatrixCursor(new String[]{"_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,}, 0);
    }

    @Override
    public String getType(Uri uri) {
        // The same string is returned for every URI.
        return "whatever";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
