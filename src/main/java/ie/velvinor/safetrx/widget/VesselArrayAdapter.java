/*
 * Supplies vessel names to a list or spinner. The collapsed and dropdown views come from the same
 * method. Each call inflates a fresh TypefacedTextView from the layout given to the constructor,
 * and convertView is not reused. The entry whose name matches the addVesselPrompt string is styled
 * apart from the others. With spinner_item_trip it is bold italic grey text; with any other layout
 * it is dark grey text on a grey background.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.view.TypefacedTextView;

import safetrx.R;

public class VesselArrayAdapter extends ArrayAdapter<Vessel> {

    private int layoutResource;

    public VesselArrayAdapter(Context context, int resource, Vessel[] objects) {
        super(context, resource, objects);
        layoutResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getVesselView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getVesselView(position, convertView, parent);
    }

    private View getVesselView(int position, View convertView, ViewGroup parent) {
        View vesselView = convertView;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The root of layoutResource must be a TypefacedTextView, or this cast throws.
        TypefacedTextView textView = (TypefacedTextView) inflater.inflate(layoutResource, parent, false);

        Vessel vessel = getItem(position);

        if( vessel != null ) {
            textView.setText(vessel.getName());
            // getName() must not be null here, or equals throws a NullPointerException.
            if (vessel.getName().equals(getContext().getResources().getString(R.string.addVesselPrompt))) {
                if (layoutResource == R.layout.spinner_item_trip) {
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
                    textView.setTextColor(getContext().getResources().getColor(R.color.grey_text_color));
                }
                else {
                    textView.setTextColor(Color.DKGRAY);
                    textView.setBackgroundColor(Color.GRAY);
                }
            }
        }
        vesselView = textView;

        return vesselView;
    }
}
