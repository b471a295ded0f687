/*
 * List adapter for busy-waterway map features. It recycles row views through a ViewHolder stored
 * in the row's tag. Each row shows the feature's "description" property, and only the first row
 * shows its top divider.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.maps.android.data.geojson.GeoJsonFeature;

import ie.velvinor.safetrx.geojson.SafeTrxGeoJsonFeatureHolder;

import java.util.List;

import safetrx.R;

public class BusyWaterwaysListAdapter extends ArrayAdapter<SafeTrxGeoJsonFeatureHolder> {
    /**
     * Holds the holder for the row being bound; each getView call reassigns it.
     */
    private BusyWaterwaysListAdapter.ViewHolder viewHolder;

    public BusyWaterwaysListAdapter(Context context, int layoutResource, List<SafeTrxGeoJsonFeatureHolder> waterways) {
        super(context, layoutResource, waterways);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            row = inflater.inflate(R.layout.waterway_row, parent, false);
            this.viewHolder = new BusyWaterwaysListAdapter.ViewHolder();

            this.viewHolder.description = (TextView) row.findViewById(R.id.description);
            this.viewHolder.topDivider = row.findViewById(R.id.topDivider);

            row.setTag(this.viewHolder);
        } else {
            row = convertView;
            this.viewHolder = (BusyWaterwaysListAdapter.ViewHolder) row.getTag();
        }

        // A null holder skips both the text and the divider updates, so a recycled row keeps its
        // earlier state.
        SafeTrxGeoJsonFeatureHolder geoJsonFeatureHolder = (SafeTrxGeoJsonFeatureHolder) this.getItem(position) ;

        if (geoJsonFeatureHolder != null) {
            GeoJsonFeature feature = getItem(position).getGeoJsonFeature();
            // A holder without a feature leaves the description text as it was.
            if (feature != null) {
                this.viewHolder.description.setText(feature.getProperty("description"));
            }

            // Divider visibility is set both ways because the recycled view may come from another
            // position.
            if (position > 0) {
                this.viewHolder.topDivider.setVisibility(View.GONE);
            } else {
                this.viewHolder.topDivider.setVisibility(View.VISIBLE);
            }
        }

        return row;
    }


    private static class ViewHolder {

        private TextView description;
        private View topDivider;
    }
}
