/*
 * Covers the drawer's About and Apps-and-links entries from end to end. Each test signs a new user
 * in with AppRun.startAs, clicks a drawer option on the home screen it reaches, has AppRun.next
 * start the screen that option asked for, and reads what that screen shows. The server runs for
 * the whole class.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ie.velvinor.AppRun;
import ie.velvinor.safetrx.activities.AboutActivity;
import ie.velvinor.safetrx.activities.AppAndLinksActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AboutAndLinksJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * A fresh install: the app's singletons (database, preferences, user, server client) and the
     * local broadcast manager, with the receivers of earlier tests' screens, outlive a test in the
     * same JVM, so they are dropped before each one.
     */
    @Before
    public void freshInstall() {
        AppRun.newProcess();
    }

    @Test
    public void aboutFromTheDrawerShowsTheAppAndItsVersionOverHome() throws Exception {
        Activity home = AppRun.startAs("alan@example.org", "secret1");
        home.findViewById(R.id.aboutNavOption).performClick();
        Activity about = AppRun.next(home);
        assertEquals(AboutActivity.class, about.getClass());
        assertEquals("SafeTrx", ((TextView) about.findViewById(R.id.aboutAppName)).getText().toString());
        assertEquals("Version 9.1.5", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        // The About screen opens over home rather than replacing it, so home must not be
        // finishing.
        assertFalse(home.isFinishing());
    }

    @Test
    public void appsAndLinksFromTheDrawerListsTheOrganisationsAndOpensTheirLinks() throws Exception {
        Activity home = AppRun.startAs("amy@example.org", "secret1");
        View entry = home.findViewById(R.id.appAndLinksNavOption);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        Activity links = AppRun.next(home);
        assertEquals(AppAndLinksActivity.class, links.getClass());
        ViewGroup container = links.findViewById(R.id.appAndLinksContainer);
        // The container's children come in order, headings and links alike; the list must match
        // exactly, so any added, missing or reordered entry fails.
        List<String> shown = texts(container);
        assertEquals(Arrays.asList("Apps and links", "Safety on the water", "Irish Coast Guard", "Water Safety Ireland", "Weather",
                "Sea area forecast"), shown);

        // Children and texts share indexes, so the index found in the list picks the view to
        // click.
        container.getChildAt(shown.indexOf("Water Safety Ireland")).performClick();
        // AppRun.next starts only intents that name a screen of this app, so the view intent for
        // the link is read straight from the shadow.
        Intent open = shadowOf(links).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://localhost:8089/links/water-safety", open.getDataString());
    }

    /**
     * Unlike AppRun.texts, every child counts here, shown or not and empty or not, so positions
     * match getChildAt; a child that is not a TextView fails with a ClassCastException.
     */
    private static List<String> texts(ViewGroup container) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
