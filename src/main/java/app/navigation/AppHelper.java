/*
 * Shared helper for the app's screens. It loads three typefaces from assets once and keeps them.
 * It maps navigation menu item ids to HTML asset URLs, page names, title strings and target
 * activity classes, and maps type numbers to fragment classes. openBook moves NavigationManager to
 * a book page and starts or reuses the reader screen. A single eagerly built instance serves both
 * the static getInstance and the Companion.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.BaseActivity;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.HtmlPageActivity;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.LibraryActivity;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.PrefsActivity;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.ReaderActivity;

import ui.fragments.BookDescriptionFragment;
import ui.fragments.ParEntryListFragment;
import ui.fragments.ParListFragment;
import ui.fragments.ParListFragment2;

public final class AppHelper {
    /**
     * Built when the class loads; the private constructor leaves this as the only instance.
     */
    private static final AppHelper instance = new AppHelper();
    public static final Companion Companion = new Companion();
    /**
     * Stays null until loadFonts runs, so the three getters return null before then.
     */
    private Typeface defaultTypeface;
    private Typeface italicTypeface;
    private Typeface boldTypeface;

    private AppHelper() {
    }

    public final Typeface getBoldTypeface() {
        return boldTypeface;
    }

    public final Typeface getItalicTypeface() {
        return italicTypeface;
    }

    public final Typeface getDefaultTypeface() {
        return defaultTypeface;
    }

    public final void openBook(Activity activity, String bookId, String bookPage) {
        // Works only when every argument is non-null and BookManager reports status 512 for the
        // book; otherwise the call does nothing.
        if (activity != null && bookId != null && bookPage != null && BookManager.getInstance(activity).getBookStatus(bookId, false) == 512) {
            NavigationManager navigationManager = NavigationManager.getInstance(activity);
            // The reader is already showing, so navigate is told to notify its listener, and no
            // new activity is started.
            if (activity instanceof ReaderActivity) {
                navigationManager.navigate("book", bookId, bookPage, true);
                return;
            }
            // Here the listener is not notified; the state is set first so the reader started next
            // finds the book and page already selected.
            navigationManager.navigate("book", bookId, bookPage, false);
            activity.startActivity(instance.createReaderIntent(bookId, activity));
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    public final String getHtmlUrl(int itemId) {
        String url;
        // prefs maps to test_size.html, and any unknown id falls back to about_method.html. For
        // example, nav_help_html gives ".../help.html".
        if (itemId != R.id.prefs) {
            switch (itemId) {
                case R.id.nav_about_html:
                    url = "file:///android_asset/about_app.html";
                    break;
                case R.id.nav_about_method_html:
                    url = "file:///android_asset/about_method.html";
                    break;
                case R.id.nav_help_html:
                    url = "file:///android_asset/help.html";
                    break;
                default:
                    url = "file:///android_asset/about_method.html";
                    break;
            }
        } else {
            url = "file:///android_asset/test_size.html";
        }
        return url;
    }

    public static final AppHelper getInstance() {
        return instance;
    }

    public final void loadFonts(Context context) {
        // Only defaultTypeface is checked, so the three fonts are loaded together on the first
        // call and later calls reuse them.
        if (defaultTypeface == null) {
            AssetManager assets = context.getAssets();
            defaultTypeface = Typeface.createFromAsset(assets, "fonts/EastBook-Regular.otf");
            italicTypeface = Typeface.createFromAsset(assets, "fonts/EastBook-Italic.otf");
            boldTypeface = Typeface.createFromAsset(assets, "fonts/EastBook-Bold.otf");
        }
    }

    public final Intent createReaderIntent(String bookId, Context context) {
        Intent intent = new Intent(context, ReaderActivity.class);
        // The same id is stored under both extra keys.
        intent.putExtra("BOOK_ID", bookId);
        intent.putExtra("ARG_BOOK_ID", bookId);
        // With SINGLE_TOP, a ReaderActivity already at the top of the task gets the intent through
        // onNewIntent instead of a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public final Intent createMenuIntent(BaseActivity baseActivity, int itemId) {
        Class cls;
        // books opens the library, prefs opens preferences, and any other id opens the HTML page
        // screen. The id travels as an extra, so that screen can resolve its URL and title through
        // getHtmlUrl and getTitleRes.
        if (itemId == R.id.books) {
            cls = LibraryActivity.class;
        } else if (itemId != R.id.prefs) {
            cls = HtmlPageActivity.class;
        } else {
            cls = PrefsActivity.class;
        }
        Intent intent = new Intent(baseActivity, cls);
        intent.putExtra("EXTRA_STARTED_BY_MENU_ITEM", itemId);
        return intent;
    }

    public final String getPageName(String url) {
        String pageName;
        // Reverses getHtmlUrl, and unknown URLs give "about". url must not be null, because
        // contentEquals is called on it.
        if (url.contentEquals("file:///android_asset/about_app.html")) {
            pageName = "about";
        } else if (url.contentEquals("file:///android_asset/help.html")) {
            pageName = "help";
        } else if (url.contentEquals("file:///android_asset/about_method.html")) {
            pageName = "method";
        } else if (url.contentEquals("file:///android_asset/test_size.html")) {
            pageName = "preferences";
        } else {
            pageName = "about";
        }
        return pageName;
    }

    public final void updateReaderPage(String parId) {
        // The note is edited only when the foreground activity is a ReaderActivity that is also
        // NavigationManager's registered listener; otherwise the call is dropped.
        BaseActivity current = BaseActivity.Companion.getCurrentActivity();
        if (current instanceof ReaderActivity) {
            NavigationManager navigationManager = NavigationManager.getInstance(current);
            if (navigationManager.getListener() == current) {
                ((ReaderActivity) current).editNote(parId);
            }
        }
    }

    public final int getTitleRes(int itemId) {
        int titleRes;
        if (itemId == R.id.nav_about_html) {
            titleRes = R.string.about_html_entry;
        } else if (itemId == R.id.nav_about_method_html) {
            titleRes = R.string.about_method_html_entry;
        } else if (itemId == R.id.nav_help_html) {
            titleRes = R.string.help_html_entry;
        } else if (itemId == R.id.books) {
            titleRes = R.string.books_entry;
        } else if (itemId == R.id.prefs) {
            titleRes = R.string.prefs;
        } else {
            // Ids with no entry of their own get the app name as title.
            titleRes = R.string.app_name;
        }
        return titleRes;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns the same static instance as AppHelper.getInstance.
         */
        public final AppHelper getInstance() {
            return AppHelper.getInstance();
        }
    }

    public final Class<?> classForType(int type) {
        Class cls;
        // Mapping: 2 gives ParEntryListFragment, 3 or 5 give ParListFragment, 4 gives
        // ParListFragment2, and any other number gives BookDescriptionFragment.
        if (type != 2) {
            if (type == 3 || type == 5) {
                cls = ParListFragment.class;
            } else if (type != 4) {
                cls = BookDescriptionFragment.class;
            } else {
                cls = ParListFragment2.class;
            }
        } else {
            cls = ParEntryListFragment.class;
        }
        return cls;
    }
}
