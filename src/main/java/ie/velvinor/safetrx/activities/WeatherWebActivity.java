/*
 * Shows a weather page from the altWeatherServiceUrl string resource in a WebView with JavaScript
 * enabled; the other base-activity hooks do nothing or return fixed values.
 */
package ie.velvinor.safetrx.activities;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.ui.assistant.Assistable;

import safetrx.R;

public class WeatherWebActivity extends DelphinusRoboSherlockActivity implements Assistable{

    private WebView weatherWebView;

    @Override
    public void doSetContentView() {
        setContentView(R.layout.weather_web_container);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        weatherWebView = (WebView) findViewById(R.id.weatherWebView);
        WebSettings settings = weatherWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links followed from the page inside this WebView instead of
        // handing them to an external browser.
        weatherWebView.setWebViewClient(new WebViewClient());
        // The page is loaded once per creation; nothing here reloads it on resume.
        weatherWebView.loadUrl(this.getResources().getString(R.string.altWeatherServiceUrl));
    }

    @Override
    protected void clearAppAssistant() {
        //do nothing
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
        //nothing to do
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }
}
