/*
 * Stand-in for the Android device, for the README's start command: runs the app under Robolectric,
 * launches LibraryActivity as the launcher does, plays Android's download service for
 * DownloadManager (fetch, write the destination, mark successful, broadcast ACTION_DOWNLOAD_COMPLETE),
 * lets WorkManager work run, and takes commands on standard input. The app's storage lasts from one
 * start to the next in one folder (see STORAGE). Not a Surefire test (its name does not end in Test):
 * main() starts the bookstore stand-in and runs it.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import bookstore.BookstoreServer;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.LibraryActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = SearchManagerShadow.class)
public class Device {
    /** Where the app's storage is kept between starts; no folder, or an empty one, is a new device. */
    private static final File STORAGE = new File(System.getProperty("device.storage", "target/device-storage"));

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        // view animations run as the screen draws its frames, and end with the view's own onAnimationEnd
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        keep(RuntimeEnvironment.getApplication(), true);
        bindServices(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        stack.push(Robolectric.buildActivity(LibraryActivity.class, launcher).setup().windowFocusChanged(true));
        settle(20);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String cmd = line.split("\\s+", 2)[0];
            String arg = line.length() > cmd.length() ? line.substring(cmd.length()).trim() : "";
            if (cmd.equals("quit")) break;
            try {
                if (!command(cmd, arg)) continue;
            } catch (Throwable t) {
                System.out.println("error: " + t);
            }
            settle(10);
            print();
        }
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        keep(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * The app's data directory (databases, shared_prefs, files, app_books, ...) and the external storage
     * folder that holds its external files (where downloads go), each with its folder in STORAGE:
     * restored from it at start, or saved to it at the end, replacing it.
     */
    private static void keep(Context app, boolean restore) throws IOException {
        File[][] places = {{app.getDataDir(), new File(STORAGE, "data")},
                {app.getExternalFilesDir(null).getParentFile(), new File(STORAGE, "external")}};
        for (File[] place : places) {
            if (restore) {
                copy(place[1].toPath(), place[0].toPath());
                continue;
            }
            if (place[1].exists()) {
                try (Stream<Path> old = Files.walk(place[1].toPath())) {
                    old.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
            copy(place[0].toPath(), place[1].toPath());
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private Activity current() {
        return stack.peek().get();
    }

    /** The windows the user sees, bottom to top: the current activity, then its showing dialogs and drop-downs. */
    private List<View> windows() {
        List<View> shown = new ArrayList<>();
        shown.add(current().getWindow().getDecorView());
        Set<View> activities = new HashSet<>();
        for (ActivityController<? extends Activity> c : stack) activities.add(c.get().getWindow().getDecorView());
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!activities.contains(w) && w.isShown()) shown.add(w);
        }
        return shown;
    }

    /** The view with that id name, text or description, in the top window that has one. */
    private View find(String key) {
        List<View> shown = windows();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = find(shown.get(i), key);
            if (v != null) return v;
        }
        return null;
    }

    /** Runs one command; false when it prints by itself. */
    private boolean command(String cmd, String arg) throws Exception {
        switch (cmd) {
            case "tap": {
                View v = find(arg);
                if (v != null) tap(v);
                else if (!tapLink(current().getWindow().getDecorView(), arg)) System.out.println("no view " + arg);
                return true;
            }
            case "long": {
                View v = find(arg);
                while (v != null && !v.isLongClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
                if (v == null || !v.isEnabled() || !v.performLongClick()) System.out.println("nothing to long-press at " + arg);
                return true;
            }
            case "swipe": {
                int space = arg.lastIndexOf(' ');
                String dir = arg.substring(space + 1);
                View v = space > 0 ? find(arg.substring(0, space)) : null;
                if (v == null || !"left right up down".contains(dir)) System.out.println("usage: swipe ID|TEXT left|right|up|down");
                else if (v instanceof android.webkit.WebView) overScroll(v, dir.equals("down"));
                else swipe(v, dir);
                return true;
            }
            case "type": {
                String[] p = arg.split("\\s+", 2);
                View v = find(p[0]);
                if (v instanceof EditText) type((EditText) v, p.length > 1 ? p[1] : "");
                else System.out.println("no field " + p[0]);
                return true;
            }
            case "menu": {
                int id = current().getResources().getIdentifier(arg, "id", current().getPackageName());
                if (id == 0 || !shadowOf(current()).clickMenuItem(id)) System.out.println("no menu item " + arg);
                return true;
            }
            case "search": {
                // The search always goes to the current activity; Android's search sends it to the
                // activity that the searchable configuration names.
                current().startActivity(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, arg)
                        .setClass(current(), current().getClass()));
                return true;
            }
            case "back":
                current().onBackPressed();
                return true;
            case "wait":
                long until = System.currentTimeMillis() + (arg.isEmpty() ? 3000 : Long.parseLong(arg));
                while (System.currentTimeMillis() < until) settle(5);
                return true;
            case "screen":
                return true;
            case "png":
                png(arg.isEmpty() ? "target/screen.png" : arg);
                return false;
            default:
                System.out.println("commands: tap ID|TEXT, long ID|TEXT, swipe ID|TEXT left|right|up|down, type ID TEXT, menu ID, search TEXT, back, wait [MS], screen, png [FILE], quit");
                return false;
        }
    }

    /** As a finger does: the nearest view that takes the click, or the list item under it. */
    private static void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView && !c.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                return;
            }
            // a disabled view takes the touch and does nothing with it
            if (c.isClickable() && (!c.isEnabled() || c.performClick())) return;
        }
    }

    /** As a keyboard types: the field takes focus, is cleared, and gets the text a character at a time. */
    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText("");
        InputConnection ic = field.onCreateInputConnection(new EditorInfo());
        text.codePoints().forEach(c -> ic.commitText(new String(Character.toChars(c)), 1));
    }

    /** A finger across the view, from a tenth to nine tenths of it, with the clock moving between events. */
    private void swipe(View v, String dir) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x0 = at[0] + v.getWidth() / 2f, y0 = at[1] + v.getHeight() / 2f, x1 = x0, y1 = y0;
        float w = v.getWidth() * 0.4f, h = v.getHeight() * 0.4f;
        if (dir.equals("left")) { x0 += w; x1 -= w; }
        if (dir.equals("right")) { x0 -= w; x1 += w; }
        if (dir.equals("up")) { y0 += h; y1 -= h; }
        if (dir.equals("down")) { y0 -= h; y1 += h; }
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) touch(root, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        touch(root, down, MotionEvent.ACTION_UP, x1, y1);
    }

    private static void touch(View root, long down, int action, float x, float y) {
        if (action != MotionEvent.ACTION_DOWN) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Plays the web engine, which Robolectric lacks: the page is held pulled past its top or bottom
     * edge for about a second, reported as the engine reports it, while the clock moves on.
     */
    private void overScroll(View web, boolean top) throws Exception {
        java.lang.reflect.Method over = View.class.getDeclaredMethod("onOverScrolled", int.class, int.class, boolean.class, boolean.class);
        over.setAccessible(true);
        long until = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < until) {
            // clamped at the top: scroll position 0; at the bottom: a position past it
            over.invoke(web, 0, top ? 0 : Math.max(1, web.getHeight()), false, true);
            settle(1);
        }
    }

    /** Lets the main looper, background threads, new activities and downloads move on. */
    private void settle(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            // the clock moves too, so that animations and delayed messages run
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(30);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && chooseAccount(next)) next = null;
            // Implicit intents, with no component, are dropped here; Android would resolve them to
            // a matching activity or show a chooser.
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                int mode = current().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode;
                // Only single-top reuse is played: flags such as FLAG_ACTIVITY_CLEAR_TOP and
                // singleTask or singleInstance modes still push a new copy on the stack, where
                // Android would return to the existing activity.
                if (cls == current().getClass() && (mode == ActivityInfo.LAUNCH_SINGLE_TOP
                        || (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
                    // the activity on top takes the intent itself, as Android hands it on
                    stack.peek().newIntent(next);
                } else {
                    stack.peek().pause().stop();
                    stack.push(Robolectric.buildActivity(cls, next).setup().windowFocusChanged(true));
                }
            }
            // The finishing activity's result is not handed on: unlike Android, the activity below
            // gets no onActivityResult even when it started this one for a result.
            if (stack.peek() != null && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty()) {
                    System.out.println("app closed");
                    keep(RuntimeEnvironment.getApplication(), false);
                    System.exit(0);
                }
                stack.peek().restart().resume().windowFocusChanged(true);
            }
            DownloadService.run(RuntimeEnvironment.getApplication());
            registerSoundDurations(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir));
            if (stack.peek() != null) {
                View root = current().getWindow().getDecorView();
                finishPageLoads(root);
                // a frame is drawn at the clock's time, as the screen does, so that scrolling views (the
                // drawer) and view animations move on
                if (root.getWidth() > 0) {
                    ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                    root.draw(new Canvas(frame(root)));
                }
            }
        }
    }

    /**
     * Plays Android's account chooser: the device holds one Google account (system property
     * device.account) and the user picks it; the activity that asked gets it as its result.
     */
    private boolean chooseAccount(Intent intent) {
        Intent chooser = android.accounts.AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null);
        if (!chooser.getComponent().equals(intent.getComponent())) return false;
        // The chooser intent's arguments, such as the allowed account types, are not read: this
        // one account is returned for any request, where Android lists only accounts of the
        // allowed types and lets the user cancel.
        Intent picked = new Intent()
                .putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, System.getProperty("device.account", "reader@example.com"))
                .putExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(current()).receiveResult(intent, Activity.RESULT_OK, picked);
        return true;
    }

    private Bitmap frame;

    private Bitmap frame(View root) {
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        return frame;
    }

    private static final java.util.Map<android.webkit.WebView, Object> loaded = new java.util.WeakHashMap<>();

    /**
     * Plays the web engine: when a WebView's page (not a javascript: call) changes, its client
     * hears onPageStarted / onPageFinished as on a device.
     */
    public static void finishPageLoads(View v) {
        if (v instanceof android.webkit.WebView) {
            android.webkit.WebView w = (android.webkit.WebView) v;
            String url = shadowOf(w).getLastLoadedUrl();
            Object page = url != null && !url.startsWith("javascript:") ? url : shadowOf(w).getLastLoadDataWithBaseURL();
            android.webkit.WebViewClient client = shadowOf(w).getWebViewClient();
            // Callbacks come only when the page differs from the last one seen, so reloading the
            // same URL reports nothing, where Android's engine reports every load; both callbacks
            // also arrive at once, with no loading time between them.
            if (page != null && !page.equals(loaded.get(w)) && client != null) {
                loaded.put(w, page);
                String pageUrl = url != null && !url.startsWith("javascript:") ? url : "about:blank";
                client.onPageStarted(w, pageUrl, null);
                client.onPageFinished(w, pageUrl);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) finishPageLoads(g.getChildAt(i));
        }
    }

    /**
     * Only links written exactly as <a href="...">text</a> are found, and only &amp; is decoded in
     * their URL, where the web engine takes any markup and any entity.
     */
    private static final java.util.regex.Pattern LINK = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>");

    /** Plays the web engine for a tap on a link of a shown page: its client is asked to take the URL first. */
    private static boolean tapLink(View v, String text) throws Exception {
        if (v instanceof android.webkit.WebView && v.isShown() && loaded.get(v) instanceof String
                && ((String) loaded.get(v)).startsWith("file://")) {
            android.webkit.WebView w = (android.webkit.WebView) v;
            String page = new String(java.nio.file.Files.readAllBytes(new File(Uri.parse((String) loaded.get(w)).getPath()).toPath()), StandardCharsets.UTF_8);
            for (java.util.regex.Matcher m = LINK.matcher(page); m.find(); ) {
                if (!m.group(2).equals(text)) continue;
                String url = m.group(1).replace("&amp;", "&");
                if (!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url)) w.loadUrl(url);
                return true;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tapLink(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() > 0 && key.equals(idName(v))) return v;
        if (v instanceof TextView && key.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (key.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private void print() {
        System.out.println("activity: " + current().getClass().getSimpleName()
                + (current().getTitle() != null ? " \"" + current().getTitle() + "\"" : ""));
        List<View> shown = windows();
        print(shown.get(0), "");
        for (View w : shown.subList(1, shown.size())) {
            int type = ((WindowManager.LayoutParams) w.getLayoutParams()).type;
            boolean dropDown = type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
            System.out.println(dropDown ? "drop-down:" : "dialog:");
            print(w, "  ");
        }
        List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (android.widget.Toast t : toasts.subList(toastsSeen, toasts.size())) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(t), "text"));
        }
        toastsSeen = toasts.size();
        System.out.flush();
    }

    private int toastsSeen;

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? idName(v) : null;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (v instanceof android.webkit.WebView && loaded.get(v) instanceof String) text = "page " + Uri.parse((String) loaded.get(v)).getLastPathSegment();
        boolean shown = id != null || (text != null && text.length() > 0);
        if (shown) {
            System.out.println(indent + v.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null && text.length() > 0 ? " \"" + text + "\"" : "")
                    + state(v) + (v.isEnabled() ? "" : " (disabled)"));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), shown ? indent + "  " : indent);
        }
    }

    /** What a user sees of a control's state: its image, check mark, progress or spinner. */
    private static String state(View v) {
        String state = "";
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            if (res > 0) state += " [" + v.getResources().getResourceEntryName(res) + "]";
        }
        if (v instanceof CompoundButton) state += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
        if (v instanceof SeekBar) state += " " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax();
        if (v instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) v).isRefreshing()) state += " (refreshing)";
        return state;
    }

    private void png(String file) throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("no picture: Robolectric's native graphics is not available on this machine");
            return;
        }
        View root = current().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    /**
     * Plays the system's binding of the app's media browser services: each is created and its binder
     * is what bindService hands to the app (Robolectric alone hands a null binder).
     */
    @SuppressWarnings("unchecked")
    public static void bindServices(Context context) throws Exception {
        MediaSessionService.install(context);
        Intent browse = new Intent("android.media.browse.MediaBrowserService").setPackage(context.getPackageName());
        for (android.content.pm.ResolveInfo r : context.getPackageManager().queryIntentServices(browse, 0)) {
            Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(r.serviceInfo.name);
            android.content.ComponentName name = new android.content.ComponentName(context, cls);
            Intent bind = new Intent(browse).setComponent(name);
            // Each service is created once, here, and never destroyed, so every bind gets the same
            // binder; Android creates a service on its first bind and destroys it once all clients
            // unbind.
            android.app.Service service = Robolectric.buildService(cls, bind).create().get();
            shadowOf((android.app.Application) context.getApplicationContext())
                    .setComponentNameAndServiceForBindService(name, service.onBind(bind));
        }
    }

    private static final Set<String> measured = new HashSet<>();

    /**
     * Plays the media framework's metadata reader for the MP3 files below dir: their duration, from
     * the bit rate in the first frame header (constant bit rate MPEG-1 Layer III).
     */
    public static void registerSoundDurations(File dir) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                registerSoundDurations(f);
            } else if (f.getName().endsWith(".mp3") && measured.add(f.getAbsolutePath())) {
                byte[] head = new byte[4];
                try (InputStream in = new java.io.FileInputStream(f)) {
                    if (in.read(head) < 4) continue;
                }
                int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
                int index = (head[2] >> 4) & 0x0F;
                // A file whose first byte is not a frame sync, such as one that opens with an ID3
                // tag, gets no duration, though Android's retriever reads such files.
                if ((head[0] & 0xFF) != 0xFF || index == 0 || index >= kbps.length) continue;
                // Bits over kilobits per second give milliseconds: index 9 gives 128, so a
                // 1,280,000-byte file gives 1,280,000 × 8 / 128 = 80,000 ms. The whole file
                // counts, tags included, and a variable bit rate file is timed by its first
                // frame's rate, where Android's reader measures the audio itself.
                long ms = f.length() * 8 / kbps[index];
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(),
                        android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
            }
        }
    }

    /** Plays Android's download service for the requests the app enqueued. */
    public static final class DownloadService {
        private static final Set<DownloadManager.Request> done = new HashSet<>();

        private DownloadService() {
        }

        /** Completes every request not yet handled: fetch, write, mark, broadcast. */
        public static void run(Context context) throws Exception {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager shadow = shadowOf(dm);
            for (long id = 0; id <= shadow.getRequestCount() + done.size() + 1; id++) {
                DownloadManager.Request request = shadow.getRequest(id);
                if (request == null || !done.add(request)) continue;
                ShadowDownloadManager.ShadowRequest r = shadowOf(request);
                boolean ok = fetch(r.getUri(), r.getDestination());
                File dest = r.getDestination() != null ? new File(r.getDestination().getPath()) : null;
                // A request goes straight to successful or failed in one round; Android's service
                // passes through pending and running, with the bytes so far growing, and retries
                // on network errors.
                r.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
                long size = ok && dest != null ? dest.length() : 0;
                r.setTotalSize(size);
                r.setBytesSoFar(size);
                context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .setPackage(context.getPackageName())
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }

        private static boolean fetch(Uri uri, Uri destination) {
            // Without a destination the download fails here; Android's service would keep the file
            // in its own cache.
            if (destination == null) return false;
            try {
                // Headers the app added to the request are not sent, where Android's service sends
                // them with the request.
                HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                if (c.getResponseCode() != 200) return false;
                File dest = new File(destination.getPath());
                dest.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                    in.transferTo(out);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** The start command: the bookstore stand-in on a free port, the app pointed at it, then the device. */
    public static void main(String[] args) throws Exception {
        BookstoreServer server = BookstoreServer.start(0, BookstoreServer.defaultData());
        System.setProperty("ifrank.server", server.baseUrl());
        System.out.println("bookstore stand-in at " + server.baseUrl());
        String arch = System.getProperty("os.arch");
        boolean nativeOk = arch.equals("amd64") || arch.equals("x86_64");
        System.setProperty("robolectric.graphicsMode", nativeOk ? "NATIVE" : "LEGACY");
        Result r = JUnitCore.runClasses(Device.class);
        for (Failure f : r.getFailures()) System.out.println("FAILURE: " + f.getTrace());
        server.stop();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
