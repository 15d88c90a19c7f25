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

import n4.j_2;
import n4.z_2;

import y4.i_2;

import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp;

/**
 * Singleton holding the static book catalog: ids to display titles, ids to companion package
 * names, and the signature helpers.
 */
public final class BookCatalog2 {
    public static final BookCatalog2 INSTANCE = new BookCatalog2();
    public static final Map<String, String> TITLES_BY_ID = z_2.f(
            m4.o_2.a("learnchinesedenze", "Китайский язык с Дэн Цзе"),
            m4.o_2.a("learnchinesefables", "Китайские басни"),
            m4.o_2.a("learnchinesefairytales", "Китайские сказки"),
            m4.o_2.a("learnchinesejokes", "Китайский шутя"),
            m4.o_2.a("learnchineselullabies", "Китайские стихи для детей"),
            m4.o_2.a("learnchinesetonguetwisters", "Сто китайских скороговорок"),
            m4.o_2.a("learnenglishbeowulf", "Сказание о Беовульфе"),
            m4.o_2.a("learnenglishbuchansteps", "Тридцать девять ступеней"),
            m4.o_2.a("learnenglishcantervilleghost", "Кентервильское привидение"),
            m4.o_2.a("learnenglishdoylegerard", "Приключения бригадира Жерара"),
            m4.o_2.a("learnenglishdoyleholmeslip", "Человек с рассечённой губой"),
            m4.o_2.a("learnenglishfairytales1", "Английские волшебные сказки. Часть 1"),
            m4.o_2.a("learnenglishfairytales2", "Английские волшебные сказки. Часть 2"),
            m4.o_2.a("learnenglishindianlegends", "Легенды Нового Света"),
            m4.o_2.a("learnenglishindiantales", "Сказки Нового Света"),
            m4.o_2.a("learnenglishirishfairytales", "Ирландские волшебные сказки"),
            m4.o_2.a("learnenglishjeromestories", "Сюрприз мистера Милберри"),
            m4.o_2.a("learnenglishjunglebook", "Книга Джунглей"),
            m4.o_2.a("learnenglishlondoncanyon", "Золотой каньон"),
            m4.o_2.a("learnenglishlondonfar", "В далёкой стране"),
            m4.o_2.a("learnenglishlondonlife", "Любовь к жизни"),
            m4.o_2.a("learnenglishlookingglass", "Алиса в Зазеркалье"),
            m4.o_2.a("learnenglishohenrygrafter", "Благородный жулик"),
            m4.o_2.a("learnenglishpoemorgue", "Убийство на улице Морг"),
            m4.o_2.a("learnenglishprincessofmars1", "Принцесса Марса, т.1"),
            m4.o_2.a("learnenglishprincessofmars2", "Принцесса Марса, т.2"),
            m4.o_2.a("learnenglishsmith", "Слишком хорошо, чтобы быть правдой"),
            m4.o_2.a("learnenglishstevensonfalesa", "Берег Фалеза"),
            m4.o_2.a("learnenglishtomsawyer1", "Приключения Тома Сойера, т.1"),
            m4.o_2.a("learnenglishtomsawyer2", "Приключения Тома Сойера, т.2"),
            m4.o_2.a("learnfrenchfairytales", "Простые сказки на французском языке"),
            m4.o_2.a("learnfrenchjokes", "Французский шутя"),
            m4.o_2.a("learnfrenchleblanclupin", "Арсен Люпен, джентльмен-взломщик"),
            m4.o_2.a("learnfrenchmalotfamille", "Без семьи"),
            m4.o_2.a("learngermanfairytales1", "Немецкие волшебные сказки. Часть 1"),
            m4.o_2.a("learngermanfairytales2", "Немецкие волшебные сказки. Часть 2"),
            m4.o_2.a("learngermangoethefaust1", "Фауст. Первая часть трагедии"),
            m4.o_2.a("learngermanimmensee", "Иммензее"),
            m4.o_2.a("learngermanimmenseeforeng", "Immensee"),
            m4.o_2.a("learnitalianfairytales", "Итальянские сказки и истории"),
            m4.o_2.a("learnitalianjokes", "Итальянский шутя"),
            m4.o_2.a("learnitalianpinocchio", "Приключения Пиноккио"),
            m4.o_2.a("learnjapanesefairytales", "Японские народные сказки"),
            m4.o_2.a("learnjapanesefairytalesforeng", "Japanese Folk Tales"),
            m4.o_2.a("learnptbrjokes", "Португальский шутя"),
            m4.o_2.a("learnrussianinenglishzaikina", "Russian Through Real Stories"),
            m4.o_2.a("learnspanishfairytales1", "Испанские волшебные сказки. Часть 1"),
            m4.o_2.a("learnspanishfairytales2", "Испанские волшебные сказки. Часть 2"),
            m4.o_2.a("learnspanishfairytalesinenglish", "Spanish Fairy Tales"),
            m4.o_2.a("learnspanishjokes", "Испанский шутя"),
            m4.o_2.a("learnspanishroundtable", "Испанский с рыцарями Круглого Стола"),
            m4.o_2.a("learnspanishslang", "Испанский на ладони"),
            m4.o_2.a("learnswedishtales", "Шведские сказки"),
            m4.o_2.a("learnenglishthompsoncat", "Королевская Аналостанка"),
            m4.o_2.a("learnenglishdoyleholmesbohemia", "Скандал в Богемии"),
            m4.o_2.a("freetalesbuiltin", "C\u043a\u0430\u0437\u043a\u0438 народов Европы"),
            m4.o_2.a("freetextsforenglishbuiltin", "Tales in Two Languages"),
            m4.o_2.a("learnenglishjacobspassage", "Любовное Плавание"),
            m4.o_2.a("learnfrenchpetitprince", "Маленький принц")
    );

