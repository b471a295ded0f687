/*
 * Exposes two methods, marked @JavascriptInterface, to script in a WebView page. Each forwards the
 * page's vessel-save success or error report to the callback given at construction.
 */
package ie.velvinor.safetrx.widget;

import android.webkit.JavascriptInterface;

public class SafeTrxJSInterface {

    public interface IVesselWebActivityCallback {
        public void onVesselSavedSuccess();
        public void onVesselSavedError();
    }

    private final IVesselWebActivityCallback activityCallback;

    public SafeTrxJSInterface(IVesselWebActivityCallback activityCallback) {
        this.activityCallback = activityCallback;
    }

    @JavascriptInterface
    public void onVesselSavedSuccess() {
        activityCallback.onVesselSavedSuccess();
    }

    @JavascriptInterface
    public void onVesselSavedError() {
        activityCallback.onVesselSavedError();
    }

}
