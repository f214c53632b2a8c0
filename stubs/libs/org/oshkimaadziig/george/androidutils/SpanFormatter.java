// Stand-in for the SpanFormatter utility (org.oshkimaadziig.george.androidutils): String.format for
// CharSequences that keeps the spans of the format and of the %s arguments.
package org.oshkimaadziig.george.androidutils;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats only in the default locale, because the library's overload that takes a Locale is absent
 * here.
 */
public class SpanFormatter {
    private static final Pattern SPEC = Pattern.compile("%(?:(\\d+)\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?[tT]?([a-zA-Z%])");

    public static SpannedString format(CharSequence format, Object... args) {
        SpannableStringBuilder out = new SpannableStringBuilder(format);
        int next = 0;
        int start = 0;
        Matcher m = SPEC.matcher(out);
        while (m.find(start)) {
            String conversion = m.group(2);
            CharSequence replacement;
            if (conversion.equals("%")) {
                replacement = "%";
            } else if (conversion.equals("n")) {
                replacement = "\n";
            } else {
                Object arg = args[m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++];
                if (conversion.equals("s") && arg instanceof Spanned) {
                    replacement = (Spanned) arg;
                } else {
                    String spec = m.group(1) == null ? m.group() : "%" + m.group().substring(m.group(1).length() + 2);
                    replacement = String.format(Locale.getDefault(), spec, arg);
                }
            }
            out.replace(m.start(), m.end(), replacement);
            start = m.start() + replacement.length();
            m = SPEC.matcher(out);
        }
        return new SpannedString(out);
    }

    public static SpannableString makeSpannedString(CharSequence text, Object span) {
        SpannableString s = new SpannableString(text);
        s.setSpan(span, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
