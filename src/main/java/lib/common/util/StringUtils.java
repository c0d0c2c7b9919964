/*
 * Static, stateless text helpers. The join family rests on one rule, join(a, sep, b), which drops
 * empty sides. joinLines folds that rule over its arguments, and joinResources loads the strings
 * first. The label helpers append a colon, and formatString falls back to them when a resource has
 * no placeholder. Most helpers accept null and treat it as empty.
 */
package lib.common.util;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import java.text.Normalizer;

/** Small text helpers: emptiness and equality checks, joining and formatting of texts. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True when the view shows no text. */
    public static boolean isEmpty(TextView view) {
        // The text is trimmed first, so a view showing only spaces counts as empty. The view
        // itself must not be null.
        return view.getText() == null || view.getText().toString().trim().length() == 0;
    }

    /** True when null, empty or only white space. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNumeric(String text) {
        if (isEmpty(text)) return false;
        for (int i = 0; i < text.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits. Signs, points and spaces make the
            // result false, so "-1" and "1.5" are not numeric.
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }

    /** Null-safe equality; null equals null. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The text, or the fallback when the text is empty. */
    public static String orDefault(String text, String fallback) {
        return isEmpty(text) ? fallback : text;
    }

    public static CharSequence capitalize(CharSequence text) {
        if (text == null || text.length() == 0) return text;
        // Only the first char is upper-cased, so "hours" gives "Hours". Null and empty input come
        // back unchanged.
        return Character.toUpperCase(text.charAt(0)) + text.subSequence(1, text.length()).toString();
    }

    /** Trimmed, upper case and without accents (for grouping and comparing names); "" for null. */
    public static String normalize(String text) {
        if (text == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, which \p{M}
        // removes. For example, " élan " gives "ELAN". toUpperCase uses the default locale.
        String plain = Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toUpperCase();
    }

    /** Cuts text longer than maxLength, ending it with an ellipsis. */
    public static String ellipsize(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) return text;
        // With maxLength 5, "abcdefg" gives "abcd…", four chars plus the ellipsis. A maxLength of
        // 0 or less yields the ellipsis alone.
        return text.substring(0, Math.max(0, maxLength - 1)).concat("\u2026");
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * The string resource formatted with the arguments. A label that takes no argument
     * ("Hours") is followed by its value instead: "Hours: 4:45".
     */
    public static String formatString(Context context, int resId, Object... args) {
        // The equality test detects a resource without a placeholder, because formatting with an
        // unused argument leaves the raw text unchanged. Only a single argument can trigger the
        // label form. With one argument, "%1$s h" and "4:45" give "4:45 h".
        String text = context.getString(resId, args);
        if (args.length == 1 && text.equals(context.getString(resId)))
            return joinWithLabel(context, text, String.valueOf(args[0]));
        return text;
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    /** Formats text holding simple HTML markup for a TextView. */
    public static CharSequence formatText(Context context, String text) {
        // Newlines become <br/>, since HTML rendering would otherwise collapse them. Null gives
        // "".
        return text == null ? "" : Html.fromHtml(text.replace("\n", "<br/>"));
    }

    /** Plain concatenation; null parts are skipped. */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null) sb.append(part);
        }
        return sb.toString();
    }

    /** a + separator + b; the separator only when both are non-empty. */
    public static String join(String a, String separator, String b) {
        // Some cases: ("", ", ", "b") gives "b", ("a", ", ", null) gives "a", and (null, x, null)
        // gives "". The result is never null.
        if (isEmpty(a)) return orDefault(b, "");
        if (isEmpty(b)) return a;
        return a.concat(separator).concat(b);
    }

    /** Joins two texts with a space. */
    public static String join(String a, String b) {
        return join(a, " ", b);
    }

    /** Joins the non-empty texts, one per line. */
    public static String joinLines(String... lines) {
        String result = "";
        for (String line : lines) {
            // Starting from "" means the first non-empty line gets no leading newline. For
            // example, ("a", null, "", "b") gives "a\nb".
            result = join(result, "\n", line);
        }
        return result;
    }

    /** Joins the string resources, one per line. */
    public static String joinResources(Context context, int... resIds) {
        String[] lines = new String[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            lines[i] = context.getString(resIds[i]);
        }
        return joinLines(lines);
    }

    /** The text as a label: followed by a colon. */
    public static String getLabel(Context context, String text) {
        // A null or empty text yields just ":".
        return orDefault(text, "").concat(":");
    }

    public static String getLabel(Context context, int resId) {
        return getLabel(context, context.getString(resId));
    }

    /** "label: value". */
    public static String joinWithLabel(Context context, String label, String value) {
        // An empty value still keeps the space, so ("Hours", null) gives "Hours: ".
        return getLabel(context, label).concat(" ").concat(orDefault(value, ""));
    }

    public static String joinWithLabel(Context context, int labelRes, String value) {
        return joinWithLabel(context, context.getString(labelRes), value);
    }
}
