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

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void weatherTileShowsTheForecastForTheDevicePosition() throws Exception {
        Activity home = home("wendy@example.org");
        View weather = home.findViewById(R.id.weatherContainer);
        assertTrue(weather instanceof YrNoWeatherLayout);

        AppRun.tile(home, "Weather").performClick();
        AppRun.settle(300);
        AppRun.fix(53.30, -6.13);
        AppRun.until(() -> weather.getVisibility() == View.VISIBLE);

        String shown = AppRun.texts(weather);
        assertTrue(shown, shown.contains("Last updated: "));
        assertTrue(shown, shown.matches("(?s).*\\d\\d:00 - \\d\\d:00\n-?\\d+°C\n[\\d.]+mm\n.*m/s from .*"));
        weather.findViewById(R.id.attribution).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(home.getString(R.string.weatherServiceGeneralUrl), link.getDataString());
    }

    @Test
    public void aWeatherServiceThatCannotBeReachedShowsTheWeatherError() throws Exception {
        Activity home = home("walter@example.org");
        StandInServer.stop();
        try {
            AppRun.tile(home, "Weather").performClick();
            AppRun.settle(300);
            AppRun.fix(51.90, -8.47);
            AppRun.until(() -> ShadowDialog.getLatestDialog() != null && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .contains(home.getString(R.string.weatherErrorMessage)));
            assertTrue(home.findViewById(R.id.weatherContainer).getVisibility() != View.VISIBLE);
        } finally {
            StandInServer.start();
        }
    }

    /**
     * Each provider of weatherServiceProvider, in a build whose settings name it, on the screen of
     * that build (whose weatherContainer is the provider's layout): a dropped pin's weather.
     */
    @Test
    public void eachProviderShowsItsForecastWhenTheSettingNamesIt() throws Exception {
        AppRun.register("paula@example.org", "secret1");
        Object[][] providers = {
                {"ZeeWeer", "http://localhost:8089/zeeweer/api?lat=%1$s&lon=%2$s&date=%3$s", "High tide: "},
                {"uk.UkMetOffice", "http://localhost:8089/ukmet/shippingforecast.xml", "Irish Sea\n24 hour forecast\n"},
                {"flbi.FMI", "http://localhost:8089/fmi/wfs?storedquery_id=fmi::forecast::%1$s::point::%2$s&latlon=%3$s&starttime=%4$s&endtime=%5$s", "Hourly\n"},
                {"ie.IEMet", "localhost", "Howth Head to Carnsore Point\n"},
                {"dgzrs.DWD", "localhost", "Deutsche Bucht\n"},
        };
        for (Object[] p : providers) {
            ProviderScreen.provider = (String) p[0];
            ProviderScreen.url = (String) p[1];
            ProviderScreen screen = Robolectric.buildActivity(ProviderScreen.class).setup().get();
            assertEquals(p[0], screen.presenter.getClass().getName()
                    .replace("ie.velvinor.delphinus.weather.", "").replace("WeatherPresenter", ""));

            screen.showWeatherForLocation(new LatLng(53.30, -6.13));
            View weather = screen.findViewById(R.id.weatherContainer);
            AppRun.until(() -> weather.getVisibility() == View.VISIBLE);
            String shown = AppRun.texts(weather);
            assertTrue(p[0] + ":\n" + shown, shown.contains((String) p[2]));
            assertTrue(p[0] + ":\n" + shown, !shown.contains("null"));
            if (p[0].equals("ZeeWeer")) {
                assertEquals(View.VISIBLE, weather.findViewById(R.id.airPressureGraph).getVisibility());
            }
            screen.finish();
        }
    }

    /** The screen of a build whose settings name another weather provider (weatherServiceProvider, weatherServiceUrl). */
    public static class ProviderScreen extends Activity implements IWeatherView {
        static String provider;
        static String url;
        private Resources settings;
        IWeatherPresenter presenter;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            if (settings == null && base != null) {
                settings = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        if (id == R.string.weatherServiceProvider) {
                            return provider;
                        }
                        if (id == R.string.weatherServiceUrl) {
                            return url;
                        }
                        return super.getString(id);
                    }
                };
                try {
                    // as the platform makes an app's Resources: classes load with the app's class loader
                    Field loader = Resources.class.getDeclaredField("mClassLoader");
                    loader.setAccessible(true);
                    loader.set(settings, base.getClassLoader());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            return settings != null ? settings : base;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTheme(R.style.AppTheme);
            int dot = provider.indexOf('.');
            String layoutClass = dot < 0 ? "ie.velvinor.delphinus.view." + provider + "WeatherLayout"
                    : "ie.velvinor.delphinus.weather." + provider + "WeatherLayout";
            View layout;
            try {
                layout = (View) Class.forName(layoutClass).getConstructor(Context.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            layout.setId(R.id.weatherContainer);
            layout.setVisibility(View.GONE);
            FrameLayout root = new FrameLayout(this);
            root.addView(layout);
            setContentView(root);
            presenter = WeatherPresenterFactory.newWeatherPresenter(this, this);
        }

        @Override
        public void showWeather(View container) {
            presenter.show();
        }

        @Override
        public void showWeatherForLocation(LatLng target) {
            if (!presenter.isCreated()) {
                presenter.doOnCreate();
            }
            presenter.show(target.latitude, target.longitude);
        }
    }

    /** The home screen of a returning user who allowed location. */
    private static Activity home(String email) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return AppRun.reach(AppRun.startAs(email, "secret1"), SafeTrxActivity.class);
    }
}
