/*
 * Shows a port's GeoJSON feature in a scrolling panel of text views that are looked up once the
 * layout has inflated. onFinishInflate also saves the inflated text of six views as format
 * templates, so layoutGeoData must not run before inflation has finished. layoutGeoData hides the
 * optional rows, then shows each one only when its property holds real text. Phone, web, email and
 * description go through a spannable path that strips underlines. Coordinates come from the "GPS"
 * property when it is present, and are otherwise derived from the point geometry in degrees,
 * minutes and seconds.
 */
package ie.velvinor.safetrx.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.util.SpannableUtils;

import safetrx.R;

public class PortGeoDataLayout extends ScrollView implements ISafeTrxGeoDataLayout {

    private TextView nameTextView;
    private TextView channelTextView;
    private TextView addressTextView;
    private TextView coordinatesTextView;
    private TextView phoneTextView;
    private TextView emailTextView;
    private TextView webTextView;
    private TextView descriptionTextView;

    /**
     * Each label is the text the layout gave its view, and is later used as a String.format
     * template for the value. It has to be captured before the first setText replaces that text.
     */
    private String channelTextViewLabel;
    private String addressTextViewLabel;
    private String coordinatesTextViewLabel;
    private String phoneTextViewLabel;
    private String emailTextViewLabel;
    private String webTextViewLabel;

    public PortGeoDataLayout(Context context) {
        super(context);
    }

    public PortGeoDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PortGeoDataLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameTextView = (TextView) findViewById(R.id.name);
        channelTextView = (TextView) findViewById(R.id.channel);
        addressTextView = (TextView) findViewById(R.id.address);
        coordinatesTextView = (TextView) findViewById(R.id.coordinates);
        phoneTextView = (TextView) findViewById(R.id.phone);
        emailTextView = (TextView) findViewById(R.id.email);
        webTextView = (TextView) findViewById(R.id.web);
        descriptionTextView = (TextView) findViewById(R.id.description);

        // These reads happen once, right after inflation. If they were taken after layoutGeoData
        // had run, the template would already have been replaced by a port's value.
        channelTextViewLabel = channelTextView.getText().toString();
        addressTextViewLabel = addressTextView.getText().toString();
        coordinatesTextViewLabel = coordinatesTextView.getText().toString();
        phoneTextViewLabel = phoneTextView.getText().toString();
        emailTextViewLabel = emailTextView.getText().toString();
        webTextViewLabel = webTextView.getText().toString();
    }


    @Override
    public void layoutGeoData(GeoJsonFeature geoJsonFeature) {
        // The name is shown as given, with no visibility check and no label, so a missing name
        // leaves the view empty.
        nameTextView.setText((String) geoJsonFeature.getProperty("name"));

        // Only the five optional rows are hidden here. The description and coordinates rows are
        // not touched.
        resetGeoView();

        // Channel and address take the plain-text path. Phone, web, email and description take the
        // spannable path, and description has no label, so its raw value is shown.
        setValueIfAvailable(geoJsonFeature, channelTextView, "vhfChannel", false, channelTextViewLabel);

        setValueIfAvailable(geoJsonFeature, addressTextView, "address", false, addressTextViewLabel);

        setValueIfAvailable(geoJsonFeature, phoneTextView, "phone", true, phoneTextViewLabel);

        setValueIfAvailable(geoJsonFeature, webTextView, "web", true, webTextViewLabel);

        setValueIfAvailable(geoJsonFeature, emailTextView, "email", true, emailTextViewLabel);

        setValueIfAvailable(geoJsonFeature, descriptionTextView, "description", true, null);

        // An absent "GPS" property means the position is computed from the geometry. This needs
        // the feature to be a GeoJsonPoint and the context to be an Activity, or the casts throw
        // ClassCastException.
        if (geoJsonFeature.getProperty("GPS") == null) {
            GeoJsonPoint geoJsonPoint = (GeoJsonPoint) geoJsonFeature.getGeometry();
            MapHelper mapHelper = new MapHelper((Activity) getContext());
            String latString = mapHelper.decimalToDMS(geoJsonPoint.getCoordinates().latitude, true);
            String lonString = mapHelper.decimalToDMS(geoJsonPoint.getCoordinates().longitude, false);
            String dmsString = latString + ", " + lonString;

            coordinatesTextView.setText(String.format(coordinatesTextViewLabel, dmsString));
        }
        else {
            // A "GPS" value is passed straight into the coordinates template without conversion.
            coordinatesTextView.setText(String.format(coordinatesTextViewLabel, geoJsonFeature.getProperty("GPS")));
        }
    }

    private void resetGeoView() {
        channelTextView.setVisibility(GONE);
        addressTextView.setVisibility(GONE);
        phoneTextView.setVisibility(GONE);
        webTextView.setVisibility(GONE);
        emailTextView.setVisibility(GONE);
    }

    /**
     * The row is hidden when the value is null, empty, the literal text "null", or whitespace
     * only. Otherwise it is made visible and filled in.
     */
    private void setValueIfAvailable(GeoJsonFeature geoJsonFeature, TextView textView, String property, boolean isHtml, String label) {
        String propertyValue = geoJsonFeature.getProperty(property);

        if (TextUtils.isEmpty(propertyValue) || "null".equals(propertyValue) || propertyValue.trim().length() == 0) {
            textView.setVisibility(GONE);
            return;
        }

        textView.setVisibility(VISIBLE);

        // When the flag is set, the text is shown as a spannable with underlines removed.
        // Otherwise it is set as a plain string.
        if (isHtml) {
            applyForegroundSpanColorTo(geoJsonFeature, textView, property, label);
        } else {
            String value = propertyValue.toString();
            // Every ".0" is removed from a channel, so "16.0" becomes "16". A value of "0.0"
            // becomes "0", and that row is hidden again.
            if ("vhfChannel".equals(property)) {
                value = value.replace(".0", "");
                if ("0".equals(value)) {
                    textView.setVisibility(GONE);
                    return;
                }
            }

            if (label != null) {
                value = String.format(label, value);
            }
            textView.setText(value);
        }
    }

    /**
     * The property is read again, formatted into the label when one is given, and set with
     * BufferType.SPANNABLE. That buffer type is what makes the cast of getText() to Spannable
     * valid.
     */
    private void applyForegroundSpanColorTo(GeoJsonFeature geoJsonFeature, TextView textView, String property, String label) {
        String propertyVal = (String) geoJsonFeature.getProperty(property);
        if (label != null) {
            propertyVal = String.format(label, propertyVal);
        }
        textView.setText(propertyVal, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) textView.getText();
        SpannableUtils.removeUnderlines(spannable);
    }
}
