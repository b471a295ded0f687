/*
 * Builds a new VesselListRow for every position without reusing convertView. Only the first row
 * keeps its top divider.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ie.velvinor.delphinus.domain.Vessel;

import java.util.List;

public class VesselsListAdapter extends ArrayAdapter<Vessel> {

    public VesselsListAdapter(Context context, int resource, List<Vessel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vesselRowView = new VesselListRow(getContext(), getItem(position));
        if (position > 0) {
            ((VesselListRow)vesselRowView).hideTopDivider();
        }
        return vesselRowView;
    }
}
