/*
 * Shows the signed-in user's assets in a list that is fetched again from the remote service each
 * time the fragment resumes. onCreateView inflates the layout, and onActivityCreated finds the
 * list view, loads the progress message and attaches an adapter over an empty list. onResume then
 * runs a background task whose result replaces the adapter's contents. onResume depends on the
 * fields set in onActivityCreated, which the fragment lifecycle calls first.
 */
package ie.velvinor.safetrx.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.safetrx.widget.AssetAdapter;

import java.util.LinkedList;
import java.util.List;

import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * The Class ListAssetsFragment.
 */
public class ListAssetsFragment extends Fragment {

    /**
     * Looked up from the host activity in initializeView, so it is only set once the fragment's
     * view is attached.
     */
    private ListView assetListView;
    /**
     * Text for the progress dialog during a fetch, read from string resources in
     * initializeResources.
     */
    private String fetchInProgressMessage;
    protected ServiceClient serviceClient;
    AssetAdapter assetAdapter;
    /**
     * Created in onActivityCreated and handed to the fetch task on each resume.
     */
    private ProgressDialog progressDialog;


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
        View view = inflater.inflate(R.layout.asset_list_layout, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client is obtained again on every resume and is read by the task's doCall.
        serviceClient = ServiceClient.getInstance(getContext());

        // Both error callbacks show the same generic dialog; the message, status and body are not
        // displayed.
        final PostActionCommand<List<Asset>> postActionCommand =
                new PostActionCommand<List<Asset>>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onError(final String message) {
                        DelphinusActivity.showUnableToCompleteOperationDialog(getContext());
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onError(final HttpStatus statusCode,
                                        final String body) {
                        DelphinusActivity.showUnableToCompleteOperationDialog(getContext());
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void executeAction(final List<Asset> assetList) {
                        // Clearing first replaces the list; without it each resume would append a
                        // second copy of every asset.
                        assetAdapter.clear();
                        assetAdapter.addAll(assetList);
                    }
                };

        // refresh list from the remote service
        progressDialog.setMessage(fetchInProgressMessage);
        // doCall asks the service for the assets of the user held by the application instance; the
        // task also receives the command and the shared progress dialog.
        final DelphinusRoboAsyncTask<List<Asset>> delphinusRoboAsyncTask =
                new DelphinusRoboAsyncTask<List<Asset>>(
                        getContext(), postActionCommand, progressDialog) {

                    /* Fetch the user's assets from the remote resource. */
                    @Override
                    public List<Asset> doCall() {
                        return serviceClient.getUserAssets(
                                DelphinusApplication.getInstance(getContext()).getUser().getUserId());
                    }
                };
        delphinusRoboAsyncTask.execute();

        ((BaseAdapter) assetListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Initialize the view.
     *
     * @param activity the activity containing the views
     */
    private void initializeView(final Activity activity) {
        assetListView = (ListView) activity.findViewById(R.id.assetListView);
    }
    private void initializeResources() {
        fetchInProgressMessage = getResources().getString(R.string.fetchAssetsInProgressMessage);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the fragment views
        initializeView(getActivity());
        initializeResources();

        progressDialog = new ProgressDialog(getContext());

        // Starts empty, so the list shows no rows until the first fetch delivers results.
        assetAdapter = new AssetAdapter(getActivity(),
                R.layout.asset_row, new LinkedList<Asset>());
        assetListView.setAdapter(assetAdapter);
    }


}