    /**
     * Only some catalog ids have an entry here, so a lookup for any other id returns null.
     */
    public static final Map<String, String> PACKAGES_BY_ID = z_2.f(
            m4.o_2.a("learnenglishfairytales1", "ru.tortatec.ifrank.englishtales"),
            m4.o_2.a("learnenglishfairytales2", "ru.tortatec.ifrank.englishtales2"),
            m4.o_2.a("learnspanishfairytales1", "ru.tortatec.ifrank.spanishtales1"),
            m4.o_2.a("learnspanishfairytales2", "ru.tortatec.ifrank.spanishtales2"),
            m4.o_2.a("learnspanishjokes", "ru.tortatec.ifrank.spanishjokes"),
            m4.o_2.a("learnitalianfairytales", "ru.tortatec.ifrank.italiantales"),
            m4.o_2.a("learnitalianjokes", "ru.tortatec.ifrank.italianjokes"),
            m4.o_2.a("learnenglishcantervilleghost", "ru.tortatec.ifrank.cantervilleghost"),
            m4.o_2.a("learngermanfairytales1", "ru.tortatec.ifrank.germantales1"),
            m4.o_2.a("learngermanfairytales2", "ru.tortatec.ifrank.germantales2"),
            m4.o_2.a("learnptbrjokes", "ru.tortatec.ifrank.brasilianjokes"),
            m4.o_2.a("learnfrenchfairytales", "ru.tortatec.ifrank.frenchtales"),
            m4.o_2.a("learnenglishjeromestories", "ru.tortatec.ifrank.surpriseofmilberry"),
            m4.o_2.a("learnfrenchjokes", "ru.tortatec.ifrank.frenchjokes")
    );

    /**
     * The order here is the order returned by getBookIdList, and each id also appears in
     * TITLES_BY_ID.
     */
    private static final List<String> BOOK_ID_LIST = j_2.e(new String[]{"learnenglishdoyleholmesbohemia",
            "learnenglishbuchansteps", "learnenglishlondonlife", "learnenglishdoyleholmeslip",
            "learnenglishlondoncanyon", "learnenglishlookingglass", "learnfrenchleblanclupin",
            "learnenglishdoylegerard", "learnenglishlondonfar"});

    private BookCatalog2() {}

