/*
 * Adapter that builds an EmergencyContactRow for each contact. It passes each row the full contact
 * list, so the row's active switch can send every contact in one update.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ie.velvinor.delphinus.domain.Ice;

import java.util.List;

public class EmergencyContactsAdapter extends ArrayAdapter<Ice> {
    private List<Ice> emergencyContacts;

    public EmergencyContactsAdapter(Context context, int layoutResource, List<Ice> objects) {
        super(context, layoutResource, objects);
        // The list is kept so every row can submit all contacts.
        this.emergencyContacts = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is built on every call, and convertView is ignored.
        EmergencyContactRow row = new EmergencyContactRow(getContext(), getItem(position), this.emergencyContacts);

        if (position > 0) {
            row.hideTopDivider();
        }

        return row;
    }
}
