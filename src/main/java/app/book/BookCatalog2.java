/*
 * Holds fixed lookup data about the library's books and helpers that link books to separately
 * installed Android packages and to this app's own signing certificate. TITLES_BY_ID maps each
 * known book id to its display title, while PACKAGES_BY_ID and packageForBook map some ids to
 * package names. isPackageInstalled checks that such a package is present and signed to match this
 * app. signatureHash and encryptPackageName read the first signature from PackageManager with the
 * GET_SIGNATURES flag, and buildUrlKey derives a string purely from character positions in its
 * argument. The package helpers read the application context from ContextSimplifierApp, so that
 * context must be available before they run.
 */
package app.book;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp;

public final class BookCatalog2 {
    /**
     * Single shared instance; the constructor is private, and getBookIdList is the only instance
     * member.
     */
    public static final BookCatalog2 INSTANCE = new BookCatalog2();
    /**
     * Book id to display title; Kotlin's mapOf keeps insertion order, so iterating this map yields
     * the ids in the order listed here.
     */
    public static final Map<String, String> TITLES_BY_ID = MapsKt.mapOf(
            TuplesKt.to("learnchinesedenze", "Китайский язык с Дэн Цзе"),
            TuplesKt.to("learnchinesefables", "Китайские басни"),
            TuplesKt.to("learnchinesefairytales", "Китайские сказки"),
            TuplesKt.to("learnchinesejokes", "Китайский шутя"),
            TuplesKt.to("learnchineselullabies", "Китайские стихи для детей"),
            TuplesKt.to("learnchinesetonguetwisters", "Сто китайских скороговорок"),
            TuplesKt.to("learnenglishbeowulf", "Сказание о Беовульфе"),
            TuplesKt.to("learnenglishbuchansteps", "Тридцать девять ступеней"),
            TuplesKt.to("learnenglishcantervilleghost", "Кентервильское привидение"),
            TuplesKt.to("learnenglishdoylegerard", "Приключения бригадира Жерара"),
            TuplesKt.to("learnenglishdoyleholmeslip", "Человек с рассечённой губой"),
            TuplesKt.to("learnenglishfairytales1", "Английские волшебные сказки. Часть 1"),
            TuplesKt.to("learnenglishfairytales2", "Английские волшебные сказки. Часть 2"),
            TuplesKt.to("learnenglishindianlegends", "Легенды Нового Света"),
            TuplesKt.to("learnenglishindiantales", "Сказки Нового Света"),
            TuplesKt.to("learnenglishirishfairytales", "Ирландские волшебные сказки"),
            TuplesKt.to("learnenglishjeromestories", "Сюрприз мистера Милберри"),
            TuplesKt.to("learnenglishjunglebook", "Книга Джунглей"),
            TuplesKt.to("learnenglishlondoncanyon", "Золотой каньон"),
            TuplesKt.to("learnenglishlondonfar", "В далёкой стране"),
            TuplesKt.to("learnenglishlondonlife", "Любовь к жизни"),
            TuplesKt.to("learnenglishlookingglass", "Алиса в Зазеркалье"),
            TuplesKt.to("learnenglishohenrygrafter", "Благородный жулик"),
            TuplesKt.to("learnenglishpoemorgue", "Убийство на улице Морг"),
            TuplesKt.to("learnenglishprincessofmars1", "Принцесса Марса, т.1"),
            TuplesKt.to("learnenglishprincessofmars2", "Принцесса Марса, т.2"),
            TuplesKt.to("learnenglishsmith", "Слишком хорошо, чтобы быть правдой"),
            TuplesKt.to("learnenglishstevensonfalesa", "Берег Фалеза"),
            TuplesKt.to("learnenglishtomsawyer1", "Приключения Тома Сойера, т.1"),
            TuplesKt.to("learnenglishtomsawyer2", "Приключения Тома Сойера, т.2"),
            TuplesKt.to("learnfrenchfairytales", "Простые сказки на французском языке"),
            TuplesKt.to("learnfrenchjokes", "Французский шутя"),
            TuplesKt.to("learnfrenchleblanclupin", "Арсен Люпен, джентльмен-взломщик"),
            TuplesKt.to("learnfrenchmalotfamille", "Без семьи"),
            TuplesKt.to("learngermanfairytales1", "Немецкие волшебные сказки. Часть 1"),
            TuplesKt.to("learngermanfairytales2", "Немецкие волшебные сказки. Часть 2"),
            TuplesKt.to("learngermangoethefaust1", "Фауст. Первая часть трагедии"),
            TuplesKt.to("learngermanimmensee", "Иммензее"),
            TuplesKt.to("learngermanimmenseeforeng", "Immensee"),
            TuplesKt.to("learnitalianfairytales", "Итальянские сказки и истории"),
            TuplesKt.to("learnitalianjokes", "Итальянский шутя"),
            TuplesKt.to("learnitalianpinocchio", "Приключения Пиноккио"),
            TuplesKt.to("learnjapanesefairytales", "Японские народные сказки"),
            TuplesKt.to("learnjapanesefairytalesforeng", "Japanese Folk Tales"),
            TuplesKt.to("learnptbrjokes", "Португальский шутя"),
            TuplesKt.to("learnrussianinenglishzaikina", "Russian Through Real Stories"),
            TuplesKt.to("learnspanishfairytales1", "Испанские волшебные сказки. Часть 1"),
            TuplesKt.to("learnspanishfairytales2", "Испанские волшебные сказки. Часть 2"),
            TuplesKt.to("learnspanishfairytalesinenglish", "Spanish Fairy Tales"),
            TuplesKt.to("learnspanishjokes", "Испанский шутя"),
            TuplesKt.to("learnspanishroundtable", "Испанский с рыцарями Круглого Стола"),
            TuplesKt.to("learnspanishslang", "Испанский на ладони"),
            TuplesKt.to("learnswedishtales", "Шведские сказки"),
            TuplesKt.to("learnenglishthompsoncat", "Королевская Аналостанка"),
            TuplesKt.to("learnenglishdoyleholmesbohemia", "Скандал в Богемии"),
            TuplesKt.to("freetalesbuiltin", "C\u043a\u0430\u0437\u043a\u0438 народов Европы"),
            TuplesKt.to("freetextsforenglishbuiltin", "Tales in Two Languages"),
            TuplesKt.to("learnenglishjacobspassage", "Любовное Плавание"),
            TuplesKt.to("learnfrenchpetitprince", "Маленький принц")
    );

