/*
 * Lists the current user's emergency contacts. The adapter is built in onActivityCreated directly
 * over the list stored on the user object, so the user's list and the displayed rows are the same
 * data. onResume asks the adapter to redraw so that changes to that list show up.
 */
package ie.velvinor.safetrx.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.safetrx.widget.EmergencyContactsAdapter;

import java.util.ArrayList;

import safetrx.R;

/**
 * The Class ListEmergencyContactsFragment.
 */
public class ListEmergencyContactsFragment extends Fragment {

    private ListView contactsListView;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_list_layout, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((BaseAdapter) contactsListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Initialize the view.
     *
     * @param activity the activity containing the views
     */
    private void initializeView(final Activity activity) {
        // Searches the activity's view hierarchy, so it only works after the fragment's view has
        // been attached.
        contactsListView = (ListView) activity.findViewById(R.id.contactsListView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the fragment views
        initializeView(getActivity());

        final User user = DelphinusApplication.getInstance(getContext()).getUser();
        // A user with no contacts gets an empty list stored back on the user, so the adapter never
        // receives null and the adapter and the user share one list.
        if (user.getIces() == null) {
            user.setIces(new ArrayList<>());
        }
        EmergencyContactsAdapter emergencyContactsAdapter = new EmergencyContactsAdapter(getActivity(),
                R.layout.emergency_contact_row, user.getIces());
        contactsListView.setAdapter(emergencyContactsAdapter);


    }


}
