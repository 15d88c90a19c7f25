/*
 * Stand-in for the bookstore server behind https://bookstore.example/ and https://app.example/,
 * which cannot be had here. A small HTTP server on 127.0.0.1 that serves the book list, a book's
 * about / toc / image metadata and the sample book (and its sound) from a data folder, and answers
 * the free-book, price, order and id requests from its own state. The app is pointed at it with the
 * system property ifrank.server (see README).
 */
package bookstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BookstoreServer {
    private final HttpServer http;
    private final File data;
    /** Download tickets handed out by f.php, by book id. */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    /** Reports and votes received, in order, for whoever wants to look. */
    public final java.util.List<String> received = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    private BookstoreServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static BookstoreServer start(int port, File data) throws IOException {
        return new BookstoreServer(port, data);
    }

    /** The data folder beside this file, found from the working directory (the project root). */
    public static File defaultData() {
        return new File(System.getProperty("bookstore.data", "stubs/server/data"));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String bookId = q.getOrDefault("book_id", "");
        byte[] reply = null;
        String type = "application/json";
        try {
            switch (name) {
                case "get_book_list_json.php":
                    reply = text(new File(data, "books.json"));
                    break;
                case "get_book_meta_data_a.php":
                    reply = meta(bookId, q.getOrDefault("prop_name", ""), q.getOrDefault("meta_name", ""));
                    type = q.getOrDefault("meta_name", "").endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
                    break;
                case "f.php":
                    reply = freeBook(bookId, new String(body, StandardCharsets.UTF_8));
                    break;
                case "d.php":
                case "r.php":
                    if ("POST".equals(ex.getRequestMethod())) {
                        received.add(name + " " + new String(body, StandardCharsets.UTF_8));
                        reply = "{}".getBytes(StandardCharsets.UTF_8);
                    } else {
                        String id = name.equals("d.php") ? bookId : q.getOrDefault("data", "");
                        File book = new File(data, "books/" + id);
                        reply = book.isDirectory() ? zip(book) : null;
                        type = "application/zip";
                    }
                    break;
                case "v.php":
                    // it holds no Google key, so no purchase signature is ever verified: a failure
                    // report whose hash starts at index 23, as the app reads it
                    received.add("v.php " + bookId + " " + new String(body, StandardCharsets.UTF_8));
                    reply = ("FATAL_SIGNATURE_FAILED:" + sha256(bookId)).getBytes(StandardCharsets.UTF_8);
                    break;
                case "s.php":
                    // the address of the sound archive; the app asks for the "_a_32" variant of it, turning
                    // every "_a" of the address into "_a_32", so the address holds no other "_a"
                    if (new File(data, "sound/" + bookId).isDirectory())
                        reply = ("{ \"url\" : \"" + baseUrl() + "sound/" + bookId + "_a.zip\" }").getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    if (path.startsWith("/sound/") && name.endsWith("_a_32.zip")) {
                        File sound = new File(data, "sound/" + name.substring(0, name.length() - "_a_32.zip".length()));
                        reply = sound.isDirectory() ? zip(sound) : null;
                        type = "application/zip";
                    } else {
                        reply = appServer(name, q, new String(body, StandardCharsets.UTF_8));
                    }
            }
        } catch (Exception e) {
            reply = null;
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        }
        ex.close();
    }

    /** Files are served as they are, with {base} replaced by this server's address. */
    private byte[] text(File f) throws IOException {
        if (!f.isFile()) return null;
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                .replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] meta(String bookId, String prop, String metaName) throws IOException {
        File dir = new File(data, "books/" + bookId);
        switch (prop) {
            case "tocList":
                return text(new File(dir, "chapterDetails.json"));
            case "about":
                return text(new File(dir, metaName));
            case "aboutImage":
            case "coverImage":
                File img = new File(dir, metaName);
                if (!img.isFile()) img = new File(dir, metaName.replace("@2x", ""));
                return img.isFile() ? Files.readAllBytes(img.toPath()) : null;
            default:
                return null;
        }
    }

    /** A free book gets a ticket ("hash"); any other book gets a report the app shows as failed. */
    private byte[] freeBook(String bookId, String request) throws Exception {
        received.add("f.php " + bookId + " " + request);
        String list = new String(Files.readAllBytes(new File(data, "books.json").toPath()), StandardCharsets.UTF_8);
        org.json.JSONArray books = new org.json.JSONObject(list).getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            org.json.JSONObject b = books.getJSONObject(i);
            if (b.getString("bookId").equalsIgnoreCase(bookId) && (b.getInt("status") & 0x80) != 0
                    && new File(data, "books/" + bookId).isDirectory()) {
                String ticket = sha256(bookId + ":" + request + ":" + tickets.size());
                tickets.put(bookId, ticket);
                return ("{ \"hash\" : \"" + ticket + "\" }").getBytes(StandardCharsets.UTF_8);
            }
        }
        return "{ \"report\" : \"not_free\" }".getBytes(StandardCharsets.UTF_8);
    }

    /** Prices of a book and of the premium set, customer ids by token, and the orders made. */
    public double basePrice = 990.0, premiumPrice = 1990.0;
    private final Map<String, Integer> customers = new ConcurrentHashMap<>();
    public final Map<Integer, String> orders = new ConcurrentHashMap<>();

    /** app.example requests (b, c, i, l.php): answered from this server's own state. */
    private byte[] appServer(String name, Map<String, String> q, String body) {
        String reply;
        switch (name) {
            case "b.php":
                reply = basePrice + "|" + premiumPrice;
                break;
            case "c.php":
                String t = q.get("t");
                if (t == null || t.isEmpty()) return null;
                reply = String.valueOf(customers.computeIfAbsent(t, k -> customers.size() + 1));
                break;
            case "i.php":
                int order;
                synchronized (orders) {
                    order = orders.size() + 1;
                    orders.put(order, q.getOrDefault("book_id", "") + " " + q.getOrDefault("push", ""));
                }
                reply = order + "|" + basePrice;
                break;
            case "l.php":
                // the PayBox stand-in never pays, so no push id has paid books
                reply = "";
                break;
            default:
                return null;
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** The folder's files as a zip, paths relative to the folder. */
    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setLevel(java.util.zip.Deflater.NO_COMPRESSION);
            add(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                add(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** java bookstore.BookstoreServer [port [data folder]]: serves until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = args.length > 1 ? new File(args[1]) : defaultData();
        BookstoreServer s = start(port, dataDir);
        System.out.println("bookstore stand-in at " + s.baseUrl());
    }
}
