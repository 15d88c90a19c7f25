/*
 * Shows a book page in a master WebView and fills a detail WebView from a template file in the
 * book's folder, controlling both through javascript: URLs. Which page to show comes from
 * NavigationManager; if its book is not loaded yet, the fragment registers as observer and retries
 * from onTaskComplete. Links with a custom scheme carry para_id, noteText and detail query values,
 * which move the current paragraph, open a note panel and push text into the detail view. Scroll
 * callbacks move a progress thumb, and over-scrolling at either end blinks an arrow on a Timer
 * and, if the pull continues, opens the first or last paragraph of the section. The pageReady flag
 * is shared by all of this: scripts that need the loaded page are sent only while it is true.
 */
package ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.book.Book2;
import app.book.LoadCallback;
import app.book.MediaItem;
import app.book.Note;
import app.navigation.AppHelper;
import app.navigation.NavigationManager;
import app.viewmodel.NotesViewModel;

import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ru.tortatec.ifranktalesoftheeurope.ui.WebViewExt;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.BaseActivity;

/**
 * Receives load completion through LoadCallback and scroll and over-scroll events through
 * WebViewExt.ScrollListener, the latter only while the fragment is attached as the master view's
 * listener.
 */
public class MasterBookFragment extends Fragment implements LoadCallback, WebViewExt.ScrollListener {
    public String bookId;
    /**
     * When null, onResume asks the navigator for a page to load; when set, onResume only
     * reattaches the scroll listener.
     */
    public String parId;
    private NavigationManager navigator;
    private WebViewExt masterWebView;
    private WebView detailWebView;
    private View noteWindow;
    private EditText noteEdit;
    private ImageView pullArrowUp, pullArrowDown, progressThumb;
    private Timer blinkTimer;
    private ArrowBlinkTask blinkTask;
    /**
     * File URL last given to the master view; comparing against it lets a move within the same
     * file use a script instead of a reload.
     */
    private String loadedUrl;
    /**
     * Cleared by onPageStarted of either view, because both share webClient, and set once
     * onPageFinished has sent its start-up script to the master page.
     */
    private boolean pageReady;
    private DetailCallback detailCallback;
    /**
     * isDetailShown picks which show_detailed call runs after a page loads, and setParId receives
     * paragraph ids taken from custom links.
     */
    public interface DetailCallback {
        boolean isDetailShown();
        void setParId(String parId);
    }
    public static MasterBookFragment newInstance(String bookId) {
        Bundle args = new Bundle();
        args.putString("BOOK_ID", bookId);
        MasterBookFragment fragment = new MasterBookFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bookId = getArguments().getString("BOOK_ID");
            parId = getArguments().getString("PAR_ID");
            pageReady = false;
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_book, container, false);
        masterWebView = view.findViewById(R.id.master_html_webview);
        masterWebView.getSettings().setJavaScriptEnabled(true);
        masterWebView.getSettings().setAllowContentAccess(true);
        masterWebView.getSettings().setAllowFileAccess(true);
        // The same client serves both views, so its callbacks check which view they were called
        // for.
        masterWebView.setWebViewClient(webClient);

