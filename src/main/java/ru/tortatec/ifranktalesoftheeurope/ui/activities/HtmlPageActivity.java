/*
 * Shows one local HTML page in a WebViewExt, picked by the menu item id passed in the starting
 * Intent. onCreate gets the title and URL from AppHelper, switches to an "_en" page for any
 * language other than Russian, installs a client, and loads the page. Each time a page finishes
 * loading, the text is scaled to the system font scale through a JavaScript call. Web and mail
 * links open in outside apps. onResume reports the page to NavigationManager using the htmlUrl
 * that onCreate set, so onCreate must run first.
 */
package ru.tortatec.ifranktalesoftheeurope.ui.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.navigation.AppHelper;
import app.navigation.NavigationManager;

import java.util.Locale;

import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.ui.WebViewExt;

public class HtmlPageActivity extends BaseActivity {

    private WebViewExt htmlView;
    private String htmlUrl;

    public HtmlPageActivity()
    {
        super();
        contentLayoutId = R.layout.content_simple_html;
    }

    public final void applyFontSize()
    {
        // Scales a base size of 16 by the system font scale, which defaults to 1.0, and truncates
        // the result. For example, a scale of 1.15 gives 18.4, so the page receives
        // set_font_size(18). Locale.US keeps the number in ASCII digits. The page must define
        // set_font_size, which is why this runs from onPageFinished.
        float defaultFontSize = 16.0f;
        float scale = android.provider.Settings.System.getFloat(getContentResolver(), android.provider.Settings.System.FONT_SCALE, 1.0f);
        int size = (int)(defaultFontSize * scale);
        String command = String.format(Locale.US, "javascript:set_font_size(%d);", size);
        htmlView.loadUrl(command);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        int contextMenuSize = mode.getMenu().size();
        // Stays -1 when no item has the shortcut 'a'. If several items match, the last one wins
        // and is the one disabled.
        int disableItemIndex = -1;
        for (int i = 0; i < contextMenuSize; i++) {
            char shortcut= mode.getMenu().getItem(i).getAlphabeticShortcut();
            if (shortcut == 'a')
            {
                disableItemIndex = i;
            }
        }
        // Disables the matching item but leaves it in the menu. If nothing matched, the menu is
        // left unchanged.
        if (disableItemIndex >= 0 && disableItemIndex < mode.getMenu().size()) {
            mode.getMenu().getItem(disableItemIndex).setEnabled(false);
        }
        super.onActionModeStarted(mode);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Falls back to the about page when there is no Intent or the extra is missing.
        int htmlPageId = R.id.nav_about_html;
        if (intent != null) {
            htmlPageId = intent.getIntExtra("EXTRA_STARTED_BY_MENU_ITEM", R.id.nav_about_html);
        }
        AppHelper helper = AppHelper.Companion.getInstance();
        setTitle(helper.getTitleRes(htmlPageId));
        htmlUrl = helper.getHtmlUrl(htmlPageId);
        // Any language other than Russian uses the English file. For example, about.html becomes
        // about_en.html. String.replace rewrites every ".html" in the URL, not just the last one.
        String currentLang = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault());
        if (!currentLang.startsWith("ru")) {
            htmlUrl = htmlUrl.replace(".html", "_en.html");
        }
        htmlView = findViewById(R.id.simple_html_webview);
        htmlView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                applyFontSize();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The "http" prefix also covers https. Returning true keeps the WebView on the
                // current page. If no app can handle the link, the error is swallowed. URLs
                // starting with "custom" are consumed without loading, and any other URL loads
                // inside the WebView.
                if (url.startsWith("http") || url.startsWith("mailto"))
                {
                    //если нужно открыть ссылку в стандартном браузере
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no app on the device opens this link
                    }
                    return true;
                }
                return url.startsWith("custom");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // This overload checks only the scheme. Below Lollipop it always returns false,
                // and a URL with no scheme also loads in the WebView.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String scheme = request.getUrl().getScheme();

                     if (scheme == null)
                        return false;

                    else if (scheme.startsWith("http") || scheme.startsWith("mailto")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        try {
                            view.getContext().startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // no app on the device opens this link
                        }
                        return true;
                    }
                    return scheme.startsWith("custom");
                }

                return false;
            }
        });

        htmlView.loadUrl(htmlUrl);

        // JavaScript must be on for the set_font_size call made in applyFontSize.
        htmlView.getSettings().setJavaScriptEnabled(true);
        htmlView.getSettings().setAllowContentAccess(true);
        htmlView.getSettings().setAllowFileAccess(true);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the item first, including the home/up button shown in
        // onCreate. Other items go to the base class.
        if (getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppHelper helper = AppHelper.Companion.getInstance();
        // Uses the URL after any "_en" rewrite, so the English and Russian pages can give
        // different names.
        String logEventName = helper.getPageName(htmlUrl);
        NavigationManager nv = NavigationManager.getInstance(this);
        nv.openSection(logEventName);
    }

    public final static Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }
    }
}
