/*
 * Shows a search-and-rescue vessel feature: a picture, the ship name, the formatted position time,
 * the call sign and the MMSI. The picture is a drawable whose resource name is derived from the
 * ship name, or from the call sign when the name is empty. A fixed placeholder image is used when
 * that lookup leaves the image empty. The views are bound in onFinishInflate, so they must exist
 * before layoutGeoData runs.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.maps.android.data.geojson.GeoJsonFeature;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import safetrx.R;

public class SARAISGeoDataLayout extends ScrollView implements ISafeTrxGeoDataLayout {

    private ImageView vesselImage;
    private TextView vesselNameTextView;
    private TextView positionTimeTextView;
    private TextView callSignTextView;
    private TextView mmsiTextView;

    public SARAISGeoDataLayout(Context context) {
        super(context);
    }

    public SARAISGeoDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SARAISGeoDataLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        vesselImage = (ImageView) findViewById(R.id.vesselImage);
        vesselNameTextView = (TextView) findViewById(R.id.vesselName);
        positionTimeTextView = (TextView) findViewById(R.id.positionTime);
        callSignTextView = (TextView) findViewById(R.id.callSign);
        mmsiTextView = (TextView) findViewById(R.id.mmsi);
    }

    @Override
    public void layoutGeoData(GeoJsonFeature geoJsonFeature) {

        String shipName = geoJsonFeature.getProperty("shipName");

        vesselImage.setImageResource(vesselNameToDrawableRes(TextUtils.isEmpty(shipName) ? (String) geoJsonFeature.getProperty("callSign") : shipName));
        // An id of 0, which is what an empty name produces, leaves the ImageView with no drawable.
        // That case falls through to the placeholder.
        if (vesselImage.getDrawable() == null) {
            vesselImage.setImageResource(R.drawable.no_image_available);
        }

        vesselNameTextView.setText(shipName);
        // The raw positionDateTime string is formatted by DateTimeFormatter before it is shown.
        String positionTime = DateTimeFormatter.formatForSarVesselGeoView((String) geoJsonFeature.getProperty("positionDateTime"));
        positionTimeTextView.setText(positionTime);

        callSignTextView.setText((String) geoJsonFeature.getProperty("callSign"));
        mmsiTextView.setText((String) geoJsonFeature.getProperty("mmsi"));
    }

    /**
     * These character classes hold only lowercase accented letters. They work on capitals too
     * because the input is lowercased before they are applied.
     */
    private String O_REGEX = "[ôöòóœøōõ]";
    private String A_REGEX = "[àáâæãåā]";

    /**
     * Here is how a name becomes a resource name. "St. Åsa-B" is lowercased to "st. åsa-b" and its
     * accents mapped to give "st. asa-b". Spaces and hyphens then become underscores and dots are
     * dropped, giving "st_asa_b".
     */
    private int vesselNameToDrawableRes(String vesselName) {
        if (TextUtils.isEmpty(vesselName)) {
            return 0;
        }
        String vName = replaceHighAsciiWithLowerAscii(vesselName);
        String drawableName = vName.replace(" ", "_").replace("-", "_").replace(".", "").toLowerCase();
        return DelphinusApplication.getResourceIdentifier(getContext(), drawableName, "drawable");
    }

    /**
     * Only accented forms of o and a are mapped. Any other accented letter passes through
     * unchanged.
     */
    private String replaceHighAsciiWithLowerAscii(String value) {
        String ret = value.toLowerCase();
        ret = ret.replaceAll(O_REGEX, "o");
        ret = ret.replaceAll(A_REGEX, "a");
        return ret;
    }
}