        detailWebView = view.findViewById(R.id.detail_html_webview);
        if (detailWebView != null) {
            detailWebView.getSettings().setJavaScriptEnabled(true);
            detailWebView.getSettings().setAllowContentAccess(true);
            detailWebView.getSettings().setAllowFileAccess(true);
            detailWebView.setWebViewClient(webClient);
            // The template is loaded once here; its later content arrives only through scripts
            // from applyCustomUri.
            if (bookId != null) {
                File bookPath = BookManager.getInstance(getContext()).getBookFile(bookId);
                String fileUrl = String.format("file://%s",new File(bookPath, "detailed_template000.html").getAbsolutePath());
                detailWebView.loadUrl(fileUrl);
            }
        }
        TextView loadingLabel = view.findViewById(R.id.loading_label);
        loadingLabel.setTypeface(AppHelper.Companion.getInstance().getDefaultTypeface(), Typeface.NORMAL);
        // заметка
        noteWindow = view.findViewById(R.id.note_window);
        noteEdit = view.findViewById(R.id.note_edit);
        noteWindow.setVisibility(View.INVISIBLE);
        noteWindow.setClickable(true);
        noteWindow.setOnClickListener(this::onNoteWindowClick);
        // индикаторы листания
        progressThumb = view.findViewById(R.id.progress_thumb);
        pullArrowUp = view.findViewById(R.id.pull_arrow_up);
        pullArrowDown = view.findViewById(R.id.pull_arrow_down);
        navigator = NavigationManager.getInstance(view.getContext());
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Drops leftover focus so the keyboard does not reappear while no note is open.
        if ((noteWindow != null) && (noteWindow.getVisibility() != View.VISIBLE))
            noteEdit.clearFocus();
        if (parId == null) {
            String url = navigator.getBookPage();
            if (url != null)
                loadBookPage(url);
        } else
            masterWebView.setOnScrollChangeListenerExt(this);
    }

    /**
     * A y of -1 means the top edge and any other value the bottom. With no timer, blinking starts;
     * a pull in the same direction postpones the idle stop; a pull the other way only stops the
     * blink, so a new one starts on the next event.
     */
    @Override
    public void onOverScrolled2(WebView view, int y) {
        boolean up = (y == -1);
        if (blinkTimer != null) {
            if ((blinkTask != null) && (blinkTask.up == up)) {
                blinkTask.extendHold();
            }
            else
                stopBlink();
        } else
            startBlink(up);
    }
    @Override
    public void onStop() {
        super.onStop();
        // Hiding here also saves an open non-empty note before the fragment stops.
        hideNoteWindow();
        navigator.setObserver(null);
        masterWebView.setOnScrollChangeListenerExt(null);
    }
    private void onNoteWindowClick(View view) {
        // Taps on the panel around the editor close it.
        if (view != noteEdit)
            hideNoteWindow();
    }
    public void hideNoteWindow() {
        if (noteWindow != null) {
            Note note = (Note)noteWindow.getTag();
            int panelHeight = noteWindow.findViewById(R.id.note_bg).getHeight();
            // A panel not yet measured reports 0, so a fixed height is used to keep it off screen.
            if (panelHeight == 0)
                panelHeight = 176;
            BaseActivity.hideKeyboard(getActivity(), getView(), noteEdit);
            noteEdit.clearFocus();
            // Saving and the slide-up animation need a note set by showNote and a detail callback;
            // otherwise the panel is only hidden at once.
            if ((note != null) && (detailCallback != null)) {
                if (!note.isEmpty()) {
                    note.updateText(noteEdit.getText().toString());
                    ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());
                    NotesViewModel model = viewModelProvider.get(NotesViewModel.class);
                    model.saveNote(note);
                }
                // Clearing the tag keeps a second hide from saving the same note again.
                noteWindow.setTag(null);
                noteWindow.animate().translationY(-panelHeight).setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        noteWindow.setVisibility(View.INVISIBLE);
                    }
                });
            } else if (noteWindow.getVisibility() != View.INVISIBLE) {
                noteWindow.setVisibility(View.INVISIBLE);
                noteWindow.setTranslationY(-panelHeight);
            }
        }
    }
    public void showNote(Note note) {
        // A note arriving while the panel is visible is ignored rather than replacing the one
        // being edited.
        if ((noteWindow != null) && (note != null) && (noteWindow.getVisibility() != View.VISIBLE)) {
            int height = noteWindow.findViewById(R.id.note_bg).getHeight();
            noteWindow.setTranslationY(-height);
            noteEdit.setText(note.text);
            // An empty note leaves the editor not focusable, so its text can be read but not typed
            // into.
            noteEdit.setFocusable(!note.isEmpty());
            noteEdit.setFocusableInTouchMode(!note.isEmpty());
            noteWindow.setVisibility(View.VISIBLE);
            noteWindow.setTag(note);
            noteWindow.animate().translationY(0).setListener(null);
        }
    }

    public void setDetailShown(boolean show) {
        // Before the page is ready the call is dropped; onPageFinished then applies the state from
        // detailCallback instead.
        if (pageReady) {
            String url = String.format("javascript:ssn_ru_f_show_detailed(%s); ", show ? "true" : "false");
            masterWebView.loadUrl(url);
        }
    }
    public void setDetailCallback(DetailCallback callbacks) {
        detailCallback = callbacks;
    }

    @Override
    public void onTaskComplete(Object result, int mode, float userTime) {
        // Only mode 0 is handled, treated as the book having finished loading; the media controls
        // are refreshed before the page is requested again.
        if (mode == 0)  {
            String url = navigator.getBookPage();
            if (isAdded()) {
                MediaControlFragment2 mediaFragment = (MediaControlFragment2) getParentFragmentManager().findFragmentById(R.id.media_control_fragment);
                if (mediaFragment != null)
                    mediaFragment.updateUi();
            }
            if (url != null)
                loadBookPage(url);
        }
    }
    public void loadBookPage(String pageName) {
        if (pageName == null)
            return;
        if (getView() == null)
            return;
        if (masterWebView != null) {
            // While the book is not loaded the fragment registers as observer, and onTaskComplete
            // calls back into this method later.
            if (navigator.delegate.isLoaded()) {
                // книга загружена
                navigator.setObserver(null);
                String url = "file://" + navigator.delegate.getAudioFilePath(pageName);
                // A different file needs a full load. The scroll listener stays off until a detail
                // link or onResume attaches it again.
                if (!TextUtils.equals(url, loadedUrl)) {   // если страница еще не загружена, в том числе при смене книги
                    loadedUrl = url;
                    masterWebView.setOnScrollChangeListenerExt(null);
                    masterWebView.loadUrl(loadedUrl);
                } else if (!TextUtils.equals(pageName, parId)) {   // перейти к месту парагафа
                    parId = pageName;
                    // If the page is still loading, only parId changes; onPageFinished then moves
                    // to the navigator's current page on its own.
                    if (pageReady) {
                        String script = String.format("javascript:ssn_ru_f_set_par_id_from_outside('%s'); ", pageName);
                        masterWebView.loadUrl(script);
                    }
                }
            } else
                navigator.setObserver(this);
        }
    }
    private final WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String urlNewString, Bitmap bitmap) {
            pageReady = false;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // The detail template needs no start-up script, so its completion must not touch
            // pageReady or the master page.
            if (view == detailWebView)
                return;
            Context context = view.getContext();
            NavigationManager nav = NavigationManager.getInstance(context);
            String pageBuffer = nav.getBookPage();
            // With no current page nothing is sent and pageReady stays false, so later scripts are
            // dropped until the next load.
            if (pageBuffer != null) {
                parId = pageBuffer;
                // The system font scale times 16 gives the page font size; a scale of 1.3 gives
                // 20.8, sent as 20 after the int cast.
                float size = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1) * 16;
                String script;
                if (detailCallback != null && detailCallback.isDetailShown())
                    script = String.format(Locale.getDefault(),"javascript:set_font_size(%d);ssn_ru_f_show_detailed(true); ssn_ru_f_set_par_id_from_outside('%s'); ", (int)size, pageBuffer);
                else
                    script = String.format(Locale.getDefault(),"javascript:set_font_size(%d);ssn_ru_f_show_detailed(false); ssn_ru_f_set_par_id_from_outside('%s');  ", (int)size, pageBuffer);
                masterWebView.loadUrl(script);
                pageReady = true;
                if (masterWebView != null)
                    masterWebView.setVisibility(View.VISIBLE);
                if (detailWebView != null)
                    detailWebView.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Below Lollipop this returns false, so the WebView loads the URL itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return handleUri(request.getUrl());
            return false;
        }
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }
        boolean handleUri(Uri uri) {
            String scheme = uri.getScheme();
            if (scheme == null)
                return false;
            // The http prefix also matches https; these links and mailto open in another app, and
            // the WebView does not load them.
            if (scheme.startsWith("http") || scheme.startsWith("mailto")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                requireContext().startActivity(intent);
                return true;
            } else if (scheme.startsWith("custom")) {
                applyCustomUri(uri);
                if (uri.getQueryParameterNames().contains("detail")) {
                    // A detail link turns on scroll tracking, and the delayed call places the
                    // progress thumb without waiting for the user to scroll.
                    masterWebView.setOnScrollChangeListenerExt(MasterBookFragment.this);
                    (new Handler(Looper.getMainLooper())).postDelayed(this::notifyScroll, 200);
                }
                return true;
            }
            return false;
        }
        private void notifyScroll() {
            onScrollChanged2(masterWebView,masterWebView.getScrollX(),masterWebView.getScrollY(),0,0);
        }
    };
    /**
     * Handles the query of a custom link; each of the three values is optional and processed on
     * its own.
     */
    void applyCustomUri(Uri uri) {
        String paraId = uri.getQueryParameter("para_id");
        String noteString = uri.getQueryParameter("noteText");
        if (noteString != null) {
            // A '+' in the Base64 text arrives as a space after query decoding, so it is restored
            // first.
            String noteText = new String(Base64.decode(noteString.replace(' ','+'), Base64.DEFAULT));
            // The note text sits in the second constructor argument, which showNote then puts into
            // the editor.
            Note note = new Note("", noteText, 0L);
            showNote(note);
        }
        if (paraId != null) {
            parId = paraId;
            // Passes the paragraph on so the detail side follows the same place.
            if (detailCallback != null)
                detailCallback.setParId(paraId);
        }
        if (detailWebView != null) {
            String detailString = uri.getQueryParameter("detail");
            if (detailString != null) {
                float size = Settings.System.getFloat(detailWebView.getContext().getContentResolver(), Settings.System.FONT_SCALE, 1) * 16;
                // The value is put inside single quotes in the script as received, apart from the
                // restored plus signs.
                String script = String.format(Locale.getDefault(),"javascript:ssn_ru_f_show_b64_text('%s');set_font_size(%d);", detailString.replace(' ','+'), (int)size);
                detailWebView.loadUrl(script);
            }
        }
    }

    @Override
    public void onScrollChanged2(WebView view, int l, int t, int oldl, int oldt) {
        if (view == null)
            return;
        // The thumb is only updated while the view shows the file of the navigator's current page;
        // other files and empty file names return early.
        String pageBuffer = NavigationManager.getInstance(view.getContext()).getBookPage();
        String url = view.getUrl();
        if (url == null)
            return;
        String file = url.substring(url.lastIndexOf('/')+1);
        if (file.length() == 0)
            return;
        String fileUrl = navigator.delegate.getAudioFileName(pageBuffer);
        if (!TextUtils.equals(fileUrl, file))
            return;
        Pair<Integer,Integer> chapterFromTo = navigator.delegate.getSectionRange(fileUrl);
        // индикатор положения в книге
        int total = navigator.delegate.getSectionRange(null).second;
        if (total > 0 && chapterFromTo != null && progressThumb != null) {
            int pageHeight = view.getHeight();
            // The content height is in CSS pixels, so it is scaled by the density to the pixels of
            // t and the view height. The 0.01 keeps the division finite when the content exactly
            // fills the view. With content 2000 px, view 800 and t 599, shift is 600 / 1200.01,
            // about 0.5, and it is capped at 1.
            float shift = (t + 1) / (view.getContentHeight() * view.getResources().getDisplayMetrics().density - pageHeight + 0.01f);
            shift = shift > 1 ? 1 : shift;
            // Progress is the section start plus the scrolled share of the section length, over
            // the book total: start 10, length 5, total 50 and shift 0.5 give 12.5 / 50 = 0.25.
            float overall = (shift * chapterFromTo.second + chapterFromTo.first + 0.0f) / (total + 0.0f);
            progressThumb.setVisibility(View.VISIBLE);
            // The track is the view height less the thumb and twice its top margin: 800 - 40 - 2 *
            // 10 = 740, so 0.25 puts the thumb at 185.
            progressThumb.setTranslationY((pageHeight - progressThumb.getHeight() - 2.0f * ((ViewGroup.MarginLayoutParams) progressThumb.getLayoutParams()).topMargin) * overall);
        }
    }
    /**
     * The target is the first paragraph of the current section for an upward pull and the last one
     * for a downward pull; with none, nothing starts and the next over-scroll tries again.
     */
    void startBlink(boolean up) {
        ImageView arrow = up ? pullArrowUp : pullArrowDown;
        Book2 book = navigator.delegate;
        String fileUrl = book.getAudioFileName(parId);
        MediaItem item = (up ? book.getSectionFirstParagraph(fileUrl) : book.getSectionEndParagraph(fileUrl));
        if (item == null)
            return;
        if (arrow != null)
            arrow.setVisibility(View.VISIBLE);
        blinkTimer = new Timer();
        blinkTask = new ArrowBlinkTask(up, item);
        // Checks the deadlines every 100 ms from 100 ms after the start, on the timer's own
        // thread.
        blinkTimer.schedule(blinkTask,100,100);
    }
    /**
     * Safe to call repeatedly; it also serves as the idle stop posted by the blink task, and it
     * hides both arrows whichever was shown.
     */
    void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
        if (blinkTask != null)
            blinkTask = null;
        if (pullArrowDown != null)
            pullArrowDown.setVisibility(View.INVISIBLE);
        if (pullArrowUp != null)
            pullArrowUp.setVisibility(View.INVISIBLE);
    }
    /**
     * Opens the target only if the pull lasts 800 ms; if 300 ms pass without extendHold, it stops
     * instead. Started at 0 with pulls at 200, 450 and 700, idleAt moves to 500, 750 and 1000, so
     * the check at 800 reaches hideAt first and opens the book.
     */
    class ArrowBlinkTask extends TimerTask {
        long hideAt;
        long idleAt;
        boolean up;
        MediaItem target;
        ArrowBlinkTask(boolean up, MediaItem target) {
            this.up = up;
            long time = Calendar.getInstance().getTimeInMillis();
            hideAt = time + 800;
            idleAt = time + 300;
            this.target = target;
        }
        private void finishBlink() {
            stopBlink();
            if (getActivity() != null) {
                AppHelper helper = AppHelper.Companion.getInstance();
                // Opens the same book at the paragraph found when the blink started.
                helper.openBook(getActivity(), bookId, target.parId);
            }
        }
        void extendHold() {
            idleAt = Calendar.getInstance().getTimeInMillis() + 300;
        }
        @Override
        public void run() {
            long now = Calendar.getInstance().getTimeInMillis();
            // The result is posted to the main thread because stopBlink and openBook change views
            // and need the activity.
            Handler handler = new Handler(Looper.getMainLooper());
            // The hideAt check comes first, so once 800 ms have passed the book opens even if the
            // idle deadline has also passed.
            if (now >= hideAt)
                handler.postDelayed(this::finishBlink, 1);
            else if (now >= idleAt)
                handler.postDelayed(MasterBookFragment.this::stopBlink, 1);
        }
    }
}
