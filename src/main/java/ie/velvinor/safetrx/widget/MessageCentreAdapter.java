package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;

import java.util.List;

import safetrx.R;

/**
 * Lists broadcasts with their created time and title, newest placement decided by the backing
 * list.
 */
public class MessageCentreAdapter extends ArrayAdapter<SafeTrxBroadcast> {
    private MessageCentreAdapter.ViewHolder viewHolder;

    /**
     * Inherits the same constructors as the parent class. See
     * http://developer.android.com/reference/android/widget/ArrayAdapter.html
     */
    public MessageCentreAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Inherits the same constructors as the parent class. See
     * http://developer.android.com/reference/android/widget/ArrayAdapter.html
     */
    public MessageCentreAdapter(Context context, int resource, List<SafeTrxBroadcast> objects) {
        super(context, resource, objects);
    }

    /**
     * Inherits the same constructors as the parent class. See
     * http://developer.android.com/reference/android/widget/ArrayAdapter.html
     */
    public MessageCentreAdapter(Context context, int resource, SafeTrxBroadcast[] objects) {
        super(context, resource, objects);
    }

    /**
     * Inherits the same constructors as the parent class. See
     * http://developer.android.com/reference/android/widget/ArrayAdapter.html
     */
    public MessageCentreAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    /**
     * Inherits the same constructors as the parent class. See
     * http://developer.android.com/reference/android/widget/ArrayAdapter.html
     */
    public MessageCentreAdapter(Context context, int resource, int textViewResourceId, List<SafeTrxBroadcast> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Inherits the same constructors as the parent class. See
     * http://developer.android.com/reference/android/widget/ArrayAdapter.html
     */
    public MessageCentreAdapter(Context context, int resource, int textViewResourceId, SafeTrxBroadcast[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Get a broadcast by message ID.
     *
     * @param id The ID to look up.
     * @return The SafeTrxBroadcast with the given ID.
     */
    public SafeTrxBroadcast getBroadcastByMessageId(String id){
        // getPosition matches with equals, so the result depends on how SafeTrxBroadcast compares
        // a probe holding only this ID.
        SafeTrxBroadcast dummyFriend = new SafeTrxBroadcast();
        dummyFriend.set_id(id);

        // If nothing matches, getPosition returns -1 and getItem(-1) throws. Callers must pass an
        // ID that is present.
        return getItem(getPosition(dummyFriend));
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // View lookup cache
        if (convertView == null) {
            // Check if an existing view is being reused, otherwise inflate the view
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.message_centre_row, parent, false);

            viewHolder = new MessageCentreAdapter.ViewHolder();
            viewHolder.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.topDivider = convertView.findViewById(R.id.topDivider);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MessageCentreAdapter.ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        SafeTrxBroadcast broadcast = getItem(position);

        if(broadcast != null){
            // The created time is formatted with DateTimeFormatter.formatForMessageCentre.
            viewHolder.dateTime.setText(DateTimeFormatter.formatForMessageCentre(broadcast.getCreatedDateTime()));
            viewHolder.title.setText(broadcast.getTitle());
            // This is the reverse of the other list adapters: here the first row hides its
            // divider. INVISIBLE still keeps the divider's space, unlike GONE.
            if(position == 0){
                viewHolder.topDivider.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.topDivider.setVisibility(View.VISIBLE);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * topDivider has no accessors. getView reads and writes all fields directly.
     */
    private static class ViewHolder {
        private TextView dateTime;
        private TextView title;
        private View topDivider;

        public TextView getDateTime() {
            return dateTime;
        }

        public void setDateTime(TextView dateTime) {
            this.dateTime = dateTime;
        }

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }
    }
}
