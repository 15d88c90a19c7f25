/*
 * Maps short language keys to string and drawable resource ids and to two-letter country codes,
 * picking a US or UK flag for English from the device's default locale. The locale is read once
 * when the class loads, so later locale changes alter neither the flag nor the codes.
 */
package app.io;

import java.util.Locale;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import ru.tortatec.ifranktalesoftheeurope.R;

public final class LanguageFlags {
    private LanguageFlags() {}

    /**
     * True only when the default locale equals Locale.US exactly; en_CA or en_GB give false.
     */
    private static boolean useUsFlag = Intrinsics.areEqual(Locale.getDefault(), Locale.US);
    /**
     * Must stay above the static block: static initializers run in textual order, and otherwise
     * defaultFlag would still be 0 when languageFlags is built.
     */
    private static int defaultFlag = useUsFlag ? R.drawable.flag_us : R.drawable.flag_gb;

    public static final Map<String, Integer> languageNames;
    public static final Map<String, Integer> languageFlags;

    public static final LanguageFlags INSTANCE;

    static {
        languageNames = MapsKt.mapOf(TuplesKt.to("_X", R.string._X),
                TuplesKt.to("ru", R.string.ru),
                TuplesKt.to("en", R.string.en),
                TuplesKt.to("es", R.string.es),
                TuplesKt.to("cn", R.string.cn),
                TuplesKt.to("de", R.string.de),
                TuplesKt.to("fr", R.string.fr),
                TuplesKt.to("it", R.string.it),
                TuplesKt.to("jp", R.string.jp),
                TuplesKt.to("pt", R.string.pt),
                TuplesKt.to("se", R.string.se),
                TuplesKt.to("ge", R.string.ge));
        // "en" takes the locale-dependent flag and "pt" the Brazilian one, matching
        // countryCodeFor.
        languageFlags = MapsKt.mapOf(TuplesKt.to("_X", R.drawable.flag_ww),
                TuplesKt.to("ru", R.drawable.flag_ru),
                TuplesKt.to("en", defaultFlag),
                TuplesKt.to("es", R.drawable.flag_es),
                TuplesKt.to("cn", R.drawable.flag_cn),
                TuplesKt.to("de", R.drawable.flag_de),
                TuplesKt.to("fr", R.drawable.flag_fr),
                TuplesKt.to("it", R.drawable.flag_it),
                TuplesKt.to("jp", R.drawable.flag_jp),
                TuplesKt.to("pt", R.drawable.flag_br),
                TuplesKt.to("se", R.drawable.flag_se),
                TuplesKt.to("ge", R.drawable.flag_ge));

        INSTANCE = new LanguageFlags();
    }

    /**
     * English keys map to "us" or "gb", Portuguese to "br", and anything else to its first two
     * characters, e.g. "de_AT" gives "de". A key shorter than two characters throws from
     * substring; null throws from the parameter check.
     */
    public static final String countryCodeFor(String lang) {
        Intrinsics.checkNotNullParameter(lang, "lang");

        switch (lang) {
            case "en":
                return useUsFlag ? "us" : "gb";
            case "pt":
                return "br";
            case "en_EN":
                return useUsFlag ? "us" : "gb";
            case "en_GB":
                return "gb";
            case "en_US":
                return "us";
            case "pt_BR":
                return "br";
            default:
                String code = lang.substring(0, 2);
                Intrinsics.checkNotNullExpressionValue(code, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                return code;
        }
    }
}
