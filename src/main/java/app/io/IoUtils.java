/*
 * Static helpers that fetch data over HTTP(S), read and write text files and assets, manage the
 * platform HTTP response cache, and unpack zip streams. The byte download and the text request
 * follow one pattern: an optional cache-only attempt, then a fresh network connection with
 * 20-second timeouts, each connection first passed through applyTls12Factory. Cache mode 1 means
 * cache only with a network fallback on a miss, mode 2 bypasses the cache, and any other value
 * keeps default caching. installHttpCache sets the shared flag that flushHttpCache needs before it
 * does anything. Most I/O failures come back as null or false rather than as exceptions.
 */
package app.io;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

public class IoUtils {
    /**
     * Tag passed to the Log.w calls in the two read methods.
     */
    public static String logTag = "IOUtils: ";

    /**
     * Set only by installHttpCache; while it is false, flushHttpCache returns at once.
     */
    private static boolean httpCacheInstalled = false;

    /**
     * On API levels up to KitKat (19), HTTPS connections get a Tls12SocketFactory so TLS 1.1 and
     * 1.2 are enabled; plain HTTP and newer devices keep the default factory. If the factory
     * cannot be built, the exception is printed and the connection keeps its default factory.
     */
    private static void applyTls12Factory(HttpURLConnection conn) {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && (conn instanceof HttpsURLConnection)) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(new Tls12SocketFactory());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole response body as bytes, or null on any IOException, including connect,
     * HTTP status and read failures. Example: in mode 1 with a cached copy, the body is read from
     * this first connection; without one, that connection is disconnected and a new network
     * connection is opened below.
     */
    public static byte[] downloadBytes(URL url, int cache_mode) {
        byte[] result = null;

        BufferedInputStream in = null;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            applyTls12Factory(connection);

            // The code treats a FileNotFoundException from getInputStream as a cache miss, so in
            // stays null and the network block runs.
            if (cache_mode == 1) { // mode 1: answer from the HTTP cache only
                connection.setUseCaches(true);
                try {
                    connection.addRequestProperty("Cache-Control", "only-if-cached");
                    in = new BufferedInputStream(connection.getInputStream(), 16384);
                } catch (FileNotFoundException e) {
                    // not cached, fall back to the network below
                    connection.disconnect();
                }
            }

            if (in == null) {
                // A fresh connection is needed because the first one was disconnected after a
                // miss, or was never used in other modes.
                connection = (HttpURLConnection) url.openConnection();
                applyTls12Factory(connection);

                // Any mode other than 1 or 2 leaves the connection's default cache behaviour.
                if (cache_mode == 2) { // mode 2: skip the cache
                    connection.setUseCaches(false);
                    connection.addRequestProperty("Cache-Control", "no-cache");
                }

                // The 20000 ms timeouts apply only to this network path, not to the cache-only
                // attempt.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                in = new BufferedInputStream(connection.getInputStream(), 16384);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(baos, 16384);

            byte[] buf = new byte[16384];
            int n;
            while (-1 != (n = in.read(buf))) {
                out.write(buf, 0, n);
            }

            // Without the flush, up to 16384 bytes still held by the BufferedOutputStream would be
            // missing from baos.
            out.flush();
            result = baos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure; the connection is disconnected after its stream is
            // closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * MalformedURLException is an IOException, so an unparsable URI string also yields null.
     */
    public static byte[] downloadBytesFromUrl(String uri, int cache_mode) {
        byte[] res = null;
        URL url;

        try {
            url = new URL(uri);
            res = downloadBytes(url, cache_mode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Decodes an asset as UTF-8 and returns null if opening or reading throws. The buffer is sized
     * from available() and filled by a single read; a read of zero or fewer bytes only logs a
     * warning, and the buffer is still decoded and returned.
     */
    public static String readAssetText(String name, Context context) {
        String ret = "";

        try {
            InputStream is = context.getAssets().open(name);
            int size = is.available();

            byte[] buffer = new byte[size];
            int n = is.read(buffer);
            if (n <=0) {
                Log.w(logTag, "reading file went wrong: " + name);
            }
            is.close();

            ret = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return ret;
    }

    /**
     * A path containing the separator is opened as a file path; a bare name is opened in the app's
     * private files directory, where writeTextFile writes. Returns null on IOException, such as a
     * missing file.
     */
    public static String readFileText(String path, Context context) {
        String ret = "";

        try {
            InputStream is;
            if (path.contains(File.separator)) {
                is = new FileInputStream(path);
            } else {
                is = context.openFileInput(path);
            }

            int size = is.available();

            byte[] buffer = new byte[size];
            int n = is.read(buffer);
            if (n <= 0) {
                Log.w(logTag, "reading file went wrong: " + path);
            }
            is.close();

            ret = new String(buffer, "UTF-8");
        } catch (IOException e) {
            return null;
        }

        return ret;
    }

    /**
     * Mode 3 matches neither 1 nor 2, so the request goes to the network with default caching.
     */
    public static String fetchText(String uri) {
        return fetchText(uri, 3);
    }

    public static String fetchText(String uri, int cache_mode) {
        return requestText(uri, null, cache_mode);
    }

    /**
     * Shared by fetchText and postJson: a GET when postBody is null, otherwise a JSON POST.
     * Returns at most 262144 characters of the body decoded as UTF-8, or null on IOException.
     */
    private static String requestText(String uri, String postBody, int cache_mode) {
        String res = null;

        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;

        try {
            URL uriRequest = new URL(uri);

            urlConnection = (HttpURLConnection) uriRequest.openConnection();
            applyTls12Factory(urlConnection);

            // mode 1: answer from the HTTP cache only
            if (cache_mode == 1) {
                urlConnection.setUseCaches(true);
                try {
                    urlConnection.addRequestProperty("Cache-Control", "only-if-cached");
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (FileNotFoundException e) {
                    // not cached, fall back to the network below
                    urlConnection.disconnect();
                }
            }

            if (in == null) {
                urlConnection = (HttpURLConnection) uriRequest.openConnection();
                applyTls12Factory(urlConnection);

                if (cache_mode == 2) {  // mode 2: skip the cache
                    urlConnection.setUseCaches(false);
                    urlConnection.addRequestProperty("Cache-Control", "no-cache");
                }

                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);

                // The POST happens only on the network path; postJson passes mode 2, so it never
                // takes the cache-only branch. Closing the writer completes the request body
                // before getInputStream sends it.
                if (postBody != null) {
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json");

                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                            urlConnection.getOutputStream());
                    outputStreamWriter.write(postBody);
                    outputStreamWriter.close();
                }

                in = new BufferedInputStream(urlConnection.getInputStream());
            }

            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] buf = new char[262144];
            int nread = 0, len;
    
            // Fills buf until end of stream or until it is full; a 300000-character body yields
            // only its first 262144 characters. The nread check comes first so read is never asked
            // for zero characters.
            while (nread < buf.length && (len = reader.read(buf, nread, buf.length - nread)) != -1) {
                nread += len;
            }

            if (nread != -1) {
                res = new String(buf, 0, Math.min(nread, buf.length));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return res;
    }

    /**
     * Replaces any existing file of that name in the private files directory. Encodes with the
     * platform default charset, while readFileText decodes as UTF-8. Errors are only printed.
     */
    public static void writeTextFile(String filename, String data, Context context) {
        try (OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            os.write(data.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 2 sends no-cache and disables cache use for the POST.
     */
    public static String postJson(String url, String data) {
        return requestText(url, data, 2); // without cache
    }

    /**
     * Reaches HttpResponseCache by reflection and writes the installed cache's pending entries to
     * disk; any exception is swallowed.
     */
    public static void flushHttpCache() {
        if (!httpCacheInstalled) {
            return;
        }
        try {
            Class<?> responseCacheClass = Class.forName("android.net.http.HttpResponseCache");
            Object responseCache = responseCacheClass.getMethod("getInstalled").invoke(null);
            if (responseCache != null) {
                responseCacheClass.getMethod("flush").invoke(responseCache);
            }
        } catch (Exception e) { }
    }

    /**
     * Installs the response cache in the cache directory's http folder with a limit of 8 * 1024 *
     * 1024 = 8388608 bytes. The flag becomes true only if install returned an object; a failure
     * leaves it unchanged.
     */
    public static void installHttpCache(Context context) {
        try {
            File cacheDir = new File(context.getCacheDir(), "http");
            Class<?> responseCacheClass = Class.forName("android.net.http.HttpResponseCache");
            Object responseCache = responseCacheClass
                .getMethod("install", File.class, long.class)
                .invoke(null, cacheDir, 8L * 1024L * 1024L); // 8MB
            httpCacheInstalled = responseCache != null;
        } catch (Exception e) { }
    }

    /**
     * Unpacks each entry of the stream below targetDirectory and returns true only if the whole
     * archive was read without an IOException; files written before a failure stay in place. The
     * zip stream is closed in every case.
     */
    @SuppressWarnings("all")
    public static boolean extractZip(InputStream is, File targetDirectory) {
        boolean success = false;

        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(is))) {
            ZipEntry ze = null;
            byte[] buffer = new byte[8192];
            // Canonical paths resolve ".." and links so the prefix check compares real locations.
            // Example: target /data/x and entry "../y" resolve to /data/y, which fails both checks
            // and aborts extraction.
            String targetPath = targetDirectory.getCanonicalPath();
            // The trailing separator keeps a sibling like /data/xy from passing as inside /data/x.
            String targetPrefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;

            while ((ze = zin.getNextEntry()) != null) {
                File entryFile = new File(targetDirectory, ze.getName());
                String entryPath = entryFile.getCanonicalPath();
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPrefix)) {
                    throw new IOException("Zip entry outside target directory: " + ze.getName());
                }
                // For a file entry its parent directory is created first; an entry without a
                // parent is skipped.
                File dir = ze.isDirectory() ? entryFile : entryFile.getParentFile();
                if (dir == null) {
                    continue;
                }
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Unable to make directory: " + dir.getAbsolutePath());
                if (ze.isDirectory()) {
                    continue;
                }
                try (FileOutputStream fout = new FileOutputStream(entryFile)) {
                    int read;
                    // zin.read returns -1 at the end of the current entry, not of the archive, so
                    // each file receives only its own bytes.
                    while ((read = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, read);
                    }
                }
            }

            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }
}
