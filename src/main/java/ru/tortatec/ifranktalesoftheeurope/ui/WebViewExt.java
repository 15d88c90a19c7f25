/*
 * A WebView that passes its scroll changes and vertical over-scroll hits on to one registered
 * ScrollListener. The platform calls onScrollChanged and onOverScrolled, and each call is
 * forwarded with this view attached. A single listener field holds the target; the setter replaces
 * it, and while it is null both callbacks do nothing.
 */
package ru.tortatec.ifranktalesoftheeurope.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public final class WebViewExt extends WebView {
    public interface ScrollListener {
        void onScrollChanged2(WebView webView, int x, int y, int oldX, int oldY);

        void onOverScrolled2(WebView webView, int offset);
    }

    private ScrollListener scrollListener = null;

    public WebViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Only vertical clamping is reported. A scrollY at or below zero means the top edge and
        // gives -1; any other value means the bottom and gives 1. For example, scrollY 0 gives -1
        // and scrollY 480 gives 1.
        if (!clampedY) return;
        int offset = scrollY <= 0 ? -1 : 1;
        if (scrollListener != null) {
            scrollListener.onOverScrolled2(this, offset);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged2(this, l, t, oldl, oldt);
        }
    }

    /**
     * Replaces any earlier listener, so only the latest one is called. Passing null turns both
     * callbacks off.
     */
    public final void setOnScrollChangeListenerExt(final ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public final static Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

    }
}
