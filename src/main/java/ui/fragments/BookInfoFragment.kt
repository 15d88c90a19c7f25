/*
 * Base fragment for book info screens. create looks up the concrete class for a type through
 * AppHelper, instantiates it reflectively, and stores the book id and type both in fields and in
 * the argument bundle. onCreate reads them back from the arguments and loads the Book from
 * BookManager, so they survive when the system recreates the fragment. The host is kept in
 * onAttach if it implements UserBookStore and is notified in onStart.
 */
package ui.fragments

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.book.Book
import app.navigation.AppHelper
import app.userdata.UserBookStore
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp

abstract class BookInfoFragment : Fragment() {
    /**
     * Set by create and again in onCreate. Reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentBookId: String
    @JvmField
    var book: Book? = null

    @JvmField
    var fragmentType: Int = 0

    private var callbacks: UserBookStore? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // as? gives null when the host is not a UserBookStore, so onStart then skips the
        // notification.
        callbacks = context as? UserBookStore
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            // !! throws if the arguments lack BOOK_ID. create always puts it there.
            currentBookId = bundle.getString("BOOK_ID")!!
            // getInt returns 0 if the key is missing.
            fragmentType = bundle.getInt("FRG_TYPE")

            book = BookManager.getInstance(ContextSimplifierApp.context).getBookInfo(currentBookId)
        }
    }

    override fun onStart() {
        super.onStart()
        // Hands this fragment to the hosting activity, if it listens
        callbacks?.onFragmentReady(this)
    }

    /**
     * An empty hook that subclasses may override.
     */
    open fun onDataUpdated(activity: FragmentActivity?) {}

    companion object {
        private var TAG = "LibraryActivity: BkInfo"

        @JvmStatic
        fun newInstance(bookId: String, type: Int): BookInfoFragment? {
            return create(bookId, type)
        }

        // Instantiates the fragment class registered for the given type
        fun create(
            bookId: String,
            type: Int,
        ): BookInfoFragment? {
            val fragmentClass = AppHelper.getInstance().classForType(type)
            var res: BookInfoFragment? = null
            try {
                // This needs a public no-argument constructor. Either caught exception leaves res
                // null, so create returns null. A registered class that is not a BookInfoFragment
                // throws ClassCastException, which is not caught.
                res = fragmentClass.newInstance() as BookInfoFragment
            } catch (ignored: InstantiationException) {
            } catch (ignored: IllegalAccessException) {
            }
            if (res != null) {
                res.fragmentType = type
                val bundle = Bundle()
                bundle.putString("BOOK_ID", bookId)
                bundle.putInt("FRG_TYPE", type)
                res.arguments = bundle
                res.currentBookId = bookId
            }
            return res
        }
    }
}
