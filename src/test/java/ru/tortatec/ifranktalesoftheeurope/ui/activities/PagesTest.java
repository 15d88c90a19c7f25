/*
 * Robolectric tests for the drawer's HTML pages and the settings screen, all begun from an
 * HtmlPageActivity started under a Russian default locale. A tap only queues an intent: next pops
 * it and builds the activity it names, and page reads the URL its web view last loaded. The
 * default locale is JVM-wide, so start changes it before each activity is built and tearDown
 * restores the earlier value.
 */
package ru.tortatec.ifranktalesoftheeurope.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.navigation.NavigationView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.navigation.AppHelper;
import app.navigation.NavigationManager;
import ru.tortatec.ifranktalesoftheeurope.R;

/** The drawer's pages and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is read before start runs on the next field, so it holds the locale from before the
     * test; declared below start, it would capture the Russian one.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * JUnit makes a new instance for each test method, so every test gets its own freshly started
     * Russian-locale page.
     */
    private final BaseActivity start = start("ru");

    private HtmlPageActivity start(String language) {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Locale.setDefault(new Locale(language));
        return Robolectric.buildActivity(HtmlPageActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** Starts the screen the last tap asked for. */
    private ActivityController<? extends BaseActivity> next() throws Exception {
        // This takes the intent off Robolectric's queue of started activities, so each call sees
        // the next one; with nothing queued it gives null and the next line throws.
        Intent next = shadowOf(app).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends BaseActivity> cls = (Class<? extends BaseActivity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    private static String page(BaseActivity activity) {
        return shadowOf(activity.<WebView>findViewById(R.id.simple_html_webview)).getLastLoadedUrl();
    }

    @Test
    public void eachDrawerItemOpensItsPageAndBackReturns() throws Exception {
        NavigationView nav = start.findViewById(R.id.nav_view);
        // There are five items but four pages. The loop runs to pages.length, so it covers up to
        // R.id.prefs, whose page is test_size.html in section preferences. R.id.books is checked
        // after the loop because it opens LibraryActivity.
        int[] items = {R.id.nav_about_html, R.id.nav_about_method_html, R.id.nav_help_html, R.id.prefs, R.id.books};
        String[] pages = {"about_app", "about_method", "help", "test_size"};
        String[] sections = {"about", "method", "help", "preferences"};
        for (int i = 0; i < pages.length; i++) {
            assertTrue(nav.getMenu().performIdentifierAction(items[i], 0));
            BaseActivity page = next().get();
            assertEquals(app.getString(AppHelper.getInstance().getTitleRes(items[i])), page.getTitle().toString());
            assertEquals("file:///android_asset/" + pages[i] + ".html", page(page));
            assertEquals(sections[i], NavigationManager.getInstance(app).getCategory());
            page.onBackPressed();
            assertTrue(page.isFinishing());
        }
        assertTrue(nav.getMenu().performIdentifierAction(R.id.books, 0));
        assertEquals(LibraryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // An id of 0, which is no drawer item, falls back to the app name and the about_method
        // page.
        assertEquals(R.string.app_name, AppHelper.getInstance().getTitleRes(0));
        assertEquals("file:///android_asset/about_method.html", AppHelper.getInstance().getHtmlUrl(0));
    }

    @Test
    public void aMailLinkWithNoMailAppLeavesThePageOpen() {
        // With this on, Robolectric throws ActivityNotFoundException for an intent no activity
        // resolves, as on a device with no mail app. The link must still be reported handled,
        // without finishing the page.
        shadowOf(app).checkActivities(true);
        WebView page = start.findViewById(R.id.simple_html_webview);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:reader@example.com"));
        assertFalse(start.isFinishing());
    }

    @Test
    public void otherLanguagesGetTheEnglishPages() {
        // A second page started under English takes the _en variant.
        assertEquals("file:///android_asset/about_app_en.html", page(start("en")));
    }

    @Test
    public void settingsShowThePreferencesAndTheSpeedSummaryFollows() throws Exception {
        assertTrue(shadowOf(start).clickMenuItem(R.id.action_settings));
        ActivityController<? extends BaseActivity> controller = next();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                controller.get().getSupportFragmentManager().findFragmentById(R.id.prefs_fragment);
        for (String key : new String[]{"pref_download_over_cellular", "cycleParagraphs", "showDetailed"}) {
            assertTrue(key, fragment.findPreference(key) != null);
        }
        ListPreference speed = fragment.findPreference("pref_sound_speed");
        // The summary is the value times 100 followed by " %": 1.5 gives 150 %.
        assertEquals("100 %", speed.getSummary().toString());
        speed.setValue("1.5");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("150 %", speed.getSummary().toString());

        // while paused the change is not heard; coming back shows it
        controller.pause();
        speed.setValue("0.5");
        shadowOf(Looper.getMainLooper()).idle();
        // The looper has run, yet the summary still shows the old value; resume alone, with no
        // idle, brings it to 50 %.
        assertEquals("150 %", speed.getSummary().toString());
        controller.resume();
        assertEquals("50 %", speed.getSummary().toString());
    }
}
