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

/**
 * Singleton that holds the shared typefaces and maps menu ids to pages, titles, activities and
 * fragments.
 */
public final class AppHelper {
    private static final AppHelper instance = new AppHelper();
    public static final Companion Companion = new Companion();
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

    public final void openBook(Activity activity, String str, String str2) {
        // Runs only when all arguments are non-null and the book status is 512; otherwise nothing
        // happens.
        if (activity != null && str != null && str2 != null && BookManager.getInstance(activity).getBookStatus(str, false) == 512) {
            NavigationManager navigationManager = NavigationManager.getInstance(activity);
            if (activity instanceof ReaderActivity) {
                // Already inside a reader, navigation refreshes the listeners there, and no new
                // activity is started.
                navigationManager.navigate("book", str, str2, true);
                return;
            }
            // Skips the refresh here, since the reader is started right after.
            navigationManager.navigate("book", str, str2, false);
            activity.startActivity(instance.createReaderIntent(str, activity));
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    public final String getHtmlUrl(int i) {
        String str;
        // prefs maps to the size test page; unknown ids fall back to about_method.
        if (i != R.id.prefs) {
            switch (i) {
                case R.id.nav_about_html:
                    str = "file:///android_asset/about_app.html";
                    break;
                case R.id.nav_about_method_html:
                    str = "file:///android_asset/about_method.html";
                    break;
                case R.id.nav_help_html:
                    str = "file:///android_asset/help.html";
                    break;
                default:
                    str = "file:///android_asset/about_method.html";
                    break;
            }
        } else {
            str = "file:///android_asset/test_size.html";
        }
        return str;
    }

    public static final AppHelper getInstance() {
        return instance;
    }

    public final void loadFonts(Context context) {
        // defaultTypeface marks the fonts as loaded, so the three faces are created together and
        // only once.
        if (defaultTypeface == null) {
            AssetManager assets = context.getAssets();
            defaultTypeface = Typeface.createFromAsset(assets, "fonts/EastBook-Regular.otf");
            italicTypeface = Typeface.createFromAsset(assets, "fonts/EastBook-Italic.otf");
            boldTypeface = Typeface.createFromAsset(assets, "fonts/EastBook-Bold.otf");
        }
    }

    public final Intent createReaderIntent(String str, Context context) {
        Intent intent = new Intent(context, ReaderActivity.class);
        // The same book id goes under both keys.
        intent.putExtra("BOOK_ID", str);
        intent.putExtra("ARG_BOOK_ID", str);
        // setFlags replaces any flags already on the intent.
        intent.setFlags(536870912);
        return intent;
    }

    public final Intent createMenuIntent(BaseActivity baseActivity, int i) {
        Class cls;
        if (i == R.id.books) {
            cls = LibraryActivity.class;
        } else if (i != R.id.prefs) {
            cls = HtmlPageActivity.class;
        } else {
            cls = PrefsActivity.class;
        }
        Intent intent = new Intent(baseActivity, cls);
        intent.putExtra("EXTRA_STARTED_BY_MENU_ITEM", i);
        return intent;
    }

    public final String getPageName(String str) {
        String str2;
        // Reverses getHtmlUrl, and unknown URLs give "about". str must not be null, because
        // contentEquals is called on it.
        if (str.contentEquals("file:///android_asset/about_app.html")) {
            str2 = "about";
        } else if (str.contentEquals("file:///android_asset/help.html")) {
            str2 = "help";
        } else if (str.contentEquals("file:///android_asset/about_method.html")) {
            str2 = "method";
        } else if (str.contentEquals("file:///android_asset/test_size.html")) {
            str2 = "preferences";
        } else {
            str2 = "about";
        }
        return str2;
    }

    public final void updateReaderPage(String str) {
        BaseActivity current = BaseActivity.Companion.getCurrentActivity();
        if (current instanceof ReaderActivity) {
            NavigationManager navigationManager = NavigationManager.getInstance(current);
            // A note is edited only when the current activity is a ReaderActivity that is also the
            // registered navigation listener.
            if (navigationManager.getListener() == current) {
                ((ReaderActivity) current).editNote(str);
            }
        }
    }

    public final int getTitleRes(int i) {
        int i2;
        if (i == R.id.nav_about_html) {
            i2 = R.string.about_html_entry;
        } else if (i == R.id.nav_about_method_html) {
            i2 = R.string.about_method_html_entry;
        } else if (i == R.id.nav_help_html) {
            i2 = R.string.help_html_entry;
        } else if (i == R.id.books) {
            i2 = R.string.books_entry;
        } else if (i == R.id.prefs) {
            i2 = R.string.prefs;
        } else {
            // Unknown ids fall back to the app name.
            i2 = R.string.app_name;
        }
        return i2;
    }

    public static final class Companion {
        private Companion() {
        }

        public final AppHelper getInstance() {
            return AppHelper.getInstance();
        }
    }

    public final Class<?> classForType(int i) {
        Class cls;
        // 2 maps to ParEntryListFragment, 3 or 5 to ParListFragment, and 4 to ParListFragment2.
        // Any other value gives BookDescriptionFragment.
        if (i != 2) {
            if (i == 3 || i == 5) {
                cls = ParListFragment.class;
            } else if (i != 4) {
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
