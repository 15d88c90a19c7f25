package ru.tortatec.ifranktalesoftheeurope.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.navigation.NavigationView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.navigation.AppHelper;
import app.navigation.NavigationManager;
import ru.tortatec.ifranktalesoftheeurope.R;

/** J16 (drawer pages) and J17 (settings screen). */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Locale.setDefault(new Locale("ru"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** Picks a drawer item in the given screen and starts the screen it asks for. */
    private ActivityController<? extends BaseActivity> pick(BaseActivity from, int item) throws Exception {
        NavigationView nav = from.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
        return next();
    }

    private ActivityController<? extends BaseActivity> next() throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends BaseActivity> cls = (Class<? extends BaseActivity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    @Test
    public void eachDrawerItemOpensItsPageAndBackReturns() throws Exception {
        BaseActivity start = Robolectric.buildActivity(HtmlPageActivity.class).setup().get();
        int[] items = {R.id.nav_about_html, R.id.nav_about_method_html, R.id.nav_help_html};
        String[] pages = {"about_app", "about_method", "help"};
        String[] sections = {"about", "method", "help"};
        for (int i = 0; i < items.length; i++) {
            BaseActivity page = pick(start, items[i]).get();
            assertEquals(HtmlPageActivity.class, page.getClass());
            assertEquals(app.getString(AppHelper.getInstance().getTitleRes(items[i])), page.getTitle().toString());
            assertEquals("file:///android_asset/" + pages[i] + ".html",
                    shadowOf(page.<android.webkit.WebView>findViewById(R.id.simple_html_webview)).getLastLoadedUrl());
            assertEquals(sections[i], NavigationManager.getInstance(app).getCategory());

            // back with the drawer open only closes it (it slides shut); with it shut, back leaves the page
            DrawerLayout drawer = page.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START, false);
            page.onBackPressed();
            assertFalse(page.isFinishing());
            drawer.closeDrawer(GravityCompat.START, false);
            page.onBackPressed();
            assertTrue(page.isFinishing());
        }
        assertEquals(PrefsActivity.class, pick(start, R.id.prefs).get().getClass());
        assertEquals(LibraryActivity.class.getName(),
                AppHelper.getInstance().createMenuIntent(start, R.id.books).getComponent().getClassName());
    }

    @Test
    public void pagesFollowTheLanguageAndUnknownIdsFallBack() {
        AppHelper helper = AppHelper.getInstance();
        assertEquals("file:///android_asset/test_size.html", helper.getHtmlUrl(R.id.prefs));
        assertEquals("file:///android_asset/about_method.html", helper.getHtmlUrl(R.id.books));
        assertEquals(R.string.prefs, helper.getTitleRes(R.id.prefs));
        assertEquals(R.string.books_entry, helper.getTitleRes(R.id.books));
        assertEquals(R.string.app_name, helper.getTitleRes(0));
        assertEquals("preferences", helper.getPageName("file:///android_asset/test_size.html"));
        assertEquals("about", helper.getPageName("file:///android_asset/other.html"));

        Locale.setDefault(Locale.ENGLISH);
        Intent intent = new Intent(app, HtmlPageActivity.class).putExtra("EXTRA_STARTED_BY_MENU_ITEM", R.id.nav_help_html);
        HtmlPageActivity page = Robolectric.buildActivity(HtmlPageActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/help_en.html",
                shadowOf(page.<android.webkit.WebView>findViewById(R.id.simple_html_webview)).getLastLoadedUrl());
    }

    @Test
    public void settingsShowThePreferencesAndTheSpeedSummaryFollows() throws Exception {
        BaseActivity start = Robolectric.buildActivity(HtmlPageActivity.class).setup().get();
        assertTrue(shadowOf(start).clickMenuItem(R.id.action_settings));
        ActivityController<? extends BaseActivity> controller = next();
        PrefsActivity prefs = (PrefsActivity) controller.get();
        assertEquals(app.getString(R.string.prefs), prefs.getTitle().toString());
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.prefs_fragment);
        for (String key : new String[]{"pref_download_over_cellular", "cycleParagraphs", "showDetailed"}) {
            assertTrue(key, fragment.findPreference(key) != null);
        }
        ListPreference speed = fragment.findPreference("pref_sound_speed");
        assertEquals("100 %", speed.getSummary().toString());

        speed.setValue("1.5");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("150 %", speed.getSummary().toString());

        // while paused the change is not heard; coming back shows it
        controller.pause();
        speed.setValue("0.5");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("150 %", speed.getSummary().toString());
        controller.resume();
        assertEquals("50 %", speed.getSummary().toString());
    }
}
