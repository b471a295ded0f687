/*
 * Lists help centre menu entries as text rows and reports taps on them as local broadcasts
 * carrying the tapped position. getView reuses a row through its ViewHolder tag or inflates
 * help_centre_list_row, then writes the item text. It also attaches a touch listener that switches
 * the chevron icon while the row is pressed and sends the broadcast on release. Entries holding
 * "--" are shown by the text after that marker.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

import safetrx.R;

/**
 * A custom ArrayAdapter to display various menu options.
 */
public class HelpCentreListAdapter extends ArrayAdapter<String> {

    /**
     * Sends the position broadcast within the app; it is supplied by the caller, and receivers
     * must listen for broadcastAction.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Action and extra key of the broadcast, both fixed in the constructor; the extra holds the
     * row position as an int.
     */
    protected String broadcastAction;
    protected String broadcastExtra;
    private HelpCentreListAdapter.ViewHolder viewHolder;

    public HelpCentreListAdapter(@NonNull Context context, @LayoutRes int resource,
                            List<String> items, LocalBroadcastManager localBroadcastManager) {
        super(context, resource, items);
        this.localBroadcastManager = localBroadcastManager;
        this.broadcastAction = "safetrx.ACTION_HELP_CENTRE_POSITION";
        this.broadcastExtra = "safetrx.EXTRA_HELP_CENTRE_POSITION";
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // View lookup cache
        if (convertView == null) {
            // Check if an existing view is being reused, otherwise inflate the view
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.help_centre_list_row, parent, false);

            // The holder caches the text view and the chevron so reused rows skip the lookups; it
            // is stored as the row's tag.
            viewHolder = new HelpCentreListAdapter.ViewHolder();
            viewHolder.valueTextView = (TextView) convertView.findViewById(R.id.rowName);
            viewHolder.chevron = convertView.findViewWithTag("chevron");

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HelpCentreListAdapter.ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        String item = getItem(position);
        viewHolder.valueTextView.setText(item);

        // Check if this is an about menu option
        if (aboutMenuOption(item)) {
            // The text after the first "--", up to any next one, is shown; for example
            // "about--Terms" displays "Terms".
            item = item.split("--")[1];
            viewHolder.valueTextView.setText(item);
        } else {
            viewHolder.valueTextView.setText(item);
        }

        // Each bind replaces the row's earlier listener, so a recycled row always reports its
        // current position.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true on ACTION_DOWN claims the gesture, which lets the later UP or
                    // CANCEL reach this listener.
                    case MotionEvent.ACTION_DOWN:
                        final IconTextView chevron = (IconTextView) v.findViewWithTag("chevron");
                        chevron.setText("{icm-chevron-on}");
                        return true;
                    // Only a release sends the broadcast. A cancelled touch, such as when the list
                    // takes over for scrolling, just restores the chevron.
                    case MotionEvent.ACTION_UP:
                        final IconTextView chevron2 = (IconTextView) v.findViewWithTag("chevron");
                        chevron2.setText("{icm-chevron}");
                        Intent intent = new Intent(broadcastAction);
                        intent.putExtra(broadcastExtra, position);
                        localBroadcastManager.sendBroadcast(intent);
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                        final IconTextView chevron3 = (IconTextView) v.findViewWithTag("chevron");
                        chevron3.setText("{icm-chevron}");
                        return false;
                }
                return false;
            }
        });

        return convertView;
    }

    private boolean aboutMenuOption(String menuOption) {
        return menuOption.contains("--");
    }

    private class ViewHolder {
        private TextView valueTextView;
        public View chevron;
    }
}
