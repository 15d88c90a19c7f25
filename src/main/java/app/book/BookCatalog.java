/*
 * Three public, mutable collections that start empty and are filled from outside. The getters
 * return the same objects, not copies, so a change made through either is seen by every holder.
 */
package app.book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The book list as BookGetter read it: books in list order, the same books by id, and the target
 * languages with the number of books that offer each ("_X" counts all books).
 */
public class BookCatalog {
    public final List<Book> books = new ArrayList<>();
    public final Map<String, Book> booksById = new HashMap<>();
    public final Map<String, LanguageEntry> languages = new HashMap<>();

    public List<Book> getBookList() {
        return books;
    }

    public Map<String, Book> getBookMap() {
        return booksById;
    }
}
