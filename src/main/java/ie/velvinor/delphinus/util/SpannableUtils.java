package ie.velvinor.delphinus.util;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Helpers for styled text.
 */
public class SpannableUtils {

    /**
     * Replaces each link in the text with the same link drawn without an underline. The text is
     * changed in place.
     */
    public static void removeUnderlines(Spannable spannable) {
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            spannable.removeSpan(span);
            spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
        }
    }

    private static class URLSpanNoUnderline extends URLSpan {

        URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
