/*
 * Stand-in for the Android device, for the README's start command: runs the app under Robolectric,
 * launches LibraryActivity as the launcher does, plays Android's download service for
 * DownloadManager (fetch, write the destination, mark successful, broadcast ACTION_DOWNLOAD_COMPLETE),
 * lets WorkManager work run, and takes commands on standard input. Not a Surefire test (its name
 * does not end in Test): main() starts the bookstore stand-in and runs it.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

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
import org.robolectric.shadows.ShadowDownloadManager;

import bookstore.BookstoreServer;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.LibraryActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Device {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        bindServices(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        stack.push(Robolectric.buildActivity(LibraryActivity.class, launcher).setup());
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
    }

    private Activity current() {
        return stack.peek().get();
    }

    /** What the user sees on top: a showing dialog, or the current activity. */
    private View screen() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /** Runs one command; false when it prints by itself. */
    private boolean command(String cmd, String arg) throws Exception {
        switch (cmd) {
            case "tap": {
                View v = find(screen(), arg);
                if (v == null) System.out.println("no view " + arg);
                else if (!v.performClick()) clickParent(v);
                return true;
            }
            case "type": {
                String[] p = arg.split("\\s+", 2);
                View v = find(screen(), p[0]);
                if (v instanceof EditText) ((EditText) v).setText(p.length > 1 ? p[1] : "");
                else System.out.println("no field " + p[0]);
                return true;
            }
            case "menu": {
                int id = current().getResources().getIdentifier(arg, "id", current().getPackageName());
                if (id == 0 || !shadowOf(current()).clickMenuItem(id)) System.out.println("no menu item " + arg);
                return true;
            }
            case "search": {
                Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, arg)
                        .setClass(current(), current().getClass());
                ActivityController<? extends Activity> top = stack.peek();
                top.newIntent(search);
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
                System.out.println("commands: tap ID|TEXT, type ID TEXT, menu ID, search TEXT, back, wait [MS], screen, png [FILE], quit");
                return false;
        }
    }

    private static void clickParent(View v) {
        for (android.view.ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            if (((View) p).performClick()) return;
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
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                if (stack.peek() != null) stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(cls, next).setup());
            }
            if (stack.peek() != null && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty()) {
                    System.out.println("app closed");
                    System.exit(0);
                }
                stack.peek().restart().resume();
            }
            DownloadService.run(RuntimeEnvironment.getApplication());
            registerSoundDurations(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir));
            if (stack.peek() != null) {
                View root = current().getWindow().getDecorView();
                finishPageLoads(root);
                // a frame is drawn, as the screen does, so that scrolling views (the drawer) move on
                if (root.getWidth() > 0) root.draw(new Canvas(frame(root)));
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
        print(current().getWindow().getDecorView(), "");
        if (screen() != current().getWindow().getDecorView()) {
            System.out.println("dialog:");
            print(screen(), "  ");
        }
        System.out.flush();
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? idName(v) : null;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (v instanceof android.webkit.WebView && loaded.get(v) instanceof String) text = "page " + Uri.parse((String) loaded.get(v)).getLastPathSegment();
        boolean shown = id != null || (text != null && text.length() > 0);
        if (shown) {
            System.out.println(indent + v.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null && text.length() > 0 ? " \"" + text + "\"" : "")
                    + (v.isEnabled() ? "" : " (disabled)"));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), shown ? indent + "  " : indent);
        }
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
                if ((head[0] & 0xFF) != 0xFF || index == 0 || index >= kbps.length) continue;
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
            if (destination == null) return false;
            try {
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
