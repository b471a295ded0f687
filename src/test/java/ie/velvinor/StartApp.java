package ie.velvinor;

import android.app.Activity;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The README's start command: starts the stand-in servers, runs the app from its launcher through
 * App and SplashscreenActivity as Android would, follows the start-up flow, and prints the screen it
 * reaches and its texts; the screen is drawn into target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @AfterClass
    public static void stopServers() {
        StandInServer.stop();
    }

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Activity screen = AppRun.follow(AppRun.start(AppRun.launcher()), 3000);
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println(AppRun.texts(screen.getWindow().getDecorView()));
        new File("target").mkdirs();
        AppRun.screenshot(screen, "target/start.png");
        System.out.println("Drawn into target/start.png");
    }
}
