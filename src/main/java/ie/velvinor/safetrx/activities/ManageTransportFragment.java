/*
 * Shows a form for registering a new transport or editing an existing one, and sends the result to
 * the server. onActivityCreated binds the views and hint strings; if the host activity's intent
 * carries a vessel id, it fetches that transport in the background, and
 * populateFieldsWithVehicleData fills the form, downloads the transport's image and swaps the save
 * button for update and delete. The type spinner's listener decides which marine, motor and
 * communications field groups are visible. The host calls saveVehicle, which runs valid() to copy
 * trimmed input text into the value fields and check it, then starts either an update or a create
 * task. referenceId, serviceClient and user are shared by the load, update, delete and image
 * calls, and the host activity must implement StandardActivityBehaviour because every dialog and
 * navigation call is cast to it.
 */
package ie.velvinor.safetrx.activities;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.StandardActivityBehaviour;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.GeneralException;
import ie.velvinor.delphinus.domain.RegisterTransportRequest;
import ie.velvinor.delphinus.domain.Transport;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.CreateTransportTask;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.safetrx.model.UpdateTransportRequest;
import ie.velvinor.safetrx.tasks.UpdateTransportTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class ManageTransportFragment extends Fragment {

    /**
     * Set in onActivityCreated and used inside the load and delete background calls, so neither
     * can run before onActivityCreated.
     */
    protected ServiceClient serviceClient;
    /**
     * Read from the layout attribute in onInflate; when true, valid() drops the required-name
     * check.
     */
    private boolean editMode;

    /**
     * Resolved once, when the fragment object is constructed; its user id goes into the load and
     * delete calls and into the image URL.
     */
    final User user = DelphinusApplication.getInstance(getContext()).getUser();

    /**
     * Filled by initializeResources from string resources; valid() uses vehicleNameHint to build
     * the required-field message for an empty name.
     */
    private String vehicleNameHint;
    private String vehicleTypeHint;
    private String vehiclePhotoHint;
    private String vehicleCommunicationsHint;
    private String vehicleMMSIHint;
    private String vehicleSailColourHint;
    private String vehicleBottomHullColourHint;
    private String vehicleBoardColourHint;
    private String vehicleRegistrationHint;
    private String vehicleMakeHint;
    private String vehicleModelHint;
    private String vehicleColourHint;
    private String vhfCallSignHint;
    private String plbIdHint;
    private String epirbIdHint;
    private String satNumberHint;


    /**
     * Its selected position is both the visible type choice and, after remapping in valid(), the
     * type number sent to the server.
     */
    private Spinner vehicleTypeSpinner;

    private Button deleteVehicleBtn;
    private Button updateVehicleBtn;
    private Button saveVehicleBtn;
    private EditText vhfInput;
    private EditText plbInput;
    private EditText epirbInput;
    private EditText satNumberInput;

    /* Marine vehicle layout fields
     */
    private EditText vehicleName;

    private EditText vehicleMMSI;
    private EditText vehicleSailColour;
    private EditText vehicleBottomHullColour;
    private EditText vehicleBoardColour;

    /* Motor vehicle layout fields
    */
    private EditText vehicleRegistration;
    private EditText vehicleMake;
    private EditText vehicleModel;
    private EditText vehicleColour;

    private TextView communicationsLabel;
    private LinearLayout marineVehicleContainer;
    private LinearLayout marineVehicleCommsContainer;
    private LinearLayout motorVehicleContainer;
    private LinearLayout motorVehicleCommsContainer;
    private ImageButton vehiclePhotoButton;
    private RelativeLayout vehicleImageContainer;

    private ImageView vehicleImageView;

    private ImageButton updateVehiclePhotoButton;

    /**
     * These value fields hold the trimmed text that valid() last read from the inputs; saveVehicle
     * copies them into the Transport, so they are current only right after valid() runs.
     */
    private String nameValue;
    private String imagePath;

    /**
     * Spinner position, except that valid() stores position 7 as 9.
     */
    private int typeValue;
    private String vhfCallsignValue;
    private String plbIdValue;
    private String epirbIdValue;
    private String satNumberValue;
    private String mmsiValue;
    private String sailColourValue;
    private String bottomHullColourValue;
    private String boardColourValue;
    private String vehicleColourValue;
    private String vehicleRegistrationValue;
    private String vehicleMakeValue;
    private String vehicleModelValue;
    private CheckBox vhfCheckbox;
    private CheckBox vhfDscCheckbox;
    private CheckBox vhfHandheldCheckbox;
    private CheckBox vhfHandheldDscCheckbox;
    private CheckBox plbCheckbox;
    private CheckBox epirbCheckbox;
    private CheckBox aisReceiverCheckbox;
    private CheckBox satNumCheckbox;

    /**
     * Label views that populateFieldsWithVehicleData shows next to their inputs when the loaded
     * transport has the matching equipment.
     */
    private TextView satNumberInputContainer;
    private TextView vhfCallsignInputContainer;
    private TextView plbInputContainer;
    private TextView epirbInputContainer;

    /**
     * Taken from the host intent extra; null means a new transport, so nothing is loaded and the
     * update and delete paths have no id to send.
     */
    private String referenceId;

    /**
     * Looks views up through the activity rather than the fragment's own view, which works because
     * the inflated layout is attached to the activity by the time onActivityCreated calls this; an
     * id that is not in the layout leaves its field null.
     */
    private void initializeView(Activity activityContext) {
        vehicleName = (EditText) activityContext.findViewById(R.id.vehicleName);
        vehicleTypeSpinner = (Spinner) activityContext.findViewById(R.id.vehicleTypeSpinner);
        vehicleMMSI = (EditText) activityContext.findViewById(R.id.vehicleMMSI);
        vehicleSailColour = (EditText) activityContext.findViewById(R.id.vehicleSailColour);
        vehicleBottomHullColour = (EditText) activityContext.findViewById(R.id.vehicleBottomHullColour);
        vehicleBoardColour = (EditText) activityContext.findViewById(R.id.vehicleBoardColour);
        vehicleRegistration = (EditText) activityContext.findViewById(R.id.vehicleRegistration);
        vehicleMake = (EditText) activityContext.findViewById(R.id.vehicleMake);
        vehicleModel = (EditText) activityContext.findViewById(R.id.vehicleModel);
        vehicleColour = (EditText) activityContext.findViewById(R.id.vehicleColour);
        deleteVehicleBtn = (Button) activityContext.findViewById(R.id.deleteVehicleBtn);
        saveVehicleBtn = (Button) activityContext.findViewById(R.id.saveVehicleBtn);
        vhfInput = (EditText) activityContext.findViewById(R.id.vhfInput);
        plbInput = (EditText) activityContext.findViewById(R.id.plbInput);
        epirbInput = (EditText) activityContext.findViewById(R.id.epirbInput);
        satNumberInput = (EditText) activityContext.findViewById(R.id.satNumberReceiverInput);
        marineVehicleContainer = (LinearLayout) activityContext.findViewById(R.id.marineVehicleContainer);
        motorVehicleContainer = (LinearLayout) activityContext.findViewById(R.id.motorVehicleContainer);
        marineVehicleCommsContainer = (LinearLayout) activityContext.findViewById(R.id.marineVehicleCommsContainer);
        motorVehicleCommsContainer = (LinearLayout) activityContext.findViewById(R.id.motorVehicleCommsContainer);
        vehiclePhotoButton = (ImageButton) activityContext.findViewById(R.id.vehiclePhotoButton);
        updateVehiclePhotoButton = (ImageButton) activityContext.findViewById(R.id.updateVehiclePhotoButton);
        communicationsLabel = (TextView) activityContext.findViewById(R.id.vehicleCommunicationsLabel);
        vhfCheckbox = (CheckBox) activityContext.findViewById(R.id.vhfCheckbox);
        vhfDscCheckbox = (CheckBox) activityContext.findViewById(R.id.vhfDscCheckbox);
        vhfHandheldCheckbox = (CheckBox) activityContext.findViewById(R.id.vhfHandheldCheckbox);
        vhfHandheldDscCheckbox = (CheckBox) activityContext.findViewById(R.id.vhfHandheldDscCheckbox);
        epirbCheckbox = (CheckBox) activityContext.findViewById(R.id.epirbCheckbox);
        plbCheckbox = (CheckBox) activityContext.findViewById(R.id.plbCheckbox);
        aisReceiverCheckbox = (CheckBox) activityContext.findViewById(R.id.aisReceiverCheckbox);
        satNumCheckbox = (CheckBox) activityContext.findViewById(R.id.satNumCheckbox);
        satNumberInputContainer = (TextView) activityContext.findViewById(R.id.satNumberInputContainer);
        vhfCallsignInputContainer = (TextView) activityContext.findViewById(R.id.vhfInputContainer);
        plbInputContainer = (TextView) activityContext.findViewById(R.id.plbInputContainer);
        epirbInputContainer = (TextView) activityContext.findViewById(R.id.epirbInputContainer);
        updateVehicleBtn = (Button) activityContext.findViewById(R.id.updateVehicleBtn);
        vehicleImageView = (ImageView) activityContext.findViewById(R.id.vehicleImageView);
        vehicleImageContainer = (RelativeLayout) activityContext.findViewById(R.id.vehicleImageContainer);
    }

    /**
     * Caches the hint strings once so validation messages need no further resource lookups.
     */
    private void initializeResources() {
        vehicleNameHint = getResources().getString(R.string.vehicleNameHint);
        vehicleTypeHint = getResources().getString(R.string.vehicleTypeHint);
        vehiclePhotoHint = getResources().getString(R.string.vehiclePhotoHint);
        vehicleCommunicationsHint = getResources().getString(R.string.vehicleCommunicationsHint);
        vehicleMMSIHint = getResources().getString(R.string.vehicleMMSIHint);
        vehicleSailColourHint = getResources().getString(R.string.vehicleSailColourHint);
        vehicleBottomHullColourHint = getResources().getString(R.string.vehicleBottomHullColourHint);
        vehicleBoardColourHint = getResources().getString(R.string.vehicleBoardColourHint);
        vehicleRegistrationHint = getResources().getString(R.string.vehicleRegistrationHint);
        vehicleMakeHint = getResources().getString(R.string.vehicleMakeHint);
        vehicleModelHint = getResources().getString(R.string.vehicleModelHint);
        vehicleColourHint = getResources().getString(R.string.vehicleColourHint);
        vhfCallSignHint = getResources().getString(R.string.vhfCallSignHint);
        plbIdHint = getResources().getString(R.string.plbIdHint);
        epirbIdHint = getResources().getString(R.string.epirbIdHint);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.manage_transport_fragment_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views must be bound before the load callback and spinner setup below, since both write
        // to these fields.
        initializeView(getActivity());
        initializeResources();
        serviceClient = ServiceClient.getInstance(getContext());

        // The host is cast to Activity to read the vessel id extra from the intent that started
        // it.
        referenceId = ((Activity) getContext()).getIntent().getStringExtra("safetrx.EXTRA_VESSEL_ID");

        // Handed to the load task, which shows it while the transport is fetched.
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setMessage(getResources().getString(R.string.transportProgressDialog));

        // Only an existing transport is loaded; with no id the form stays empty for a new entry.
        if (referenceId != null) {
            new DelphinusRoboAsyncTask<Transport>(getContext(), new PostActionCommand<Transport>() {
                @Override
                public void onError(String message) {
                    // After a failed load the save button is hidden, so the half-empty edit form
                    // cannot be submitted as a new transport.
                    saveVehicleBtn.setVisibility(GONE);
                    showGenericErrorMessage();
                }

                @Override
                public void onError(HttpStatus statusCode, String errors) {
                    saveVehicleBtn.setVisibility(GONE);
                    showGenericErrorMessage();
                }

                @Override
                public void executeAction(Transport result) {
                    populateFieldsWithVehicleData(result);
                }

            }, progress) {

                @Override
                public Transport doCall() throws GeneralException {
                    // Runs in the background; the returned transport is passed to executeAction,
                    // which fills the form.
                    return serviceClient.getTransport(referenceId, user.getUserId());
                }

            }.execute();
        }

        // The adapter and listener are attached only when the layout shows the spinner; otherwise
        // the type never changes the visible field groups.
        if (vehicleTypeSpinner.getVisibility() == VISIBLE) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getContext(), R.array.transportOptions, R.layout.spinner_item);
            vehicleTypeSpinner.setAdapter(adapter);
            vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Looks up the same position in the parallel transportOptionsValues array, so
                    // that array must have the same order and at least as many entries as
                    // transportOptions, or the wrong branch runs or the index throws.
                    String specifier = getResources().getStringArray(R.array.transportOptionsValues)[position];
                    // Each branch sets all five group visibilities. For example, the vehicle
                    // identifier shows the motor fields and motor communications and hides both
                    // marine groups, while the other identifier shows all of them.
                    if (specifier.equals(getResources().getString(R.string.vesselIdentifier))) {
                        communicationsLabel.setVisibility(VISIBLE);
                        marineVehicleCommsContainer.setVisibility(VISIBLE);
                        motorVehicleCommsContainer.setVisibility(VISIBLE);
                        marineVehicleContainer.setVisibility(VISIBLE);
                        motorVehicleContainer.setVisibility(GONE);
                    }
                    else if (specifier.equals(getResources().getString(R.string.vehicleIdentifier))) {
                        communicationsLabel.setVisibility(VISIBLE);
                        marineVehicleCommsContainer.setVisibility(GONE);
                        motorVehicleCommsContainer.setVisibility(VISIBLE);
                        marineVehicleContainer.setVisibility(GONE);
                        motorVehicleContainer.setVisibility(VISIBLE);
                    }
                    else if (specifier.equals(getResources().getString(R.string.onFootIdentifier))) {
                        communicationsLabel.setVisibility(VISIBLE);
                        marineVehicleCommsContainer.setVisibility(GONE);
                        motorVehicleCommsContainer.setVisibility(VISIBLE);
                        marineVehicleContainer.setVisibility(GONE);
                        motorVehicleContainer.setVisibility(GONE);
                    }
                    else if (specifier.equals(getResources().getString(R.string.otherIdentifier))) {
                        communicationsLabel.setVisibility(VISIBLE);
                        marineVehicleCommsContainer.setVisibility(VISIBLE);
                        motorVehicleCommsContainer.setVisibility(VISIBLE);
                        marineVehicleContainer.setVisibility(VISIBLE);
                        motorVehicleContainer.setVisibility(VISIBLE);
                    }
                    else {
                        communicationsLabel.setVisibility(GONE);
                        marineVehicleCommsContainer.setVisibility(GONE);
                        motorVehicleCommsContainer.setVisibility(GONE);
                        marineVehicleContainer.setVisibility(GONE);
                        motorVehicleContainer.setVisibility(GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Icons are set in code after the views are bound.
        vehiclePhotoButton.setImageResource(R.drawable.ic_vehicle_photo);
        updateVehiclePhotoButton.setImageResource(R.drawable.ic_update_vehicle_photo);
    }

    /**
     * Returns true once validation passes and a create or update task has been started, not when
     * the server confirms it; the outcome arrives later through the callbacks. vehicleImage is
     * sent only on the create path.
     */
    public boolean saveVehicle(View view, boolean updateVehicle, final byte[] vehicleImage) {

        Transport vehicle = new Transport();
        boolean isSaved = false;

        // valid() must run first because it fills every value field copied below and shows the
        // error dialog when it fails.
        if (valid()) {
            vehicle.setName(nameValue);
            vehicle.setType(typeValue);
            vehicle.setName(nameValue);
            vehicle.setImagePath(imagePath);
            vehicle.setVhfCallSign(vhfCallsignValue);
            vehicle.setPlbId(plbIdValue);
            vehicle.setEpirbId(epirbIdValue);
            vehicle.setSatNumber(satNumberValue);
            vehicle.setMmsi(mmsiValue);
            vehicle.setBottomHullColour(bottomHullColourValue);
            vehicle.setBoardColour(boardColourValue);
            vehicle.setSailColour(sailColourValue);
            vehicle.setVehicleColour(vehicleColourValue);
            vehicle.setVehicleMake(vehicleMakeValue);
            vehicle.setVehicleModel(vehicleModelValue);
            vehicle.setVehicleRegistration(vehicleRegistrationValue);
            vehicle.setHasVhf(vhfCheckbox.isChecked());
            vehicle.setHasDSCVhf(vhfDscCheckbox.isChecked());
            vehicle.setHasHandheldVhf(vhfHandheldCheckbox.isChecked());
            vehicle.setHasHandheldDSCVhf(vhfHandheldDscCheckbox.isChecked());
            vehicle.setHasAis(aisReceiverCheckbox.isChecked());
            vehicle.setHasEpirb(epirbCheckbox.isChecked());
            vehicle.setHasSatNumber(satNumCheckbox.isChecked());
            vehicle.setHasPlb(plbCheckbox.isChecked());

            // The update path adds referenceId so the server knows which transport to change; the
            // create path sends no id.
            if (updateVehicle) {
                vehicle.setReferenceId(referenceId);
                final ProgressDialog progress = new ProgressDialog(getActivity());
                progress.setMessage(getResources().getString(R.string.updateTransportProgressDialog));
                // The Transport is converted into the update request type here, and the progress
                // dialog shows while the task runs.
                new UpdateTransportTask(getActivity(), UpdateTransportRequest.from(vehicle), new PostActionCommand<Void>() {
                    @Override
                    public void onError(String message) {
                        showGenericErrorMessage();
                    }

                    @Override
                    public void onError(HttpStatus statusCode, String errors) {
                        if (HttpStatus.CONFLICT.equals(statusCode)) {
                            showGenericErrorMessage();
                        }
                        else {
                            showGenericErrorMessage();
                        }
                    }

                    @Override
                    public void executeAction(Void result) {
                    }
                }, progress).execute();
            }
            else {
                final ProgressDialog progress = new ProgressDialog(getActivity());
                progress.setMessage(getResources().getString(R.string.createTransportProgressDialog));
                // Create goes through a separate request type and task, and only this path
                // forwards the image bytes.
                new CreateTransportTask(getActivity(), RegisterTransportRequest.from(vehicle), new PostActionCommand<Void>() {
                    @Override
                    public void onError(String message) {
                        showGenericErrorMessage();
                    }

                    @Override
                    public void onError(HttpStatus statusCode, String errors) {
                        if (HttpStatus.CONFLICT.equals(statusCode)) {
                            showGenericErrorMessage();
                        }
                        else {
                            showGenericErrorMessage();
                        }
                    }

                    @Override
                    public void executeAction(Void result) {
                    }
                }, progress, vehicleImage).execute();
            }

            // Reached whether update or create was chosen, as soon as its task has been started.
            isSaved = true;
        }

        return isSaved;
    }

    /**
     * Reads every input into its value field regardless of visibility, then checks the name, VHF
     * call sign, PLB, EPIRB and MMSI; each failure sets an error on its field and adds a line to
     * one message, and any message is shown in a single alert with false returned.
     */
    private boolean valid() {

        nameValue = vehicleName.getText().toString().trim();
        typeValue = vehicleTypeSpinner.getSelectedItemPosition();
        // Spinner position 7 is sent to the server as type 9, and every other position is sent as
        // is. populateFieldsWithVehicleData maps stored type 9 back to position 7, so keep both
        // sides in step when the spinner entries change.
        if (typeValue == 7) typeValue = 9;
        mmsiValue = vehicleMMSI.getText().toString().trim();
        sailColourValue = vehicleSailColour.getText().toString().trim();
        bottomHullColourValue = vehicleBottomHullColour.getText().toString().trim();
        boardColourValue = vehicleBoardColour.getText().toString().trim();
        vehicleRegistrationValue = vehicleRegistration.getText().toString().trim();
        vehicleMakeValue = vehicleMake.getText().toString().trim();
        vehicleModelValue = vehicleModel.getText().toString().trim();
        vehicleColourValue = vehicleColour.getText().toString().trim();
        vhfCallsignValue = vhfInput.getText().toString().trim();
        plbIdValue = plbInput.getText().toString().trim();
        epirbIdValue = epirbInput.getText().toString().trim();
        satNumberValue = satNumberInput.getText().toString().trim();

        StringBuffer errorMessages = new StringBuffer();

        // The name is required only outside edit mode, and this message is appended without a
        // leading newline.
        if (!editMode && TextUtils.isEmpty(nameValue)) {
            String errorMessage = requiredFieldErrorMessage(vehicleNameHint);
            vehicleName.setError(errorMessage);
            errorMessages.append(errorMessage);
        }

        // The call sign is checked only when its input is visible and not empty; anything over 7
        // characters fails, so "ABCDEFGH" with 8 characters is rejected.
        if ((vhfInput.getVisibility() == VISIBLE) && (!TextUtils.isEmpty(vhfCallsignValue))) {
            if (TextUtils.isEmpty(vhfCallsignValue) || vhfCallsignValue.length() > 7) {
                String errorMessage = getString(R.string.vhfCallSignLength);
                addError(errorMessages, errorMessage);
                vhfInput.setError(errorMessage);
            }
        }

        // PLB and EPIRB ids share one hex-id check, each only when its input is visible and holds
        // text.
        if ((plbInput.getVisibility() == VISIBLE) && (!TextUtils.isEmpty(plbIdValue))) {
            validateHexId(errorMessages, plbInput, plbIdValue);

        }

        if ((epirbInput.getVisibility() == VISIBLE) && (!TextUtils.isEmpty(epirbIdValue))) {
            validateHexId(errorMessages, epirbInput, epirbIdValue);
        }

        // MMSI is checked whenever it has text, even if its group is hidden; an empty value
        // passes.
        if (!TextUtils.isEmpty(mmsiValue)) {
            int mmsi = 0;
            // Values over 9 characters are rejected before parsing, which keeps Integer.parseInt
            // within int range.
            if (mmsiValue.length() > 9) {
                String errorMessage = getString(R.string.invalidMMSI);
                addError(errorMessages, errorMessage);
                vehicleMMSI.setError(errorMessage);
            }
            else {
                mmsi = Integer.parseInt(mmsiValue);
                // Accepts only 201000000 to 877599999 inclusive; for example "123456789" parses to
                // 123456789, which is below the lower bound and fails.
                if (mmsi < 201000000 || mmsi > 877599999) {
                    String errorMessage = getString(R.string.invalidMMSI);
                    addError(errorMessages, errorMessage);
                    vehicleMMSI.setError(errorMessage);
                }
            }
        }

        // addError puts a newline before each message, so trim removes the leading one; with a
        // missing name and a bad MMSI the alert reads the name message, a newline, then the MMSI
        // message.
        String errors = errorMessages.toString();
        if (TextUtils.isEmpty(errors)) {
            return true;
        }
        else {
            showAlertDialog(errors.trim());
            return false;
        }
    }

    /**
     * Requires exactly 15 characters, then an optional minus sign followed only by hex digits; for
     * example "1A2B3C4D5E6F7A8" passes. The length comes from the EditText's raw text, while the
     * pattern is tested on the trimmed value passed in.
     */
    private void validateHexId(StringBuffer errorMessages, EditText plbInput, String plbIdValue) {
        if (plbInput.length() != 15) {
            String errorMessage = getString(R.string.hexIdLength);
            addError(errorMessages, errorMessage);
            plbInput.setError(errorMessage);
        } else if (!plbIdValue.matches("-?[0-9a-fA-F]+")) {
            String errorMessage = getString(R.string.invalidHexId);
            addError(errorMessages, errorMessage);
            plbInput.setError(errorMessage);
        }
    }

    /**
     * The separator comes before the message, so the joined text starts with a newline that
     * valid() trims off.
     */
    private void addError(StringBuffer errorMessages, String errorMessage) {
        errorMessages.append("\n");
        errorMessages.append(errorMessage);
    }

    /**
     * The wording comes from the host activity, given the field's hint text.
     */
    private String requiredFieldErrorMessage(String fieldName) {
        return getStandardActivityBehaviour().requiredFieldErrorMessage(fieldName);
    }

    /**
     * Leaves this form by sending the host to its login screen.
     */
    public void cancel(View view) {
        getStandardActivityBehaviour().goToLoginScreen();
    }

    /**
     * Runs on the main thread when the load succeeds; it fills the inputs, shows equipment fields
     * for what the transport has, starts the image download and switches the buttons to edit mode.
     */
    private void populateFieldsWithVehicleData(Transport vehicle) {
        vehicleName.setText(vehicle.getName());
        // Setting the selection lets the spinner listener, when attached, switch the visible field
        // groups for the stored type.
        vehicleTypeSpinner.setSelection(vehicle.getType() == 9 ? 7 : vehicle.getType());
        vehicleMMSI.setText(vehicle.getMmsi());
        vehicleSailColour.setText(vehicle.getSailColour());
        vehicleBottomHullColour.setText(vehicle.getBottomHullColour());
        vehicleBoardColour.setText(vehicle.getBoardColour());
        vehicleRegistration.setText(vehicle.getVehicleRegistration());
        vehicleMake.setText(vehicle.getVehicleMake());
        vehicleModel.setText(vehicle.getVehicleModel());
        vehicleColour.setText(vehicle.getVehicleColour());
        vhfInput.setText(vehicle.getVhfCallSign());
        plbInput.setText(vehicle.getPlbId());
        epirbInput.setText(vehicle.getEpirbId());
        satNumberInput.setText(vehicle.getSatNumber());

        // Any of the four VHF flags shows the call sign label and input; none of these blocks
        // hides them again.
        if (vehicle.isHasVhf()) {
            vhfCheckbox.setChecked(true);
            vhfCallsignInputContainer.setVisibility(VISIBLE);
            vhfInput.setVisibility(VISIBLE);
        }

        if (vehicle.isHasDSCVhf()) {
            vhfDscCheckbox.setChecked(true);
            vhfCallsignInputContainer.setVisibility(VISIBLE);
            vhfInput.setVisibility(VISIBLE);
        }

        if (vehicle.isHasHandheldVhf()) {
            vhfHandheldCheckbox.setChecked(true);
            vhfCallsignInputContainer.setVisibility(VISIBLE);
            vhfInput.setVisibility(VISIBLE);
        }

        if (vehicle.isHasHandheldDSCVhf()) {
            vhfHandheldDscCheckbox.setChecked(true);
            vhfCallsignInputContainer.setVisibility(VISIBLE);
            vhfInput.setVisibility(VISIBLE);
        }

        // PLB, EPIRB and satellite inputs are shown when their id is non-null, whatever the
        // matching has flag says; the flags further down only tick the checkboxes.
        if (vehicle.getPlbId() != null) {
            plbCheckbox.setChecked(true);
            plbInputContainer.setVisibility(VISIBLE);
            plbInput.setVisibility(VISIBLE);
        }

        if (vehicle.getEpirbId() != null) {
            epirbCheckbox.setChecked(true);
            epirbInputContainer.setVisibility(VISIBLE);
            epirbInput.setVisibility(VISIBLE);
        }

        if (vehicle.isHasAis()) aisReceiverCheckbox.setChecked(true);
        if (vehicle.isHasEpirb()) epirbCheckbox.setChecked(true);
        if (vehicle.isHasSatNumber()) satNumCheckbox.setChecked(true);
        if (vehicle.isHasPlb()) plbCheckbox.setChecked(true);

        if (vehicle.getSatNumber() != null) {
            satNumCheckbox.setChecked(true);
            satNumberInputContainer.setVisibility(VISIBLE);
            satNumberInput.setVisibility(VISIBLE);
        }

        // The image address joins the base URL resource with the user id and the transport's
        // reference id.
        String url = getString(R.string.baseUrl) + "mobile/users/" + user.getUserId() + "/transports/" + vehicle.getReferenceId() + "/image";

        AppPreferences preferences = AppPreferences.getInstance(getContext());
        new HashMap<>().put("Authorization", getAuthentication(preferences));

        // Shown by the image task while the download runs.
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setMessage(getResources().getString(R.string.transportImageProgressDialog));

        // Both error callbacks do nothing, so a failed download leaves the form as it is with the
        // photo button still visible.
        new DelphinusRoboAsyncTask<Bitmap>(getContext(), new PostActionCommand<Bitmap>() {
            @Override
            public void onError(String message) {

            }

            @Override
            public void onError(HttpStatus statusCode, String errors) {
            }

            @Override
            public void executeAction(Bitmap result) {
                // getBitmapFromURL returns null on an IOException or undecodable data; only a real
                // bitmap replaces the photo button with the scaled image.
                if (result != null) {
                    Bitmap scaled = getScaledBitmap(result);
                    vehicleImageView.setImageBitmap(scaled);
                    vehicleImageContainer.setVisibility(VISIBLE);
                    vehiclePhotoButton.setVisibility(GONE);
                }
            }

        }, progress) {

            @Override
            public Bitmap doCall() throws GeneralException {
                // Runs in the background, where the blocking network call belongs.
                return getBitmapFromURL(url, getContext());
            }

        }.execute();

        // Once filled, the form offers update and delete instead of save.
        deleteVehicleBtn.setVisibility(VISIBLE);
        saveVehicleBtn.setVisibility(GONE);
        updateVehicleBtn.setVisibility(VISIBLE);
    }

    /**
     * Builds a basic-auth header from the saved username and password and strips the
     * "Authorization: " prefix, leaving just the value that setRequestProperty expects.
     */
    private static String getAuthentication(AppPreferences preferences) {
        HttpBasicAuthentication auth = new HttpBasicAuthentication(preferences.getUsername(), preferences.getPassword());
        return auth.getHeaderValue().replace("Authorization: ", "");
    }

    /**
     * Blocking download that must run off the main thread, since Android forbids network calls
     * there; it sends the saved credentials as the Authorization header and decodes the response
     * body into a bitmap.
     */
    public static Bitmap getBitmapFromURL(String src, Context context) {

        try {
            // Determine authorization string
            AppPreferences preferences = AppPreferences.getInstance(context);
            String authentication = getAuthentication(preferences);

            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.setRequestProperty("Authorization", authentication);
                connection.connect();
                // An HTTP error status makes getInputStream throw an IOException, which ends in
                // the null return below.
                InputStream input = connection.getInputStream();
                try {
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    return myBitmap;
                } finally {
                    // The stream is closed before the connection is disconnected, since the inner
                    // finally runs first.
                    input.close();
                }
            } finally {
                connection.disconnect();
            }

        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            // Callers get null instead of an exception and must check for it.
            return null;
        }
    }

    /**
     * Uses the shared serviceClient, user and referenceId, so it relies on onActivityCreated
     * having run and on an id having come from the intent.
     */
    public void deleteTransport() {
        new DelphinusRoboAsyncTask<Void>(getContext(), new PostActionCommand<Void>() {

            @Override
            public void onError(String message) {
                showGenericErrorMessage();
            }

            @Override
            public void onError(HttpStatus statusCode, String errors) {
                showGenericErrorMessage();
            }

            @Override
            public void executeAction(Void result) {

            }

        }) {

            @Override
            public Void doCall() throws GeneralException {
                // Deletes the transport whose id came from the intent, in the background and
                // without a progress dialog. Its result is not passed to the user, and errors show
                // the generic error message.
                serviceClient.deleteTransport(user.getUserId(), referenceId);
                return null;
            }

        }.execute();
    }

    /**
     * Runs when the fragment is declared in a layout and reads that tag's attributes, before any
     * of the view setup.
     */
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray typedArray = activity.obtainStyledAttributes(attrs, R.styleable.ManageVehicleFragment);
        // Index 0 is the first attribute declared in the styleable; a missing attribute leaves
        // edit mode off.
        editMode = typedArray.getBoolean(0, false);
        // recycle returns the TypedArray to the system pool and must come after the last read.
        typedArray.recycle();

    }

    // Convenience method to return the host activity.

    private StandardActivityBehaviour getStandardActivityBehaviour() {
        // A host that does not implement StandardActivityBehaviour makes this cast throw
        // ClassCastException on the first dialog or navigation call.
        return (StandardActivityBehaviour) getActivity();
    }

    /**
     * Lets the host read the id that came from the intent, or null for a new transport.
     */
    public String getReferenceId() {
        return referenceId;
    }

    /**
     * Forwards string resource ids for the title and message to the host's dialog.
     */
    private void showAlertDialog(int title, int message) {
        getStandardActivityBehaviour().showAlertDialog(title, message);
    }

    private void showAlertDialog(String message) {
        getStandardActivityBehaviour().showAlertDialog(message);
    }

    private void showGenericErrorMessage() {
        getStandardActivityBehaviour().showGenericErrorMessage();
    }

    /**
     * Always returns false, leaving back-press handling to whatever calls it.
     */
    public boolean doOnBackPressed() {
        return false;
    }

    /**
     * Scales so the longer side becomes 900 pixels, using integer division. For example 1800x1200
     * gives height 1200*900/1800 = 600, so 900x600; 600x1200 gives width 450, so 450x900; a square
     * falls to the else branch and becomes 900x900. Smaller images are enlarged.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Fit the longer side to 900 pixels, keeping the aspect ratio
        int newWidth = 900;
        int newHeight;
        if (width > height) {
            newHeight = (height * 900 / width);
        } else {
            newWidth = (width * 900 / height);
            newHeight = 900;
        }

        // The filter flag is false, so scaling uses nearest-neighbour sampling.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }
}
