// Stand-in for android.support.v4.view.ViewCompat of the old support library (support-compat), which
// android-iconify 2.2.2 was built against: the two calls its IconTextView makes, handed on to androidx.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static boolean isAttachedToWindow(View view) {
        return androidx.core.view.ViewCompat.isAttachedToWindow(view);
    }

    public static void postOnAnimation(View view, Runnable action) {
        androidx.core.view.ViewCompat.postOnAnimation(view, action);
    }
}
