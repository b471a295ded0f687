package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import ie.velvinor.AppRun;
import ie.velvinor.safetrx.activities.SafeTrxActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartupJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void returningUserLogsInByItselfAndReachesHome() throws Exception {
        Activity home = AppRun.startAs("anne@example.org", "secret1");
        System.out.println(home.getClass() + "\n" + AppRun.texts(home.getWindow().getDecorView()));
        assertEquals(SafeTrxActivity.class, home.getClass());
    }
}
