/*
 * Captures, when the dialog is built, every argument the download choice needs. On a click it
 * hands them, together with the clicked dialog and button index, to
 * BookManager.forwardDownloadChoice. The listener keeps no other state, so the outcome depends
 * only on those captured values and the button pressed.
 */
package app.listeners;

import android.content.DialogInterface;

import app.book.Book;
import app.book.BookLink;

import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;

/**
 * Positive button of the low-space warning: starts the download anyway, with the choices the
 * dialog was built with.
 */
public class ForceDownloadListener implements DialogInterface.OnClickListener {
    private final BookManager bookManager;
    private final boolean isSoundType;
    private final Book book;
    private final boolean manageSubscriptions;
    private final boolean refreshPurchaseOnFreeFallback;
    private final BookLink purchase;

    public ForceDownloadListener(BookManager bookManager, boolean isSoundType, Book book,
        boolean manageSubscriptions, boolean refreshPurchaseOnFreeFallback, BookLink purchase) {
        this.bookManager = bookManager;
        this.isSoundType = isSoundType;
        this.book = book;
        this.manageSubscriptions = manageSubscriptions;
        this.refreshPurchaseOnFreeFallback = refreshPurchaseOnFreeFallback;
        this.purchase = purchase;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is passed through unchanged, so what each button does is decided in
        // forwardDownloadChoice.
        BookManager.forwardDownloadChoice(bookManager, isSoundType, book, manageSubscriptions,
            refreshPurchaseOnFreeFallback, purchase, dialog, which);
    }
}
