package ie.velvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;



import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.model.GenderEnum;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.domain.RegisterUserRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
