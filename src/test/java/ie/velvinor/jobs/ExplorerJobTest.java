/*
 * Drives the explorer map screen end to end under Robolectric, with StandInServer running once for
 * the whole class. The first test reaches the home screen through home, opens the explorer, waits
 * for the map and a location fix, and then checks several things in turn: the tile overlay, the
 * server's vessel and diving markers, the ports layer, the map type switch, and a dropped pin's
 * two-part info window. The second test removes the weather feature from the user at the server,
 * then checks that a dropped pin offers only nearby information. The helpers find markers by title
 * or snippet and turn a dp offset from a marker into a real touch on the map layout.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.activities.ExplorerActivity;
import ie.velvinor.safetrx.activities.NearbyInformationActivity;
import ie.velvinor.safetrx.activities.SafeTrxActivity;
import ie.velvinor.safetrx.widget.SafeTrxMapLayout;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import safetrx.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ExplorerJobTest {

    @BeforeClass
    public static void startServer() {
        // Started once before either test and stopped once after both, so both tests share one
        // server and its stored users.
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void explorerMapShowsTilesLayersAndADroppedPinLeadsToWeatherAndNearbyInformation() throws Exception {
        Activity home = home("erin@example.org");
        AppRun.tile(home, "Explorer").performClick();
        Activity explorer = AppRun.next(home);
        assertEquals(ExplorerActivity.class, explorer.getClass());
        SafeTrxMapLayout layout = explorer.findViewById(R.id.safetrxMap);
        // The layout's GoogleMap can still be null just after the screen starts, so the test polls
        // until it exists before keeping a reference.
        AppRun.until(() -> layout.getGoogleMap() != null);
        GoogleMap map = layout.getGoogleMap();
        // The camera must sit at zoom 12 on the fix's latitude, within 1e-6 degrees, before
        // continuing; tap later projects marker positions to the screen, so a moving camera would
        // put touches in the wrong place.
        AppRun.settle(300);
        AppRun.fix(53.30, -6.13);
        AppRun.until(() -> map.getCameraPosition().zoom == 12 && Math.abs(map.getCameraPosition().target.latitude - 53.30) < 1e-6);

        // the tile overlay draws the stand-in's tiles; the tileset's date refreshed the tile cache
        assertEquals(1, map.getTileOverlays().size());
        TileOverlay overlay = map.getTileOverlays().get(0);
        // Asks the overlay's provider for one tile directly rather than rendering it; the first
        // four bytes, read as ISO-8859-1, must be the PNG signature.
        Tile tile = overlay.getTileProvider().getTile(1010, 670, 11);
        assertEquals(256, tile.width);
        assertEquals("\u0089PNG", new String(tile.data, 0, 4, StandardCharsets.ISO_8859_1));
        // Reads the tileset metadata from the URL in the app's resources and waits until the app's
        // preferences hold the same modified value, which shows the app fetched and stored it.
        JSONObject tileset = new JSONObject(new String(new URL(explorer.getString(R.string.mapboxTilesetMetaDataUrl)).openStream().readAllBytes(), StandardCharsets.UTF_8));
        long modified = tileset.getLong("modified");
        AppRun.until(() -> AppPreferences.getInstance(explorer).getTilesetModified() == modified);

        // SAR vessels (AIS) and diving flags polled from the server
        AppRun.until(() -> titles(map).contains("Howth Lifeboat") && titles(map).contains(explorer.getString(R.string.divingActiveInArea)));
        Marker sar = marker(map, "Howth Lifeboat");
        // A marker click followed by an info window click opens the vessel panel inside the
        // layout, found by its sarais tag; back then hides the panel instead of leaving the
        // screen.
        map.performMarkerClick(sar);
        map.performInfoWindowClick(sar);
        View sarData = layout.findViewWithTag("sarais");
        assertEquals(View.VISIBLE, sarData.getVisibility());
        assertTrue(AppRun.texts(sarData), AppRun.texts(sarData).contains("Howth Lifeboat"));
        explorer.onBackPressed();
        assertEquals(View.GONE, sarData.getVisibility());
        // The map's first circle must have a radius of exactly 1000 metres, since the delta is 0.
        assertEquals(1000, map.getCircles().get(0).getRadius(), 0);

        // the ports layer from the raw GeoJSON the app ships
        layout.findViewById(R.id.layersToggleBtn).performClick();
        assertEquals(View.VISIBLE, layout.findViewById(R.id.categoriesBtnContainer).getVisibility());
        assertTrue(!titles(map).contains("Dun Laoghaire Harbour"));
        layout.findViewById(R.id.portsToggleBtn).performClick();
        assertTrue(titles(map).toString(), titles(map).containsAll(Arrays.asList("Dublin Port", "Dun Laoghaire Harbour", "Galway Harbour")));
        Marker port = marker(map, "Dun Laoghaire Harbour");
        map.performMarkerClick(port);
        map.performInfoWindowClick(port);
        View portData = layout.findViewWithTag("port");
        // The port panel's text must start with the harbour name, followed by its VHF channel
        // line.
        assertTrue(AppRun.texts(portData), AppRun.texts(portData).startsWith("Dun Laoghaire Harbour\nVHF channel: 14\n"));
        explorer.onBackPressed();
        // A second click on the same toggle removes the port markers again.
        layout.findViewById(R.id.portsToggleBtn).performClick();
        assertTrue(!titles(map).contains("Dun Laoghaire Harbour"));

        // the map type switch hides the tiles on the satellite map and remembers the choice
        layout.findViewById(R.id.satTypeBtn).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(!overlay.isVisible());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, AppPreferences.getInstance(explorer).getSelectedMapType("safetrx.PREFS_SELECTED_MAP_TYPE"));
        layout.findViewById(R.id.rightMostTypeBtn).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(overlay.isVisible());

        // a pin dropped off Kinsale: its window's weather half shows the forecast there...
        map.performMapClick(new LatLng(51.70, -8.51));
        Marker pin = marker(map, null);
        assertTrue(pin.isInfoWindowShown());
        // The touch at 16 dp right and 32 dp above the pin's screen point falls on the window's
        // weather half, and only the info window click after it opens the weather panel, so the
        // touch has to come first.
        tap(layout, map, pin, 16, -32);
        map.performInfoWindowClick(pin);
        View weather = explorer.findViewById(R.id.weatherContainer);
        AppRun.until(() -> weather.getVisibility() == View.VISIBLE);
        assertTrue(AppRun.texts(weather).contains("Last updated: "));
        explorer.onBackPressed();
        assertTrue(weather.getVisibility() != View.VISIBLE);

        // ...and its nearby half the nearby information around the pin, not around the device
        tap(layout, map, pin, 60, -32);
        map.performInfoWindowClick(pin);
        // Robolectric records the started intent rather than running it, so the test checks its
        // target and launches it itself.
        Intent intent = shadowOf(explorer).getNextStartedActivity();
        assertEquals(NearbyInformationActivity.class.getName(), intent.getComponent().getClassName());
        Activity nearby = AppRun.start(intent);
        // The fuel search must return exactly one row, the berth near the pin, which shows the
        // search used the pin's position rather than the earlier device fix.
        nearby.findViewById(R.id.fuelOption).performClick();
        ListView list = nearby.findViewById(R.id.nearbyListView);
        AppRun.until(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppRun.texts(list), AppRun.texts(list).startsWith("Kinsale fuel berth\n"));
    }

    @Test
    public void withoutTheWeatherFeatureADroppedPinOffersOnlyNearbyInformation() throws Exception {
        // The first call registers the user; the user's weather feature is then cleared at the
        // server, and the app is started again from its launcher so it loads the changed features.
        home("ethan@example.org");
        StandInServer.start().store().user("ethan@example.org").getFeatures().setWeather(null);
        Activity home = AppRun.reach(AppRun.start(AppRun.launcher()), SafeTrxActivity.class);
        // the weather tile does nothing
        AppRun.tile(home, "Weather").performClick();
        // Waits 300 ms so that any reaction to the tap would have happened before the weather
        // panel is checked.
        AppRun.settle(300);
        assertTrue(home.findViewById(R.id.weatherContainer).getVisibility() != View.VISIBLE);

        AppRun.tile(home, "Explorer").performClick();
        Activity explorer = AppRun.next(home);
        SafeTrxMapLayout layout = explorer.findViewById(R.id.safetrxMap);
        AppRun.until(() -> layout.getGoogleMap() != null);
        GoogleMap map = layout.getGoogleMap();
        LatLng place = new LatLng(53.35, -6.05);
        map.performMapClick(place);
        Marker pin = marker(map, null);
        // the pin's window is the nearby-only one, and a tap on it anywhere opens nearby information there
        tap(layout, map, pin, 16, -32);
        map.performInfoWindowClick(pin);
        Intent intent = shadowOf(explorer).getNextStartedActivity();
        assertEquals(NearbyInformationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(place, intent.getParcelableExtra("safetrx.EXTRA_LATLNG"));
        assertTrue(explorer.findViewById(R.id.weatherContainer).getVisibility() != View.VISIBLE);
    }

    private static List<String> titles(GoogleMap map) {
        // Lists the titles of all markers on the map in the map's order; a marker without a title
        // adds null.
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            // With a null title, the dropped pin is matched by its USER_SELECTED_LOCATION snippet;
            // otherwise the first marker with an equal title wins, and the test fails if none
            // matches.
            if (title == null ? "USER_SELECTED_LOCATION".equals(m.getSnippet()) : title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("No marker " + title);
    }

    /** A finger on the map layout, dx/dy dp from the marker's point on the screen. */
    private static void tap(SafeTrxMapLayout layout, GoogleMap map, Marker marker, int dx, int dy) {
        // Projects the marker to map-view pixels, adds the offset converted from dp by density,
        // then shifts by the map view's position within the layout, because the layout's touch
        // dispatch works in its own frame; at density 2, dx 16 adds 32 px. A down and an up 50 ms
        // apart at one point make a tap.
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        float density = layout.getResources().getDisplayMetrics().density;
        View mapView = layout.getMapView();
        int[] mapAt = new int[2];
        int[] layoutAt = new int[2];
        mapView.getLocationInWindow(mapAt);
        layout.getLocationInWindow(layoutAt);
        float x = point.x + dx * density + mapAt[0] - layoutAt[0];
        float y = point.y + dy * density + mapAt[1] - layoutAt[1];
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        layout.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        layout.dispatchTouchEvent(up);
    }

    /** The home screen of a returning user who allowed location, with location on. */
    private static Activity home(String email) throws Exception {
        // Location is switched on before signing in, so the app has a fix available from its first
        // screen; reach then moves on to the home activity.
        AppRun.locationOn();
        return AppRun.reach(AppRun.startAs(email, "secret1"), SafeTrxActivity.class);
    }
}
