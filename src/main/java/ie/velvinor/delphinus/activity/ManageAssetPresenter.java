/*
 * Drives the add/edit asset screen: it binds the host activity's views, fills them from an Asset,
 * and sends saves, deletes and self-test changes through DelphinusRoboAsyncTask, whose doCall
 * makes the service request and whose PostActionCommand receives the result or the error. The
 * constructor only looks up views and strings, so initialise must be called next to attach
 * listeners, fetch the self-test expiry minutes and draw the asset. refresh chooses edit mode
 * (asset with a non-empty _id) or new mode and sets isNew, which the save listener then reads.
 * Callbacks share and update currentAsset, selfTextMinutes, the last self-test coordinates and
 * progressDialog.
 */
package ie.velvinor.delphinus.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.domain.AssetSelfTestRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.safetrx.activities.ExplorerSelfTestActivity;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class ManageAssetPresenter {

    /**
     * Spinner index used for a new asset and for a stored asset whose channel code is not among
     * assetTypes.
     */
    public static final int DEFAULT_ASSET_TYPE_SELECTION = 0;
    /**
     * Set by refresh. While true, save sends the switch state and no _id; once false, save copies
     * currentAsset's _id and sends self-test as off.
     */
    private Boolean isNew = true;

    public static final int PICK_REQUEST = 1001;

    private EditText assetIdText;
    private EditText assetNameText;
    private EditText assetTypeNameText;

    private SwitchCompat selfTestModeToggle;

    private Button saveAssetButton;
    private Button deleteAssetButton;
    private Spinner assetTypeSpinner;
    private TextView selfTestModeDescriptionOff;
    private TextView selfTestModeDescriptionOn;
    private TextView selfTestModeLabel;
    private TextView selfTestAutoDisabled;
    private LinearLayout selfTestLastTestContainer;
    private TextView selfTestLastTest;
    private ImageButton refreshLastTestButton;
    private String[] assetTypes;
    private String deleteConfirmationMessage;
    private String invalidAssetIdInlineError;
    private String assetNameRequiredInlineError;
    private String deleteAssetSuccessMessage;
    private String saveEditSuccessMessage;
    private String deleteInProgressMessage;
    private String savedAssetMessage;

    /**
     * Asset last passed to refresh. An edit-save reads its _id, and delete removes it, reads its
     * name and then sets it to null.
     */
    private Asset currentAsset;
    private Context context;
    private Activity activity;

    /**
     * Starts as "30" in initialise and is replaced by the server value when getAssetConfig returns
     * one. It fills the enable-confirmation message and the auto-disable text whenever no expiry
     * time is known.
     */
    private String selfTextMinutes;
    /**
     * Coordinates of the last self-test, together with selfTestLongitude; set by setSelfTestValues
     * and sent as extras when the map link is tapped.
     */
    private Double selfTestLatitude;
    private Double selfTestLongitude;

    /**
     * Replaced by each server action and handed to that action's task, so it always refers to the
     * most recent request's dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * The context is cast to Activity, and several handlers later cast it to DelphinusActivity, so
     * the host must be one. Views are looked up first, so the layout must already be set when this
     * runs.
     */
    public ManageAssetPresenter(Context context) {

        this.context = context;
        this.activity = (Activity) context;
        initializeView(activity);
        initializeResources(context);
    }

    /**
     * findViewById searches the activity's current content view; an id missing from that layout
     * leaves the field null and fails at first use.
     */
    private void initializeView(Activity activity) {

        saveAssetButton = (Button) activity.findViewById(R.id.saveAssetBtn);
        deleteAssetButton = (Button) activity.findViewById(R.id.deleteAssetBtn);
        assetTypeSpinner = (Spinner) activity.findViewById(R.id.assetTypeSpinner);
        assetIdText = (EditText) activity.findViewById(R.id.assetId);
        assetTypeNameText = (EditText) activity.findViewById(R.id.assetTypeName);
        assetNameText = (EditText) activity.findViewById(R.id.assetName);
        selfTestModeToggle = (SwitchCompat) activity.findViewById(R.id.selfTestModeToggle);
        selfTestModeDescriptionOff = (TextView) activity.findViewById(R.id.selfTestModeDescriptionOff);
        selfTestModeDescriptionOn = (TextView) activity.findViewById(R.id.selfTestModeDescriptionOn);
        selfTestModeLabel = (TextView) activity.findViewById(R.id.selfTestModeLabel);
        selfTestAutoDisabled = (TextView) activity.findViewById(R.id.selfTestAutoDisabled);
        selfTestLastTestContainer = (LinearLayout) activity.findViewById(R.id.selfTestLastTestContainer);
        selfTestLastTest = (TextView) activity.findViewById(R.id.selfTestLastTest);
        refreshLastTestButton = (ImageButton) activity.findViewById(R.id.refreshLastTestButton);
    }

    /**
     * Positions chosen in the spinner index assetTypes directly, so the spinner adapter built in
     * refresh must use this same array in the same order.
     */
    private void initializeResources(Context context) {

        assetTypes = context.getResources().getStringArray(R.array.assetTypes);
        deleteInProgressMessage = context.getResources().getString(R.string.deleteAssetInProgressMessage);
        deleteConfirmationMessage = context.getResources().getString(R.string.deleteAssetConfirmationMessage);
        deleteAssetSuccessMessage = context.getResources().getString(R.string.deleteAssetSuccessMessage);
        savedAssetMessage = context.getResources().getString(R.string.savingAssetMessage);
        saveEditSuccessMessage = context.getResources().getString(R.string.saveEditAssetSuccessMessage);
        invalidAssetIdInlineError = context.getResources().getString(R.string.invalidAssetIdInlineError);
        assetNameRequiredInlineError = context.getResources().getString(R.string.assetNameRequiredInlineError);
    }

    /**
     * getUser must return a user here, because getUserId is called on it. The toggle listener
     * bound here is replaced in refresh for stored assets.
     */
    public void initialise(Asset asset) {

        User user = DelphinusApplication.getInstance(activity).getUser();
        saveAssetButton.setOnClickListener(saveEditListener(user.getUserId()));

        selfTestModeToggle.setOnClickListener(selfTestYesNo(asset));
        assetTypeSpinner.setOnItemSelectedListener(changeAssetTypeListener());

        // Gives the texts drawn by refresh a value while the config request below is still
        // running.
        selfTextMinutes = "30";

        getAssetConfig(asset);

        // Runs straight after the config request is started, so the screen first shows the default
        // minutes; getAssetConfig corrects the text for new assets when its result arrives.
        refresh(asset);
    }

    /**
     * Builds a fresh adapter on every call, so a refresh after a save also resets the spinner
     * before selecting the asset's type.
     */
    private void refresh(Asset asset) {

        User user = DelphinusApplication.getInstance(activity).getUser();

        ArrayAdapter<String> assetTypeArrayAdapter = new ArrayAdapter<String>(context,
                R.layout.spinner_item, assetTypes);

        assetTypeSpinner.setAdapter(assetTypeArrayAdapter);

        currentAsset = asset;
        String id = null;
        // Edit mode needs a non-null asset with a non-empty _id; an asset carrying only an assetId
        // is drawn as new.
        if (asset != null && !TextUtils.isEmpty(asset.get_id())) {

            assetIdText.setText(asset.getAssetId());
            // getPosition gives -1 when the channel code is not in assetTypes, and the check below
            // maps that to index 0. Example: an unknown code gives -1 and the spinner shows the
            // first type.
            int spinnerPosition = assetTypeArrayAdapter.getPosition(asset.getChannelCode());
            assetTypeSpinner.setSelection(spinnerPosition < 0 ? DEFAULT_ASSET_TYPE_SELECTION : spinnerPosition);

            assetTypeNameText.setText(assetTypeName(asset.getChannelCode()));
            assetNameText.setText(asset.getAssetName());

            deleteAssetButton.setVisibility(View.VISIBLE);
            deleteAssetButton.setOnClickListener(deleteAssetListener(user));

            setSelfTestValues(asset);
            // The switch and the texts follow the stored flag. The asset's expiry time is passed
            // on, and setSelfHelpEnabled falls back to the minutes text when it is null.
            if (asset != null && asset.getSelfTestEnabled()) {
                selfTestModeToggle.setChecked(true);
                setSelfHelpEnabled(asset.getSelfTestExpiryTime());
            } else {
                selfTestModeToggle.setChecked(false);
                setSelfHelpDisabled();
            }

            // Rebinds the switch to this asset, so after a save the confirmation dialogs use the
            // _id of the asset the server returned.
            selfTestModeToggle.setOnClickListener(selfTestYesNo(asset));

            selfTestLastTestContainer.setVisibility(View.VISIBLE);

            isNew = false;
        } else {
            // New mode can still prefill the id field, for example from an asset that has an
            // assetId but no _id yet.
            if(asset != null && !TextUtils.isEmpty(asset.getAssetId())) {
                assetIdText.setText(asset.getAssetId());
            }

            deleteAssetButton.setVisibility(View.GONE);
            assetTypeSpinner.setSelection(DEFAULT_ASSET_TYPE_SELECTION);

            // New assets start with self-test shown as on. The switch state is only sent to the
            // server when the asset is saved, because saveSelfTestMode skips the request when
            // there is no _id.
            setSelfHelpEnabled(null);
            selfTestLastTestContainer.setVisibility(View.GONE);
            selfTestModeToggle.setChecked(true);

            // Fills the type description from the spinner position that was just reset to the
            // default.
            changeAssetTypeName();

            isNew = true;
        }

        // In new mode with a null asset this passes null, and the refresh task's doCall then makes
        // no request.
        refreshLastTestButton.setOnClickListener(refreshLastTest(asset != null ? asset.get_id(): id));
    }

    /**
     * Fetches the self-test expiry minutes. When the result arrives, only screens for unsaved
     * assets (null asset or empty _id) rewrite the auto-disable text with it, because refresh drew
     * that text earlier with the default. Stored assets keep the text built from their own expiry
     * time. A null result keeps the current minutes.
     */
    private void getAssetConfig(Asset asset) {
        ProgressDialog allowedModeDialog = new ProgressDialog(context);
        allowedModeDialog.setMessage(context.getResources().getString(R.string.simpleOneMomentPlease));

        new DelphinusRoboAsyncTask<String>(context,
                new PostActionCommand<String>() {
                    @Override
                    public void onError(String errorMessage) {
                        showUnableToCompleteOperationDialog();
                    }

                    @Override
                    public void onError(HttpStatus errorCode, String errorMessage) {
                        showUnableToCompleteOperationDialog();
                    }

                    @Override
                    public void executeAction(String minutes) {

                        if (minutes != null ) {

                            selfTextMinutes = minutes;
                        }

                        if (asset == null || asset.get_id() == null || asset.get_id().equals("")) {
                            selfTestAutoDisabled.setText(String.format(context.getResources().getString(R.string.selfTestAutoDisabled),
                                    String.format(context.getResources().getString(R.string.selfTestEmptyTime),
                                            selfTextMinutes)));
                        }
                    }
                },
                allowedModeDialog) {
            @Override
            public String doCall() {
                return serviceClient.getAssetConfig().getSelfTestExpiryMinutes();
            }
        }.execute();
    }

    /**
     * Tapping the location link does nothing unless fine location permission is granted. With
     * permission, the self-test map is opened unless the host already is that activity, and
     * setPendingNavigationAction is called in both cases.
     */
    private ClickableSpan selfTestMapLocation() {

        return  new ClickableSpan() {
            @Override
            public void onClick(View view) {
                DelphinusActivity dActivity = (DelphinusActivity) activity;
                if(dActivity.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if(!(dActivity instanceof ExplorerSelfTestActivity)) {
                        dActivity.startActivity(createReorderToFrontActivity(activity, ExplorerSelfTestActivity.class));
                    }

                    dActivity.setPendingNavigationAction(-1);
                }
            }
        };
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target forward instead of
     * stacking a new one. The extras carry the coordinates stored by setSelfTestValues.
     */
    private Intent createReorderToFrontActivity(Context activity, Class targetClass) {
        Intent mapIntent = new Intent(activity, targetClass);
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mapIntent.putExtra("SELF_TEST_LAT_EXTRA", selfTestLatitude);
        mapIntent.putExtra("SELF_TEST_LNG_EXTRA", selfTestLongitude);
        return mapIntent;
    }

    /**
     * The click arrives after the switch has flipped, so isChecked is the state the user asked
     * for. Cancel puts the switch back, and Yes runs the save listener. saveSelfTestMode is called
     * while the dialog is being built, so its setChecked(enabled) runs at that point with the
     * state the switch already shows.
     */
    private View.OnClickListener selfTestYesNo(final Asset asset) {


        return  new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (selfTestModeToggle.isChecked()) {
                    new AlertDialog.Builder(context)
                            .setMessage(String.format(context.getResources().getString(R.string.selfTestEnableMessage),
                                                    selfTextMinutes))
                            .setTitle(R.string.selfTestEnableTitle)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selfTestModeToggle.setChecked(false);
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.yes, saveSelfTestMode(asset != null ? asset.get_id() : null, true))
                            .create().show();
                } else {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.selfTestDisableMessage)
                            .setTitle(R.string.selfTestDisableTitle)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    selfTestModeToggle.setChecked(true);
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.yes, saveSelfTestMode(asset != null ? asset.get_id() : null, false))
                            .create().show();
                }
            }
        };
    }

    /**
     * Fetches the asset again by id and redraws only the last self-test line. With a null id,
     * doCall returns null and makes no request; setSelfTestValues accepts null and shows the empty
     * last-test text.
     */
    private View.OnClickListener refreshLastTest(final String assetId) {

        return  new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getResources().getString(R.string.simpleOneMomentPlease));

                new DelphinusRoboAsyncTask<Asset>(context,

                        new PostActionCommand<Asset>() {
                            @Override
                            public void onError(String errorMessage) {
                                showUnableToCompleteOperationDialog();
                            }

                            @Override
                            public void onError(HttpStatus errorCode, String errorMessage) {
                                showUnableToCompleteOperationDialog();
                            }

                            @Override
                            public void executeAction(Asset asset) {
                                setSelfTestValues(asset);
                            }
                        },
                        progressDialog) {
                    @Override
                    public Asset doCall() {
                        if (assetId != null) {
                            return serviceClient.refreshAssetSelfTest(assetId);
                        }
                        else {
                            return null;
                        }
                    }
                }.execute();
            }

        };
    }

    /**
     * Returns the Yes handler that saves the self-test flag. On either error path the switch is
     * set back to the opposite of enabled before the failure dialog is shown. On success the texts
     * are redrawn from the server's expiry time. A null assetId means doCall returns null without
     * a request.
     */
    private DialogInterface.OnClickListener saveSelfTestMode(final String assetId, final Boolean enabled) {
        selfTestModeToggle.setChecked(enabled);
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getResources().getString(R.string.simpleOneMomentPlease));

                new DelphinusRoboAsyncTask<String>(context,

                        new PostActionCommand<String>() {
                            @Override
                            public void onError(String errorMessage) {
                                selfTestModeToggle.setChecked(!enabled);
                                showUnableToCompleteOperationDialog();
                            }

                            @Override
                            public void onError(HttpStatus errorCode, String errorMessage) {
                                selfTestModeToggle.setChecked(!enabled);
                                showUnableToCompleteOperationDialog();
                            }

                            @Override
                            public void executeAction(String expiryTime) {
                                // When enabling, a null expiryTime makes setSelfHelpEnabled use
                                // the minutes wording.
                                if (enabled) {
                                    setSelfHelpEnabled(expiryTime);
                                } else {
                                    setSelfHelpDisabled();
                                }
                            }
                        },
                        progressDialog) {
                    @Override
                    public String doCall() {
                        if (assetId != null) {
                            AssetSelfTestRequest assetSelfTestRequest = new AssetSelfTestRequest(assetId, enabled);
                            return serviceClient.saveAssetSelfTest(assetSelfTestRequest).getSelfTestExpiryTime();
                        }
                        else {
                            return null;
                        }
                    }
                }.execute();
            }
        };
    }

    /**
     * Builds the auto-disable text in two ways. Without an expiry time, selfTestEmptyTime is
     * formatted with selfTextMinutes (for example "30") and the result is placed in
     * selfTestAutoDisabled. With an expiry time, that time is placed in selfTestAutoDisabled
     * directly. It then shows the "on" description and hides the "off" one.
     */
    private void setSelfHelpEnabled(String selfTestExpiryTime) {


        String selfTestAutoDisabledString = String.format(context.getResources().getString(R.string.selfTestAutoDisabled),
                String.format(context.getResources().getString(R.string.selfTestEmptyTime), selfTextMinutes));

        if (selfTestExpiryTime != null) {
            selfTestAutoDisabledString = String.format(context.getResources().getString(R.string.selfTestAutoDisabled),
                    selfTestExpiryTime);
        }

        selfTestAutoDisabled.setText(selfTestAutoDisabledString);
        selfTestAutoDisabled.setVisibility(View.VISIBLE);

        selfTestModeDescriptionOff.setVisibility(View.GONE);
        selfTestModeDescriptionOn.setVisibility(View.VISIBLE);
        selfTestModeLabel.setText(R.string.selfTestModeEnabled);
    }

    /**
     * Reverses setSelfHelpEnabled's visibility changes and also hides the auto-disable text.
     */
    private void setSelfHelpDisabled() {
        selfTestModeDescriptionOff.setVisibility(View.VISIBLE);
        selfTestModeDescriptionOn.setVisibility(View.GONE);
        selfTestAutoDisabled.setVisibility(View.GONE);
        selfTestModeLabel.setText(R.string.selfTestModeDisabled);
    }

    /**
     * Draws the last-test line and makes the location part tappable. start is the index of the
     * first %s in the template, which the location replaces, so the offsets hold only if no other
     * specifier comes before it. Example: for a template starting "Last: %s", start is 6; a
     * 20-character location gives end 26, and the span is set from 6 to 27.
     */
    private void setSelfTestValues(Asset asset) {

        if(asset != null && asset.getLastSelfTestResult() != null) {
            String selfTestDcsStr = context.getResources().getString(R.string.selfTestLastTest);
            int start = selfTestDcsStr.indexOf("%s");

            selfTestLatitude = asset.getLastSelfTestResult().getLatitude();
            selfTestLongitude = asset.getLastSelfTestResult().getLongitude();

            // MapHelper is given the context cast to Activity; decimalToDMS formats the latitude
            // (true) and the longitude (false), and the two results are joined without a
            // separator.
            MapHelper mapHelper = new MapHelper((Activity)context);

            String displayLocation = String.format("%s", mapHelper.decimalToDMS(selfTestLatitude, true) +
                    mapHelper.decimalToDMS(selfTestLongitude, false));
            int end = start + displayLocation.length();

            String selfTestDcsString = String.format(selfTestDcsStr,
                    displayLocation,
                    asset.getLastSelfTestResult().getTime());

            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            selfTestLastTest.setMovementMethod(LinkMovementMethod.getInstance());
            // BufferType.SPANNABLE makes getText return a Spannable, which the cast on the next
            // line relies on.
            selfTestLastTest.setText(selfTestDcsString, TextView.BufferType.SPANNABLE);
            Spannable mySpannable = (Spannable)selfTestLastTest.getText();

            ClickableSpan myClickableSpan = selfTestMapLocation();
            mySpannable.setSpan(myClickableSpan, start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            selfTestLastTest.setText(context.getResources().getString(R.string.selfTestLastTestEmpty));
        }
    }


    /**
     * Compares the code with a single value, ignoring case, and returns a fixed description for
     * it; any other code gives an empty string.
     */
    private String assetTypeName(String code) {
        String description = "";
        if (code.equalsIgnoreCase("rssw")) {
            description = "RS Security Wristband";
        }
        return description;
    }

    /**
     * Updates the type description whenever the spinner reports a selection; selections made in
     * code by refresh can trigger it as well as user choices.
     */
    private AdapterView.OnItemSelectedListener changeAssetTypeListener() {

        return new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                changeAssetTypeName();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        };
    }

    /**
     * The selected position indexes assetTypes directly, which is why the adapter is built from
     * that array.
     */
    private void changeAssetTypeName() {
        String assetType = assetTypes[assetTypeSpinner.getSelectedItemPosition()];
        assetTypeNameText.setText(assetTypeName(assetType));
    }

    /**
     * A tap only opens the confirmation dialog; the delete request starts from its OK button.
     */
    private View.OnClickListener deleteAssetListener(final User user) {

        return new View.OnClickListener() {

            public void onClick(View v) {
                showDeleteConfirmationDialog(confirmDeleteOnClickListener(user.getUserId()));
            }
        };
    }

    /**
     * doCall removes currentAsset, keeps its name and then sets the field to null; on success the
     * activity is finished and a toast shows the kept name.
     */
    private DialogInterface.OnClickListener confirmDeleteOnClickListener(final String userId) {

        return new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(deleteInProgressMessage);

                new DelphinusRoboAsyncTask<String>(context,

                        new PostActionCommand<String>() {
                            @Override
                            public void onError(String errorMessage) {
                                showUnableToCompleteOperationDialog();

                            }

                            @Override
                            public void onError(HttpStatus errorCode, String errorMessage) {
                                showUnableToCompleteOperationDialog();
                            }

                            @Override
                            public void executeAction(String assetName) {

                                ((Activity)context).finish();
                                Toast.makeText(context, String.format(deleteAssetSuccessMessage,
                                        assetName), Toast.LENGTH_LONG).show();

                            }
                        },
                        progressDialog) {
                    @Override
                    public String doCall() {
                        serviceClient.removeAsset(currentAsset);

                        // The name is read before the field is cleared so that it can still reach
                        // the success toast.
                        String assetName = currentAsset.getAssetName();
                        currentAsset = null;

                        return assetName;
                    }
                }.execute();
            }
        };
    }

    /**
     * validateFields returns true when there is an error, so the request is only built when it
     * returns false. A new Asset is filled from the trimmed fields, the spinner's type and the
     * application user's id. Which of addAsset or updateAsset doCall calls depends on the asset's
     * referenceId. On success, refresh redraws the screen from the returned asset.
     */
    private View.OnClickListener saveEditListener(final String userId) {

        return new View.OnClickListener() {
            public void onClick(View v) {

                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(savedAssetMessage);

                if (!validateFields()) {

                    final Asset asset = new Asset();
                    asset.setChannelName(assetTypes[assetTypeSpinner.getSelectedItemPosition()]);
                    asset.setAssetId(assetIdText.getText().toString().trim());
                    asset.setAssetName(assetNameText.getText().toString().trim());

                    asset.setLinkedUserId(DelphinusApplication.getInstance(activity).getUser().getUserId());
                    if (isNew) {
                        asset.setSelfTestEnabled(selfTestModeToggle.isChecked());
                    } else {
                        // Edits always send self-test as off; the switch for a stored asset is
                        // saved on its own through saveSelfTestMode.
                        asset.setSelfTestEnabled(false);
                        // The stored asset's _id makes the save below an update of it.
                        asset.set_id(currentAsset.get_id());
                    }

                    new DelphinusRoboAsyncTask<Asset>(context,

                            new PostActionCommand<Asset>() {
                                @Override
                                public void onError(String errorMessage) {
                                    showUnableToCompleteOperationDialog();
                                }

                                @Override
                                public void onError(HttpStatus errorCode, String errorMessage) {

                                    // HTTP 409 CONFLICT gets the device-conflict dialog; every
                                    // other status, such as 500, gets the generic failure
                                    // handling.
                                    if (errorCode.equals(HttpStatus.CONFLICT)) {

                                        showDeviceConflictDialog();
                                    } else {

                                        showUnableToCompleteOperationDialog();
                                    }
                                }

                                @Override
                                public void executeAction(Asset asset) {
                                    Toast.makeText(context, String.format(saveEditSuccessMessage,
                                            asset.getAssetName()), Toast.LENGTH_LONG).show();

                                    // Redraws the screen from the server's copy, which also
                                    // updates currentAsset and isNew for the next save.
                                    refresh(asset);
                                }
                            },
                            progressDialog) {
                        @Override
                        public Asset doCall() {

                            return asset.getReferenceId() == null ? serviceClient.addAsset(asset) : serviceClient.updateAsset(asset);
                        }
                    }.execute();
                }
                else {
                    // Invalid input sends no request; the inline errors set by validateFields stay
                    // on the fields.
                    progressDialog.dismiss();
                }
            }
        };
    }

    private void showDeleteConfirmationDialog(DialogInterface.OnClickListener onClickListener) {

        // The message is formatted with the id currently shown in the field, not the stored
        // asset's id.
        String formattedDeleteConfirmationMessage = String.format(deleteConfirmationMessage, assetIdText.getText().toString());

        new AlertDialog.Builder(context)
                .setMessage(formattedDeleteConfirmationMessage)
                .setTitle(R.string.deleteAssetTitle)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.OK, onClickListener)
                .create().show();
    }

    /**
     * Single-button dialog whose OK button runs the given listener.
     */
    private void showInformationalDialog(final String title, final String message,
                                         final DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton("OK", onClickListener)
                .create().show();
    }

    /**
     * Chooses which failure dialog to show from the host's connectivity: a generic failure dialog
     * when connected, otherwise a connection-required dialog. The host must be a
     * DelphinusActivity.
     */
    private void showUnableToCompleteOperationDialog() {
        if (((DelphinusActivity) activity).isConnected()) {
            DelphinusActivity.showUnableToCompleteOperationDialog(context);
        } else {
            DelphinusActivity.showNetworkConnectionRequiredDialog(context, R.string.connectionRequiredForFeature);
        }
    }

    private void showDeviceConflictDialog() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.deviceConflictMessage)
                .setTitle(R.string.unableToCompleteOperationTitle)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Both checks always run, so both fields can show an error at the same time. Returns true when
     * any check fails. Example: an invalid id and a blank name both set errors and give true.
     */
    private boolean validateFields() {
        boolean error = false;
        if (!Asset.isValidAssetId(assetIdText.getText().toString().trim())) {
            assetIdText.setError(invalidAssetIdInlineError);
            error = true;
        }

        if (assetNameText.getText().toString().trim().isEmpty()) {
            assetNameText.setError(assetNameRequiredInlineError);
            error = true;
        }
        return error;
    }

    /**
     * Handles the result of a contact pick: the name lookup runs first, then the phone lookup, and
     * both use the same contact URI from the intent.
     */
    public void readAsset(Intent data) {

        retrieveContactName(data.getData());
        retrieveContactNumber(data.getData());
    }

    /**
     * The first query reads the picked contact's _ID into contactNumber. The second query selects
     * phone rows whose CONTACT_ID equals that value and whose type is mobile. The first matching
     * number is written into assetTypeNameText, and nothing changes when no row matches.
     */
    private void retrieveContactNumber(Uri data) {

        String contactNumber = null;

        // getting contacts ID
        Cursor cursorID = context.getContentResolver().query(data,
                new String[]{ContactsContract.Contacts._ID},
                null, null, null);

        if (cursorID.moveToFirst()) {

            contactNumber = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
        }

        cursorID.close();

        Cursor cursorPhone = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
                        ContactsContract.CommonDataKinds.Phone.TYPE + " = " +
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                new String[]{contactNumber},
                null);

        if (cursorPhone.moveToFirst()) {

            assetTypeNameText.setText(cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        }

        cursorPhone.close();

    }

    /**
     * Queries the picked contact with every column and writes the first row's DISPLAY_NAME into
     * the asset id field; an empty result leaves the field as it was.
     */
    private void retrieveContactName(Uri data) {

        // querying contact
        Cursor cursor = context.getContentResolver().query(data, null, null, null, null);

        if (cursor.moveToFirst()) {

            assetIdText.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        }

        cursor.close();
    }
}
