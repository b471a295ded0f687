/*
 * Shows a Google map fragment and, once the map is ready, lays tiles from SafeTrxMapTileProvider
 * over the base map. doCreate looks the fragment up by id in activity_dummy_map, so it relies on
 * doSetContentView having set that layout first; otherwise the lookup returns null.
 */
package ie.velvinor.delphinus.activity;

import android.os.Bundle;
import android.view.Menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import ie.velvinor.delphinus.tiles.SafeTrxMapTileProvider;

import safetrx.R;

public class DummyMapActivity extends DelphinusRoboSherlockMapActivity {

    private String tileServerUrl;

    private static final String MOON_MAP_URL_FORMAT = "http://mw1.google.com/mw-planetary/lunar/lunarmaps_v1/clem_bw/%d/%d/%d.jpg";
    private static final String SAFETRX_MAP_URL_FORMAT = "http://api.tiles.mapbox.com/v4/exampleuser.exampletiles/%1$d/%2$d/%3$d.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";

    private void initializeResources() {
        // Reads the alternative tile server address from resources into tileServerUrl.
        tileServerUrl = getResources().getString(R.string.altMapTileServerUrl);
    }

    @Override
    public void doSetContentView()
    {
        setContentView(R.layout.activity_dummy_map);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeResources();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // getMapAsync hands over the GoogleMap on the main thread once it is ready; the overlay
        // can only be added then, because no map object exists before.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map)
            {
                // 256 matches the standard edge length, in pixels, of a Google Maps tile; the
                // provider gets this activity as its context.
                TileProvider tileProvider = new SafeTrxMapTileProvider(DummyMapActivity.this, 256, 256);
                TileOverlayOptions options = new TileOverlayOptions().tileProvider(tileProvider);
                map.addTileOverlay(options);
            }
        });
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) { }

    @Override
    protected void clearAppAssistant() { }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    public boolean ignoreNullUser()
    {
        return false;
    }
}
