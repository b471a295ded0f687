/*
 * Drives the app's weather feature end to end under Robolectric and checks the text each weather
 * provider shows. The first two tests use the real home screen: they click the weather tile, give
 * a location fix, then wait until the weather container appears or an error dialog does. The third
 * test builds ProviderScreen once per resource set. That screen reads the set's strings and
 * container layout from disk and hands itself to the presenter factory as the IWeatherView.
 * StandInServer runs for the whole class, so any test that stops it must start it again before it
 * ends.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;
import ie.velvinor.delphinus.weather.WeatherPresenterFactory;
import ie.velvinor.delphinus.weather.rs.YrNoWeatherLayout;
import ie.velvinor.safetrx.activities.SafeTrxActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** What each provider's forecast shows for Dublin Bay, by weatherServiceProvider. */
    private static final Map<String, String> SHOWN = Map.of(
            "rs.YrNo", "Last updated: ",
            "ZeeWeer", "High tide: ",
            "uk.UkMetOffice", "Irish Sea\n24 hour forecast\n",
            "flbi.FMI", "Hourly\n",
            "ie.IEMet", "Howth Head to Carnsore Point\n",
            "dgzrs.DWD", "Deutsche Bucht\n");

    /** Runs in the build of any weather set (-Dweather=...): the forecast of its provider. */
    @Test
    public void weatherTileShowsTheForecastForTheDevicePosition() throws Exception {
        Activity home = home("wendy@example.org");
        View weather = home.findViewById(R.id.weatherContainer);
        // The provider comes from the set this build was made with, so this test checks only that
        // one provider, and the provider must be a key of SHOWN.
        String provider = home.getString(R.string.weatherServiceProvider);

        AppRun.tile(home, "Weather").performClick();
        // The tile is opened and allowed to settle before the fix is given; the position is the
        // Dublin Bay point whose expected text SHOWN holds.
        AppRun.settle(300);
        AppRun.fix(53.30, -6.13);
        AppRun.until(() -> weather.getVisibility() == View.VISIBLE);

        String shown = AppRun.texts(weather);
        // Besides the provider's expected text, no field may show up as the literal word null; the
        // failure message carries the provider and all of the shown text.
        assertTrue(provider + ":\n" + shown, shown.contains(SHOWN.get(provider)) && !shown.contains("null"));
        if (provider.equals("rs.YrNo")) {
            assertTrue(weather instanceof YrNoWeatherLayout);
            // For YrNo the text must hold an hour range, a temperature, a rainfall and a wind line
            // in that order, e.g. 09:00 - 12:00, -3°C, 0.4mm, then 5m/s from W; (?s) lets .* match
            // across the newlines.
            assertTrue(shown, shown.matches("(?s).*\\d\\d:00 - \\d\\d:00\n-?\\d+°C\n[\\d.]+mm\n.*m/s from .*"));
            // Clicking the attribution must start an activity whose data is the general service
            // URL from resources.
            weather.findViewById(R.id.attribution).performClick();
            Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(home.getString(R.string.weatherServiceGeneralUrl), link.getDataString());
        }
    }

    @Test
    public void aWeatherServiceThatCannotBeReachedShowsTheWeatherError() throws Exception {
        Activity home = home("walter@example.org");
        // Stopping StandInServer before the tile is opened leaves the weather service unreachable;
        // the finally block restarts it so later tests, which rely on the single class-wide start,
        // still find it running.
        StandInServer.stop();
        try {
            AppRun.tile(home, "Weather").performClick();
            AppRun.settle(300);
            AppRun.fix(51.90, -8.47);
            // The null check is needed because no dialog may have been shown yet when polling
            // starts; the wait ends once the latest dialog's text holds the weather error message.
            AppRun.until(() -> ShadowDialog.getLatestDialog() != null && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .contains(home.getString(R.string.weatherErrorMessage)));
            // After the error, the container must not be shown.
            assertTrue(home.findViewById(R.id.weatherContainer).getVisibility() != View.VISIBLE);
        } finally {
            StandInServer.start();
        }
    }

    /**
     * Each weather resource set (src/<set>/res), on a screen whose settings and weatherContainer are
     * the set's own, as in the build of that set: a dropped pin's weather.
     */
    @Test
    public void eachWeatherSetShowsItsProvidersForecast() throws Exception {
        // Registration happens once, before the loop, and serves every set.
        AppRun.register("paula@example.org", "secret1");
        // Every pass shares the static ProviderScreen.set, so each screen is finished before the
        // next set is assigned.
        for (String set : new String[]{"zeeweer", "ukmet", "fmi", "iemet", "dwd"}) {
            // This must be assigned before the activity is built, because onCreate reads the set's
            // files through this static field.
            ProviderScreen.set = set;
            ProviderScreen screen = Robolectric.buildActivity(ProviderScreen.class).setup().get();
            String provider = screen.getString(R.string.weatherServiceProvider);
            // The presenter class must be named
            // ie.velvinor.delphinus.weather.<provider>WeatherPresenter; e.g.
            // ie.velvinor.delphinus.weather.uk.UkMetOfficeWeatherPresenter strips down to
            // uk.UkMetOffice, the provider string.
            assertEquals(provider, screen.presenter.getClass().getName()
                    .replace("ie.velvinor.delphinus.weather.", "").replace("WeatherPresenter", ""));

            // Calls the view method directly, as a dropped pin would, so no tile click or location
            // fix is needed.
            screen.showWeatherForLocation(new LatLng(53.30, -6.13));
            View weather = screen.findViewById(R.id.weatherContainer);
            AppRun.until(() -> weather.getVisibility() == View.VISIBLE);
            String shown = AppRun.texts(weather);
            assertTrue(set + ":\n" + shown, shown.contains(SHOWN.get(provider)));
            assertTrue(set + ":\n" + shown, !shown.contains("null"));
            if (set.equals("zeeweer")) {
                // Only the zeeweer layout is checked for a visible air pressure graph.
                assertEquals(View.VISIBLE, weather.findViewById(R.id.airPressureGraph).getVisibility());
            }
            screen.finish();
        }
    }

    /** A screen with a weather set's strings (src/<set>/res/values) and weather_container (src/<set>/res/layout). */
    public static class ProviderScreen extends Activity implements IWeatherView {
        /**
         * Names the folder under src that the next created screen reads; it is static because
         * Robolectric constructs the activity and nothing can be passed in.
         */
        static String set;
        /**
         * Maps resource id to text, filled in onCreate from the set's weather.xml; these entries
         * take precedence over the build's own strings.
         */
        private final Map<Integer, String> strings = new HashMap<>();
        private Resources settings;
        IWeatherPresenter presenter;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // super.getResources can be null before the base context is attached, so the wrapper
            // is built lazily and only once; until then the base is returned.
            if (settings == null && base != null) {
                settings = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Ids that the set's file does not list fall back to the build's
                        // resources.
                        return strings.containsKey(id) ? strings.get(id) : super.getString(id);
                    }
                };
                try {
                    // as the platform makes an app's Resources: classes load with the app's class loader
                    Field loader = Resources.class.getDeclaredField("mClassLoader");
                    loader.setAccessible(true);
                    loader.set(settings, base.getClassLoader());
                } catch (ReflectiveOperationException e) {
                    // Any reflection failure fails the test at once.
                    throw new AssertionError(e);
                }
            }
            return settings != null ? settings : base;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTheme(R.style.AppTheme);
            View layout;
            try {
                // Each string element's name attribute must match a field of R.string; e.g. a
                // string named weatherServiceProvider with text uk.UkMetOffice maps that id to
                // uk.UkMetOffice, and a name missing from R.string ends in AssertionError.
                NodeList values = xml("values/weather.xml").getElementsByTagName("string");
                for (int i = 0; i < values.getLength(); i++) {
                    Element string = (Element) values.item(i);
                    strings.put(R.string.class.getField(string.getAttribute("name")).getInt(null), string.getTextContent());
                }
                // The layout file's root tag is taken as a fully qualified view class, which needs
                // a public constructor taking only a Context; the XML's attributes and children
                // are not applied.
                String layoutClass = xml("layout/weather_container.xml").getDocumentElement().getTagName();
                layout = (View) Class.forName(layoutClass).getConstructor(Context.class).newInstance(this);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Gives the built view the id the tests find it by, and hides it so the tests can wait
            // for it to become visible.
            layout.setId(R.id.weatherContainer);
            layout.setVisibility(View.GONE);
            FrameLayout root = new FrameLayout(this);
            root.addView(layout);
            setContentView(root);
            // The presenter is created last, after the strings are loaded and the content view is
            // set; the test then checks its class against the set's provider string.
            presenter = WeatherPresenterFactory.newWeatherPresenter(this, this);
        }

        private static Document xml(String file) throws Exception {
            // Paths are relative to the working directory, so the tests must run from the folder
            // that holds src.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/" + set + "/res/" + file));
        }

        @Override
        public void showWeather(View container) {
            // Ignores the container passed in and shows the presenter's current forecast.
            presenter.show();
        }

        @Override
        public void showWeatherForLocation(LatLng target) {
            // The presenter's creation step runs only the first time, so later pins do not repeat
            // it.
            if (!presenter.isCreated()) {
                presenter.doOnCreate();
            }
            presenter.show(target.latitude, target.longitude);
        }
    }

    /** The home screen of a returning user who allowed location. */
    private static Activity home(String email) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted on the shadow application before the screen is reached, so
        // each test starts with location allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Returns the SafeTrxActivity that AppRun.reach gives back after starting as the given
        // account.
        return AppRun.reach(AppRun.startAs(email, "secret1"), SafeTrxActivity.class);
    }
}
