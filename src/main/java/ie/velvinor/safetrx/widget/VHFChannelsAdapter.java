/*
 * Adapts a list of VHF channel holders into rows. Each row shows area, DMS location, call sign, an
 * optional MMSI, and a nested stack of channel entries, one per channel. The four labels are read
 * from string resources in the constructor and used as String.format templates. Rows are recycled
 * through a ViewHolder stored in the row's tag. Because of that, each bind clears the channel
 * container and sets every visibility explicitly, so that nothing is left over from the item the
 * row showed before.
 */
package ie.velvinor.safetrx.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.safetrx.geojson.VHFChannelGeoJsonFeatureHolder;

import java.util.List;

import safetrx.R;

public class VHFChannelsAdapter extends ArrayAdapter<VHFChannelGeoJsonFeatureHolder> {

    private Activity activity;
    /**
     * This field is reassigned on every getView call. Between calls it holds only the holder of
     * the row most recently bound.
     */
    private ViewHolder viewHolder;

    /**
     * These are format templates, and each receives one value, for example the feature's
     * "location" property for the area.
     */
    private String areaLabel;
    private String callSignLabel;
    private String locationLabel;
    private String mmsiLabel;

    public VHFChannelsAdapter(Activity context, int resource, List<VHFChannelGeoJsonFeatureHolder> objects) {
        super(context, resource, objects);
        activity = context;
        areaLabel = context.getString(R.string.area);
        callSignLabel = context.getString(R.string.callSign);
        locationLabel = context.getString(R.string.location);
        mmsiLabel = context.getString(R.string.mmsi);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vhfChannelRowView = convertView;
        if (vhfChannelRowView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with attachToRoot false, because the list attaches the returned row itself.
            vhfChannelRowView = inflater.inflate(R.layout.vhfchannel_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.area = (TextView) vhfChannelRowView.findViewById(R.id.area);
            viewHolder.location = (TextView) vhfChannelRowView.findViewById(R.id.location);
            viewHolder.callSign = (TextView) vhfChannelRowView.findViewById(R.id.callSign);
            viewHolder.mmsi = (TextView) vhfChannelRowView.findViewById(R.id.mmsi);
            viewHolder.channels = (LinearLayout) vhfChannelRowView.findViewById(R.id.channelEntries);
            viewHolder.divider = vhfChannelRowView.findViewById(R.id.vhfDivider);
            vhfChannelRowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vhfChannelRowView.getTag();
        }

        // Without this, a recycled row would keep its old channel entries and gain the new ones
        // below them.
        viewHolder.channels.removeAllViews();

        // Only the last row hides its divider. INVISIBLE keeps the divider's space, and the else
        // branch restores it on a recycled row that was once last.
        if (position == getCount() - 1) {
            viewHolder.divider.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        VHFChannelGeoJsonFeatureHolder vhfChannelGeoJsonFeatureHolder = getItem(position);

        if (vhfChannelGeoJsonFeatureHolder != null) {
            GeoJsonFeature geoJsonFeature = vhfChannelGeoJsonFeatureHolder.getGeoJsonFeature();

            if(geoJsonFeature!=null) {
                // The geometry is cast to GeoJsonPoint, so a non-point feature throws here.
                GeoJsonPoint geoJsonPoint = (GeoJsonPoint) geoJsonFeature.getGeometry();

                // The "location" property fills the area label, while the location label gets the
                // coordinates computed from the geometry.
                viewHolder.area.setText(String.format(areaLabel, geoJsonFeature.getProperty("location")));
                MapHelper mapHelper = new MapHelper(activity);
                String latString = mapHelper.decimalToDMS(geoJsonPoint.getCoordinates().latitude, true);
                String lonString = mapHelper.decimalToDMS(geoJsonPoint.getCoordinates().longitude, false);
                String dmsString = latString + ", " + lonString;
                viewHolder.location.setText(String.format(locationLabel, dmsString));
                // The call sign is read from the lowercase "callsign" key.
                viewHolder.callSign.setText(String.format(callSignLabel, geoJsonFeature.getProperty("callsign")));
                String mmsi = geoJsonFeature.getProperty("mmsi");
                // MMSI is hidden when it is null, empty or the text "0.0". The other branch sets
                // VISIBLE again for recycled rows.
                if (mmsi == null || mmsi.length() <= 0 || "0.0".equals(mmsi)) {
                    viewHolder.mmsi.setVisibility(View.GONE);
                } else {
                    viewHolder.mmsi.setText(String.format(mmsiLabel, mmsi));
                    viewHolder.mmsi.setVisibility(View.VISIBLE);
                }

                // Each channel gets its own inflated entry. The last entry's divider is made
                // INVISIBLE, so with three channels only the first two show one.
                if (vhfChannelGeoJsonFeatureHolder.getVhfChannelFeatureList() != null && !vhfChannelGeoJsonFeatureHolder.getVhfChannelFeatureList().isEmpty()) {
                    for (int i = 0; i < vhfChannelGeoJsonFeatureHolder.getVhfChannelFeatureList().size(); i++) {
                        VHFChannelGeoJsonFeatureHolder.VHFChannelFeature vhfChannelFeature = vhfChannelGeoJsonFeatureHolder.getVhfChannelFeatureList().get(i);

                        LinearLayout channelLL = addChannelEntry(vhfChannelFeature.getChannel(), vhfChannelFeature.getMandatory(), vhfChannelFeature.getHours());

                        if (i == vhfChannelGeoJsonFeatureHolder.getVhfChannelFeatureList().size() - 1) {
                            View v = channelLL.findViewById(R.id.divider);
                            v.setVisibility(View.INVISIBLE);
                        }

                        viewHolder.channels.addView(channelLL);
                    }
                }
            }
        }

        return vhfChannelRowView;
    }

    /**
     * Builds an entry but does not attach it, so the caller adds it. With a null parent, the
     * root's layout attributes from the XML are not applied.
     */
    private LinearLayout addChannelEntry(String channel, String mandatory, String hours) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout channelEntryLL = (LinearLayout) inflater.inflate(R.layout.vhfchannel_row_entry, null, false);

        TextView channelTextView = (TextView) channelEntryLL.findViewById(R.id.channel);
        channelTextView.setText(channel);

        // Only an exact "Y" shows the mandatory marker. Any other value, including null, makes it
        // INVISIBLE, which keeps its space.
        boolean isMandatory = "Y".equals(mandatory);
        TextView mandatoryTextView = (TextView) channelEntryLL.findViewById(R.id.mandatory);
        if (isMandatory) {
            mandatoryTextView.setVisibility(View.VISIBLE);
        } else {
            mandatoryTextView.setVisibility(View.INVISIBLE);
        }

        TextView hoursTextView = (TextView) channelEntryLL.findViewById(R.id.hours);
        // An hours value of "0.0" is shown as blank text. Anything else is shown as given.
        String hoursStr = "0.0".equals(hours) ? "" : hours;
        hoursTextView.setText(hoursStr);

        return channelEntryLL;
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        private TextView area;
        private TextView location;
        private TextView callSign;
        private TextView mmsi;
        public View divider;
        private LinearLayout channels;
    }
}
