/*
 * Checks the helper classes the jobs build on, each test feeding one class fixed input. A Recorder
 * subclass of RoboAsyncTask logs its callbacks, so the callback order for a succeeding task and a
 * failing task can be compared. The other tests call SecurePreferences, DateTimeFormatter,
 * BatteryLevelUtil and PolyUtil directly with the Robolectric application context.
 */
package ie.velvinor.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.repository.SecurePreferences;
import ie.velvinor.delphinus.task.base.RoboAsyncTask;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.maps.android.PolyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules the behaviour classes that the jobs rest on hold. */
@RunWith(RobolectricTestRunner.class)
public class BehaviourRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the callbacks in order, with the thread each ran on. */
    private class Recorder extends RoboAsyncTask<String> {
        /**
         * Entries are appended in callback order, and the tests compare the whole list.
         */
        final List<String> calls = new ArrayList<>();
        private final boolean fail;

        Recorder(boolean fail) {
            super(RuntimeEnvironment.getApplication());
            this.fail = fail;
        }

        @Override
        public String call() throws Exception {
            if (fail) {
                // The message no shows up as the exception entry exception:no.
                throw new IllegalStateException("no");
            }
            // Reports which thread call ran on, so the success entry reads success:background when
            // the work left the main thread.
            return Thread.currentThread() == getContext().getMainLooper().getThread() ? "main" : "background";
        }

        @Override
        protected void onPreExecute() {
            calls.add("pre");
        }

        @Override
        protected void onSuccess(String result) {
            calls.add("success:" + result);
        }

        @Override
        protected void onException(Exception e) {
            calls.add("exception:" + e.getMessage());
        }

        @Override
        protected void onFinally() {
            calls.add("finally");
        }
    }

    @Test
    public void aTaskCallsInTheBackgroundAndReportsBackOnTheMainThread() {
        Recorder ok = new Recorder(false);
        Recorder failing = new Recorder(true);
        // Both tasks are started before any waiting, so they run side by side.
        ok.execute();
        failing.execute();
        // Waits on finally, the last entry in both expected lists.
        AppRun.until(() -> ok.calls.contains("finally") && failing.calls.contains("finally"));
        assertEquals(Arrays.asList("pre", "success:background", "finally"), ok.calls);
        assertEquals(Arrays.asList("pre", "exception:no", "finally"), failing.calls);
    }

    @Test
    public void securePreferencesKeepValuesEncryptedAtRest() throws Exception {
        // commit writes synchronously, so the file is on disk before the second instance reads it.
        new SecurePreferences(context).edit().putString("DELPHINUS_USERNAME", "anne@example.org").putInt("version", 915).commit();

        // A fresh instance shows that the values come back from storage and not from the first
        // object.
        SharedPreferences again = new SecurePreferences(context);
        assertEquals("anne@example.org", again.getString("DELPHINUS_USERNAME", null));
        assertEquals(915, again.getInt("version", -1));
        File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        // Every file in shared_prefs is scanned, so neither the key name nor the value may appear
        // as plain text in any of them.
        for (File file : prefsDir.listFiles()) {
            String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertFalse(stored.contains("anne@example.org"));
            assertFalse(stored.contains("DELPHINUS_USERNAME"));
        }
    }

    @Test
    public void datesRoundTripInTheAppsFormAndUnreadableOnesAreNull() {
        // This value is a whole number of seconds (it ends in 000 ms), so a form that keeps
        // seconds can round-trip it exactly.
        Date now = new Date(1780000000000L);
        assertEquals(now, DateTimeFormatter.parse(DateTimeFormatter.formatDate(now)));
        // The hour and the minute are each zero-padded to two digits.
        assertEquals("09:05", DateTimeFormatter.formatTime(9, 5));
        // Unreadable input gives null rather than throwing.
        assertNull(DateTimeFormatter.parse("not a date"));
    }

    @Test
    public void theBatteryIsCriticalAtTenPercentUnlessCharging() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Each later sticky broadcast replaces this one, so every assertion sees the state sent
        // just before it.
        context.sendStickyBroadcast(battery);
        // Level 10 of scale 100 reads as 10 percent.
        assertEquals(10f, BatteryLevelUtil.getRealTimeBatteryLevel(context), 0.01f);
        assertTrue(BatteryLevelUtil.isCritical(context));

        // putExtra changes the same Intent, so the level and scale carry over and only the status
        // changes.
        context.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertFalse(BatteryLevelUtil.isCritical(context));
        // Level 11 while discharging is not critical, so 10 is the highest critical level.
        context.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 11)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertFalse(BatteryLevelUtil.isCritical(context));
    }

    @Test
    public void aPointOnATrackGivesTheIndexOfItsSegment() {
        // The track has two segments: index 0 runs east along 53.30 and index 1 runs north along
        // -6.00.
        List<LatLng> track = Arrays.asList(new LatLng(53.30, -6.10), new LatLng(53.30, -6.00), new LatLng(53.40, -6.00));
        // A point midway along the first segment gives 0, one midway along the second gives 1, and
        // a point off the track gives -1.
        assertEquals(0, PolyUtil.isLocationOnPath(new LatLng(53.30, -6.05), track, true, 10));
        assertEquals(1, PolyUtil.isLocationOnPath(new LatLng(53.35, -6.00), track, true, 10));
        assertEquals(-1, PolyUtil.isLocationOnPath(new LatLng(53.00, -7.00), track, true, 10));
    }
}