    /**
     * Only a subset of the book ids have an entry here; looking up any other id returns null, so
     * callers must handle a missing package.
     */
    public static final Map<String, String> PACKAGES_BY_ID = MapsKt.mapOf(
            TuplesKt.to("learnenglishfairytales1", "ru.tortatec.ifrank.englishtales"),
            TuplesKt.to("learnenglishfairytales2", "ru.tortatec.ifrank.englishtales2"),
            TuplesKt.to("learnspanishfairytales1", "ru.tortatec.ifrank.spanishtales1"),
            TuplesKt.to("learnspanishfairytales2", "ru.tortatec.ifrank.spanishtales2"),
            TuplesKt.to("learnspanishjokes", "ru.tortatec.ifrank.spanishjokes"),
            TuplesKt.to("learnitalianfairytales", "ru.tortatec.ifrank.italiantales"),
            TuplesKt.to("learnitalianjokes", "ru.tortatec.ifrank.italianjokes"),
            TuplesKt.to("learnenglishcantervilleghost", "ru.tortatec.ifrank.cantervilleghost"),
            TuplesKt.to("learngermanfairytales1", "ru.tortatec.ifrank.germantales1"),
            TuplesKt.to("learngermanfairytales2", "ru.tortatec.ifrank.germantales2"),
            TuplesKt.to("learnptbrjokes", "ru.tortatec.ifrank.brasilianjokes"),
            TuplesKt.to("learnfrenchfairytales", "ru.tortatec.ifrank.frenchtales"),
            TuplesKt.to("learnenglishjeromestories", "ru.tortatec.ifrank.surpriseofmilberry"),
            TuplesKt.to("learnfrenchjokes", "ru.tortatec.ifrank.frenchjokes")
    );

