package ie.velvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.activities.ProfileActivity;
import ie.velvinor.safetrx.model.GenderEnum;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.domain.RegisterUserRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import safetrx.R;
import standin.StandInServer;

/**
 * Plays the host's part for tests: idles the paused main looper while the app's background tasks
 * run on real threads, starts the activity an activity asked for, and reads what a screen shows.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Idles the main looper (moving its clock on) until cond holds; fails after 20 s. */
    public static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            step();
        }
    }

    /** Lets the app run for the given real time, idling the main looper in between. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The activity that from started last, created and resumed as Android would; null if none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents for other apps (browser, dialler, share sheet) have no screen of this app to start.
        while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(from.getPackageName()))) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent == null ? null : start(intent);
    }

    /** Creates and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows started activities from the given one until none starts for a while; returns the last. */
    public static Activity follow(Activity activity, long quietMillis) {
        Activity current = activity;
        long quietUntil = System.currentTimeMillis() + quietMillis;
        while (System.currentTimeMillis() < quietUntil) {
            step();
            Activity started = next(current);
            if (started != null) {
                current = started;
                quietUntil = System.currentTimeMillis() + quietMillis;
            }
        }
        return current;
    }

    /** Follows the screens the app starts from the given one until one of the target class shows; returns it. */
    public static Activity reach(Activity from, Class<? extends Activity> target) {
        Activity[] current = {from};
        until(() -> {
            if (!target.isInstance(current[0])) {
                Activity started = next(current[0]);
                if (started != null) {
                    current[0] = started;
                }
            }
            return target.isInstance(current[0]);
        });
        return current[0];
    }

    /** The shown view whose text is the given one (a button without an id, say); null if none. */
    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every shown text of the view tree, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The clickable view (a launch-pad tile, say) whose shown texts are just the given one; fails if none. */
    public static View tile(Activity activity, String text) {
        View found = clickable(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("No tile " + text);
        }
        return found;
    }

    private static View clickable(View view, String text) {
        if (view.isClickable() && texts(view).trim().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickable(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the activity's TextView (or EditText) with the id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id inside the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types the text into the activity's EditText with the id. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A finger's tap at (10, 10) of the view (a list row that answers touches, say). */
    public static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Lays the list out (720 x 1280) and returns the first shown text of the row at the position. */
    public static String firstLine(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View row = list.getChildAt(position);
        assertNotNull(row);
        return texts(row).split("\n")[0];
    }

    /** The text of the view with the id in each row, as the list's adapter builds the rows, top to bottom. */
    public static List<String> rowTexts(ListView list, int id) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return rows;
    }

    /** A finger's tap on the list's row at the position, the list laid out (1080 x 1920) first. */
    public static void touchRow(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The message of the alert dialog while it shows; null if it does not. */
    public static String messageOf(AlertDialog dialog) {
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the app's alert dialog (not a progress dialog) and returns its message; the dialog is dismissed. */
    public static String awaitMessage() {
        return closeMessage(null);
    }

    /** Waits for the app's alert dialog (not a progress dialog) and returns its message; the dialog is closed with the button. */
    public static String awaitMessage(int button) {
        return closeMessage(button);
    }

    private static String closeMessage(Integer button) {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = texts(dialog.findViewById(android.R.id.message)).trim();
        if (button != null) {
            dialog.getButton(button).performClick();
        } else {
            dialog.dismiss();
        }
        ShadowLooper.idleMainLooper();
        return text;
    }

    /** Home -> drawer "My profile" -> the option; returns the screen it opens, kept controllable (to pause, resume). */
    public static <T extends Activity> ActivityController<T> fromProfile(Activity home, int option, Class<T> screen) {
        home.findViewById(R.id.profileNavOption).performClick();
        settle(300);
        Activity profile = next(home);
        assertEquals(ProfileActivity.class, profile.getClass());
        profile.findViewById(option).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle(200);
        return controller;
    }

    /** Location allowed (fine and coarse) and on: the GPS provider enabled, the high-accuracy mode set. */
    public static void locationOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** A bare GPS fix, here and now: no accuracy, speed or elapsed realtime set. */
    public static void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /** A GPS fix taken at the time, 5 m accurate, at the speed in m/s (0: none), stamped with the elapsed realtime now. */
    public static void fix(double latitude, double longitude, long time, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        if (speed > 0) {
            fix.setSpeed(speed);
        }
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Calls the stand-in server as another phone would; fails on an error status; returns the JSON object answered, or an empty one. */
    public static JsonObject callServer(String method, String path, String credentials, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + StandInServer.HTTP_PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(path + " " + c.getResponseCode(), c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String text = s.hasNext() ? s.next() : "";
            return text.startsWith("{") ? new Gson().fromJson(text, JsonObject.class) : new JsonObject();
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The launcher intent, as Android starts the app. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("ie.velvinor.safetrx", SplashscreenActivity.class.getName());
    }

    /**
     * Registers a user at the server, leaves the settings a past run left (EULA accepted, the
     * credentials stored), starts the app from its launcher and follows the start-up flow; returns
     * the screen it reaches (the home screen for a user with several features).
     */
    public static Activity startAs(String email, String password) throws Exception {
        newProcess();
        register(email, password);
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.setAcceptedEULA(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        prefs.setUsername(email);
        prefs.setPassword(password);
        Activity screen = start(launcher());
        long end = System.currentTimeMillis() + 20000;
        do {
            screen = follow(screen, 1000);
        } while (screen instanceof SplashscreenActivity && System.currentTimeMillis() < end);
        return screen;
    }

    /** Static state of the app that a new process starts without. */
    private static final String[][] PROCESS_STATE = {
            {"ie.velvinor.delphinus.datastore.TripDAO", "instance"},
            {"ie.velvinor.delphinus.datastore.TripDAO", "dbHelper"},
            {"ie.velvinor.delphinus.repository.AppPreferences", "instance"},
            {"ie.velvinor.delphinus.repository.AppPreferences", "prefs"},
            {"ie.velvinor.delphinus.DelphinusApplication", "instance"},
            {"ie.velvinor.delphinus.DelphinusApplication", "user"},
            {"ie.velvinor.delphinus.net.ServiceClient", "instance"},
            {"ie.velvinor.safetrx.utils.SMSClient", "instance"},
            {"ie.velvinor.delphinus.services.SailPlanServiceOrchestrator", "batteryLevelReceiver"},
            {"ie.velvinor.delphinus.services.ToggleLocationProvidersService", "lastLocationStatus"},
            {"ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator", "appPreferences"},
            {"ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator", "batteryLevelReceiver"},
            {"ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator", "tripDAO"},
            {"ie.velvinor.delphinus.receivers.BatteryLevelReceiver", "mode"},
            {"ie.velvinor.delphinus.receivers.AbstractTrackOnlyModeLocationChangedReciever", "lastTransmittedDistance"},
            {"ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator", "safeTrxLocationClient"},
            {"ie.velvinor.delphinus.TripMetricsCalculator", "broadcastManager"},
            {"ie.velvinor.delphinus.activity.PanPanPresenter", "broadcastManager"},
            {"ie.velvinor.safetrx.utils.EmergencyCallResolver", "instance"},
            {"ie.velvinor.delphinus.util.PhotoHelper", "photoHelper"},
            {"ie.velvinor.delphinus.Alarms", "manager"},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
    };

    /**
     * A new app process, as after the app is started again: the app's process-wide state (its
     * singletons, the logged-in user, what its receivers remembered) is dropped, and the activities
     * an earlier run asked for are forgotten. Tests of one JVM share these otherwise.
     */
    public static void newProcess() {
        try {
            for (String[] field : PROCESS_STATE) {
                ReflectionHelpers.setStaticField(Class.forName(field[0]), field[1], null);
            }
            ReflectionHelpers.setStaticField(Class.forName("ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator"), "state", 0);
            Class<?> power = Class.forName("ie.velvinor.delphinus.receivers.BasePowerReceiver");
            for (String flag : new String[]{"criticalPingCaptureRequested", "warningPingCaptureRequested"}) {
                ReflectionHelpers.setField(ReflectionHelpers.getStaticField(power, flag), "capturedRequested", false);
            }
            // JobIntentService keeps, per process, the JobScheduler it queued work with.
            ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what an earlier run started
        }
    }

    /** Registers a user at the server through the app's own ServiceClient, as registration does. */
    public static void register(String email, String password) {
        User user = new User();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.setFirstName("Test");
        user.setLastName("Sailor");
        user.setPhone("+353871234567");
        user.setGender(GenderEnum.DECLINE);
        ServiceClient.getInstance(RuntimeEnvironment.getApplication()).createUser(RegisterUserRequest.from(user));
    }
}
