/*
 * URLSpan that draws its link text without an underline.
 */
package ie.velvinor.delphinus.text;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan {
    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override public void updateDrawState(TextPaint ds) {
        // The default styling runs first, so the underline flag set next is not overwritten.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