    /**
     * Fixed-order list of nine book ids, each of which is also a key of TITLES_BY_ID; exposed only
     * through getBookIdList.
     */
    private static final List<String> BOOK_ID_LIST = CollectionsKt.listOf(new String[]{"learnenglishdoyleholmesbohemia",
            "learnenglishbuchansteps", "learnenglishlondonlife", "learnenglishdoyleholmeslip",
            "learnenglishlondoncanyon", "learnenglishlookingglass", "learnfrenchleblanclupin",
            "learnenglishdoylegerard", "learnenglishlondonfar"});

    private BookCatalog2() {}

    // Hash of the first signing certificate, or the package name length if it can't be read.
    public static final int signatureHash() {
        // The package name length is the fallback result when no signature can be read, for
        // example when the signatures array is empty.
        Context ctx = ContextSimplifierApp.getContext();
        String pkg = ctx.getPackageName();
        int result = pkg.length();
        try {
            PackageManager pm = ctx.getPackageManager();
            // Flag 64 is PackageManager.GET_SIGNATURES; without it the signatures array is not
            // filled in, and a null array throws inside the try, so the fallback is returned.
            PackageInfo pi = pm.getPackageInfo(pkg, 64);
            Signature[] sigs = pi.signatures;
            // The loop acts only at index 0, so only the first certificate's hash is used and any
            // further signatures are ignored.
            for (int i = 0; i < sigs.length; i++) {
                if (i == 0) {
                    result = sigs[i].hashCode();
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // Encrypts the package name with an AES key derived from its signing certificate;
    // returns "<Base64 ciphertext>?<Base64 IV>".
    public static final String encryptPackageName(String pacName) {
        // Fixed fallback returned when the package cannot be found, has no signatures, or any
        // crypto step throws.
        String result = "default_old_free";
        Context ctx = ContextSimplifierApp.getContext();
        try {
            PackageManager pm = ctx.getPackageManager();
            // Same GET_SIGNATURES lookup as signatureHash, but for the package passed in rather
            // than this app; a missing package throws NameNotFoundException and yields the
            // fallback.
            PackageInfo pi = pm.getPackageInfo(pacName, 64);
            Signature[] sigs = pi.signatures;
            for (int i = 0; i < sigs.length; i++) {
                if (i == 0) {
                    // SHA-1 gives 20 bytes, and copying the first 16 gives a 128-bit AES key, so
                    // the same certificate always yields the same key.
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    byte[] digest = md.digest(sigs[i].toByteArray());
                    byte[] keyBytes = Arrays.copyOf(digest, 16);
                    SecretKeySpec secret = new SecretKeySpec(keyBytes, "AES");
                    Cipher enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    // Mode 1 is Cipher.ENCRYPT_MODE; no IV is passed, so the provider generates a
                    // random one, read back on the next line, which makes the ciphertext differ on
                    // every call even for the same input.
                    enc.init(1, secret);
                    byte[] iv = enc.getIV();
                    Charset utf8 = Charsets.UTF_8;
                    byte[] pkgBytes = pacName.getBytes(utf8);
                    byte[] encrypted = enc.doFinal(pkgBytes);
                    // Flag 2 is Base64.NO_WRAP, which keeps the output on one line; the standard
                    // Base64 alphabet never contains '?', so the separator splits the result
                    // unambiguously into ciphertext and IV.
                    byte[] b64a = Base64.encode(encrypted, 2);
                    String b64aStr = new String(b64a, utf8);
                    byte[] b64b = Base64.encode(iv, 2);
                    String b64bStr = new String(b64b, utf8);
                    result = b64aStr + "?" + b64bStr;
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // Assembles a key from fixed character positions of the given URL.
    public static final String buildUrlKey(String inUrl) {
        // Requires inUrl to have at least 30 characters because index 29 is read; a shorter string
        // throws StringIndexOutOfBoundsException.
        String urlKey1 = String.valueOf(inUrl.charAt(29));
        StringBuilder sb1 = new StringBuilder();
        // Character arithmetic shifts the code point; for example an 'a' at index 0 contributes
        // 'f' and then 'a', both later uppercased.
        sb1.append((char) (inUrl.charAt(0) + 5));
        sb1.append(inUrl.charAt(0));
        sb1.append('1');
        sb1.append(inUrl.charAt(10));
        sb1.append((char) (inUrl.charAt(8) + 1));
        sb1.append((char) (inUrl.charAt(8) - 1));
        // This eight-character segment is uppercased as a whole below, so lowercase letters taken
        // from the URL or produced by the shifts end up uppercase.
        sb1.append("FU");
        String key1step = sb1.toString();
        StringBuilder sb2 = new StringBuilder();
        sb2.append("aa");
        // Code point 57 is the digit '9'.
        sb2.append((char) 57);
        sb2.append((char) (inUrl.charAt(2) + 3));
        String key2step = sb2.toString();
        StringBuilder sb3 = new StringBuilder();
        sb3.append(inUrl.charAt(11));
        sb3.append((char) (inUrl.charAt(8) - 1));
        String key3step = sb3.toString();
        // Locale.ROOT keeps case conversion independent of the device locale, so the result does
        // not change on devices whose language has special casing rules such as dotted and dotless
        // i.
        Locale loc = Locale.ROOT;
        String key1up = key1step.toUpperCase(loc);
        Intrinsics.checkNotNullExpressionValue(key1up, "this as java.lang.String).toUpperCase(Locale.ROOT)");
        String key3lower = key3step.toLowerCase(loc);
        Intrinsics.checkNotNullExpressionValue(key3lower, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        // Final layout is the index-29 character, the 8-character uppercased segment, the
        // 4-character middle segment, a literal 'A', and the 2-character lowercased tail: 16
        // characters when no character changes length under case conversion.
        StringBuilder sb4 = new StringBuilder();
        sb4.append(urlKey1);
        sb4.append(key1up);
        sb4.append(key2step);
        sb4.append('A');
        sb4.append(key3lower);
        return sb4.toString();
    }

    /**
     * Returns true only when the named package is installed and its signatures match this app's;
     * null, a missing package, or any exception yields false.
     */
    public static final boolean isPackageInstalled(String str) {
        if (str == null) {
            return false;
        }
        Context ctx = ContextSimplifierApp.getContext();
        try {
            PackageManager pm = ctx.getPackageManager();
            Intrinsics.checkNotNullExpressionValue(pm, "ctx.packageManager");
            // Flag 1 is PackageManager.GET_ACTIVITIES; the result only confirms the package
            // exists, since an absent one throws NameNotFoundException.
            PackageInfo pinfo = pm.getPackageInfo(str, 1);
            if (pinfo == null) {
                return false;
            }
            // checkSignatures returns SIGNATURE_MATCH (0) when both packages are signed
            // identically and negative codes otherwise, so the non-negative test accepts only a
            // match.
            int match = pm.checkSignatures(str, ctx.getPackageName());
            return match >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps only three book ids to package names and returns "none.none" for every other id; a null
     * id throws on hashCode.
     */
    public static final String packageForBook(String bookId) {
        int hash = bookId.hashCode();
        // The nested conditional compares String.hashCode first and confirms with equals, so a
        // different id sharing a hash still falls through to "none.none"; the outer test splits on
        // one hash value, checking two candidate ids when it does not match and one when it does.
        return hash != -783027710 ? (hash == 911183917 && bookId.equals("learnenglishfairytales1")) ? "ru.tortatec.ifrank.englishtales" : (hash == 1192449890 && bookId.equals("freetalesbuiltin")) ? "ru.tortatec.ifrank.freeeurope" : "none.none" : bookId.equals("freetextsforenglishbuiltin") ? "ru.tortatec.ifrank.freeforenglish" : "none.none";
    }

    /**
     * Returns the same list instance on every call, in the fixed order defined above.
     */
    public final List<String> getBookIdList() {
        return BOOK_ID_LIST;
    }

}
