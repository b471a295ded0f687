/*
 * Builds the rows of the group track legend, each showing a group member's full name next to a pin
 * image picked from the row's position and the member's alert state. ArrayAdapter holds the list
 * and calls getView for each visible row. getView either reuses the recycled row view or inflates
 * the layout given to the constructor, then reads the item at that position. The pin number
 * follows the position, so the first five members get pins 1 to 5. Each pin has an emergency, an
 * assistance and a plain variant.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ie.velvinor.safetrx.model.GroupActivityResponse;

import java.util.List;

import safetrx.R;

/**
 * A custom ArrayAdapter for the group track legend.
 */
public class GroupTrackLegendAdapter extends ArrayAdapter<GroupActivityResponse> {
    /**
     * Layout id inflated for a row when no recycled view is passed in; the same id is also handed
     * to ArrayAdapter.
     */
    private int resourceLayout;
    /**
     * Context kept for the layout inflater and for loading the pin drawables.
     */
    private Context mContext;

    public GroupTrackLegendAdapter(Context context, int resource, List<GroupActivityResponse> items) {
        super(context, resource, items);
        this.resourceLayout = resource;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(mContext);
            // Inflating with a null parent means the root's layout attributes from the XML are not
            // resolved against the list.
            v = vi.inflate(resourceLayout, null);
        }

        GroupActivityResponse activityResponse = getItem(position);

        // A null item leaves the view as inflated or recycled, with whatever name and pin it last
        // showed.
        if (activityResponse != null) {
            TextView nameTextView = (TextView) v.findViewById(R.id.groupTrackLegendTextView);
            ImageView pinImageView = (ImageView) v.findViewById(R.id.groupTrackLegendImageView);

            // The name is set only when the layout has the expected text view.
            if (nameTextView != null) {
                nameTextView.setText(activityResponse.getFullUserName());
            }

            // The position selects the pin number, so position 0 gets pin 1 and position 4 gets
            // pin 5. Only positions 0 to 4 have a case, so later rows keep the image they already
            // had.
            switch(position){
                case 0:
                    // The alert state is compared against exact upper-case strings, with EMERGENCY
                    // checked before ASSISTANCE; any other value gives the plain pin for that
                    // position.
                    if(activityResponse.getAlertState().equals("EMERGENCY")){
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_1_emergency));
                    }else if(activityResponse.getAlertState().equals("ASSISTANCE")){
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_1_assistance));
                    }else {
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_1));
                    }
                    break;
                case 1:
                    if(activityResponse.getAlertState().equals("EMERGENCY")){
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_2_emergency));
                    }else if(activityResponse.getAlertState().equals("ASSISTANCE")){
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_2_assistance));
                    }else {
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_2));
                    }
                    break;
                case 2:
                    if(activityResponse.getAlertState().equals("EMERGENCY")){
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_3_emergency));
                    }else if(activityResponse.getAlertState().equals("ASSISTANCE")){
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_3_assistance));
                    }else {
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_3));
                    }
                    break;
                case 3:
                    if(activityResponse.getAlertState().equals("EMERGENCY")){
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_4_emergency));
                    }else if(activityResponse.getAlertState().equals("ASSISTANCE")){
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_4_assistance));
                    }else {
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_4));
                    }
                    break;
                case 4:
                    if(activityResponse.getAlertState().equals("EMERGENCY")){
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_5_emergency));
                    }else if(activityResponse.getAlertState().equals("ASSISTANCE")){
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_5_assistance));
                    }else {
                        pinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.group_track_pin_5));
                    }
                    break;
            }
        }

        return v;
    }
}
