package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

import safetrx.R;

/**
 * Rows of plain strings. Releasing a touch broadcasts the row's position locally, using the action
 * and extra that subclasses assign.
 */
public class BasicSafetrxBroadcastListAdapter extends ArrayAdapter<String> {

    private ViewHolder viewHolder;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Subclasses assign these in their constructors. They are read at touch time, not when the row
     * is built.
     */
    protected String broadcastAction;
    protected String broadcastExtra;

    public BasicSafetrxBroadcastListAdapter(Context context, int layoutResource, List<String> objects, LocalBroadcastManager localBroadcastManager) {
        super(context, layoutResource, objects);
        this.localBroadcastManager = localBroadcastManager;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.safetrx_list_row, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.valueTextView = (TextView) row.findViewById(R.id.rowName);
            viewHolder.topDivider = row.findViewById(R.id.topDivider);
            // The chevron is found by tag, so safetrx_list_row must tag it "chevron".
            viewHolder.chevron = row.findViewWithTag("chevron");

            row.setTag(viewHolder);
        } else {
            row = convertView;
            viewHolder = (ViewHolder) row.getTag();
        }

        String listItem = getItem(position);

        // About menu items carry their title after a "--" separator
        if (aboutMenuOption(listItem)) {
            // The title is the text after the first "--". For example, "faq--Contact us" shows
            // "Contact us", and "a--b--c" shows only "b". An item with nothing after "--" has no
            // second element.
            String[] splitStrings = listItem.split("--");
            String title = splitStrings[1];
            viewHolder.valueTextView.setText(title);
        } else {
            viewHolder.valueTextView.setText(listItem);
        }

        // Only the first row shows its top divider.
        if (position > 0) {
            viewHolder.topDivider.setVisibility(View.GONE);
        } else {
            viewHolder.topDivider.setVisibility(View.VISIBLE);
        }

        // Handle the touch events on the row
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Respond to Action Events
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // When the touch starts toggle the chevron image for the position we are on to indicate that the action is running.
                        IconTextView chevron = (IconTextView) view.findViewWithTag("chevron");
                        // Update the chevron view
                        chevron.setText("{icm-chevron-on}");
                        // Consume the down event so the rest of the gesture is delivered
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // When the touch ends reset the chevron for the group we are on to off the image
                        chevron = (IconTextView) view.findViewWithTag("chevron");
                        // Update the chevron view
                        chevron.setText("{icm-chevron}");

                        // Broadcast the selected position when the touch ended
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Intent intent = new Intent(BasicSafetrxBroadcastListAdapter.this.broadcastAction);
                            // The adapter position is sent as an int. The receiver must map it
                            // back to the same list order.
                            intent.putExtra(broadcastExtra, position);
                            BasicSafetrxBroadcastListAdapter.this.localBroadcastManager.sendBroadcast(intent);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        return row;
    }

    private boolean aboutMenuOption(String listItem) {
        return listItem.contains("--");
    }

    private class ViewHolder {

        private TextView valueTextView;
        public View topDivider;
        public View chevron;
    }

}