    // Hash of the first signing certificate, or the package name length if it can't be read.
    public static final int signatureHash() {
        // Falls back to the package name length when the signatures cannot be read, including when
        // the array is empty or null. The exception is swallowed.
        Context ctx = ContextSimplifierApp.Companion.getContext();
        String pkg = ctx.getPackageName();
        int result = pkg.length();
        try {
            PackageManager pm = ctx.getPackageManager();
            // Flag 64 is PackageManager.GET_SIGNATURES; without it pi.signatures is not filled in.
            PackageInfo pi = pm.getPackageInfo(pkg, 64);
            Signature[] sigs = pi.signatures;
            // Only the first certificate counts; any further entries are ignored.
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
        // Returned unchanged if the package is missing, has no signatures or encryption throws.
        String result = "default_old_free";
        Context ctx = ContextSimplifierApp.Companion.getContext();
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pacName, 64);
            Signature[] sigs = pi.signatures;
            for (int i = 0; i < sigs.length; i++) {
                if (i == 0) {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    byte[] digest = md.digest(sigs[i].toByteArray());
                    // SHA-1 gives 20 bytes; keeping the first 16 makes an AES-128 key.
                    byte[] keyBytes = Arrays.copyOf(digest, 16);
                    SecretKeySpec secret = new SecretKeySpec(keyBytes, "AES");
                    Cipher enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    // Mode 1 is Cipher.ENCRYPT_MODE. No IV is passed, so the provider generates a
                    // random one and the output differs on every call for the same name.
                    enc.init(1, secret);
                    byte[] iv = enc.getIV();
                    Charset utf8 = e5.c_2.b;
                    byte[] pkgBytes = pacName.getBytes(utf8);
                    byte[] encrypted = enc.doFinal(pkgBytes);
                    // Flag 2 is Base64.NO_WRAP, so no line breaks end up in the result. '?' never
                    // occurs in Base64, so it splits the two parts unambiguously.
                    byte[] b64a = Base64.encode(encrypted, 2);
                    String b64aStr = new String(b64a, utf8);
                    byte[] b64b = Base64.encode(iv, 2);
                    String b64bStr = new String(b64b, utf8);
                    // A 31-byte name pads to 32 bytes, giving 44 Base64 characters, then '?' and
                    // 24 characters for the 16-byte IV.
                    result = b64aStr + "?" + b64bStr;
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // Assembles a key from fixed character positions of the given URL.
    public static final String buildUrlKey(String inUrl) {
        // inUrl must be at least 30 characters long, or charAt throws
        // StringIndexOutOfBoundsException.
        String urlKey1 = String.valueOf(inUrl.charAt(29));
        StringBuilder sb1 = new StringBuilder();
        // Character arithmetic shifts code points: with 'a' at index 0, this appends 'f'.
        sb1.append((char) (inUrl.charAt(0) + 5));
        sb1.append(inUrl.charAt(0));
        sb1.append('1');
        sb1.append(inUrl.charAt(10));
        sb1.append((char) (inUrl.charAt(8) + 1));
        sb1.append((char) (inUrl.charAt(8) - 1));
        sb1.append("FU");
        String key1step = sb1.toString();
        StringBuilder sb2 = new StringBuilder();
        sb2.append("aa");
        sb2.append((char) 57);
        sb2.append((char) (inUrl.charAt(2) + 3));
        String key2step = sb2.toString();
        StringBuilder sb3 = new StringBuilder();
        sb3.append(inUrl.charAt(11));
        sb3.append((char) (inUrl.charAt(8) - 1));
        String key3step = sb3.toString();
        Locale loc = Locale.ROOT;
        // Locale.ROOT keeps case mapping the same on every device locale. The result is 8 + 1 + 4
        // + 1 + 2 = 16 characters.
        String key1up = key1step.toUpperCase(loc);
        i_2.e(key1up, "this as java.lang.String).toUpperCase(Locale.ROOT)");
        String key3lower = key3step.toLowerCase(loc);
        i_2.e(key3lower, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        StringBuilder sb4 = new StringBuilder();
        sb4.append(urlKey1);
        sb4.append(key1up);
        sb4.append(key2step);
        sb4.append('A');
        sb4.append(key3lower);
        return sb4.toString();
    }

    /**
     * Returns false for null, for a package that is not installed, or when any lookup throws.
     */
    public static final boolean isPackageInstalled(String str) {
        if (str == null) {
            return false;
        }
        Context ctx = ContextSimplifierApp.Companion.getContext();
        try {
            PackageManager pm = ctx.getPackageManager();
            i_2.e(pm, "ctx.packageManager");
            PackageInfo pinfo = pm.getPackageInfo(str, 1);
            if (pinfo == null) {
                return false;
            }
            // Only SIGNATURE_MATCH (0) and SIGNATURE_NEITHER_SIGNED (1) are non-negative, so
            // either one counts as installed.
            int match = pm.checkSignatures(str, ctx.getPackageName());
            return match >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static final String packageForBook(String bookId) {
        // The hash narrows the choice and equals confirms it. Renaming an id means updating its
        // constant, or the id falls through to "none.none".
        int hash = bookId.hashCode();
        // Any id not matched here maps to "none.none", not null.
        return hash != -783027710 ? (hash == 911183917 && bookId.equals("learnenglishfairytales1")) ? "ru.tortatec.ifrank.englishtales" : (hash == 1192449890 && bookId.equals("freetalesbuiltin")) ? "ru.tortatec.ifrank.freeeurope" : "none.none" : bookId.equals("freetextsforenglishbuiltin") ? "ru.tortatec.ifrank.freeforenglish" : "none.none";
    }

    public final List<String> getBookIdList() {
        return BOOK_ID_LIST;
    }

}
