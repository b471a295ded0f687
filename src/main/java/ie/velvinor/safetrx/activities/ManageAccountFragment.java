/*
 * Runs one account screen in two modes: registering a new user, or editing the signed-in user's
 * details. The mode comes from the editMode flag, which onInflate reads from the fragment's XML
 * attributes. Once the activity exists, the views and resource strings are cached into fields. The
 * layout is then adjusted for the mode, and in edit mode the inputs are filled from the
 * application's current User. saveAccount uses valid() to copy the inputs into the *Value fields
 * and check them, then builds a User. It either sends an update, or creates the account and logs
 * straight in with the same credentials. Vehicle, change-password and change-email forms are
 * overlays that replace the main scroll view. doOnBackPressed closes whichever overlay is open
 * before leaving the screen. Network work runs in task classes that report back through
 * PostActionCommand callbacks.
 */
package ie.velvinor.safetrx.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;
import com.google.android.material.textfield.TextInputLayout;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.DelphinusConstants;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.StandardActivityBehaviour;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.RegisterUserRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vehicle;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.CreateUserTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.GenderEnum;
import ie.velvinor.safetrx.model.UpdateMemberRequest;
import ie.velvinor.safetrx.tasks.ChangeEmailTask;
import ie.velvinor.safetrx.tasks.ChangePasswordTask;
import ie.velvinor.safetrx.tasks.UpdateMemberTask;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * The host activity must implement StandardActivityBehaviour, and in edit mode must also be a
 * DelphinusActivity, because getActivity() is cast to these types. Any other host fails with
 * ClassCastException on the first cast.
 */
public class ManageAccountFragment extends Fragment {

    /**
     * Only its emptiness is checked. A non-empty value turns on the registration opt-in, but the
     * link is built over the text already in the opt-in TextView, not over this string.
     */
    private String privacyPolicyOptIn;

    private EditText email;
    private EditText password;
    private EditText repeatEmail;
    private EditText repeatPassword;
    private EditText firstName;
    private EditText lastName;
    private EditText phoneNumber;
    private TextView altPhoneNumber;
    private TextView donatorNumber;
    private TextView houseName;
    private EditText streetName;
    private EditText streetNumber;
    private EditText address;
    private EditText postCode;
    private EditText country;
    private TextView extendedAddress;

    private EditText oldPassword;
    private EditText newPassword;
    private EditText repeatNewPassword;

    private EditText vehicleRegistration;
    private EditText vehicleTrailerRegistration;
    private EditText vehicleMake;
    private EditText vehicleModel;
    private EditText vehicleColour;

    private Button saveBtn;
    private LinearLayout passwordContainer;
    private LinearLayout saveBtnContainer;
    private LinearLayout changePasswordLayout;
    private LinearLayout repeatEmailContainer;
    private ToggleButton privacyAcceptenceToggle;
    private ToggleButton callPermissionYes;
    private ToggleButton callPermissionNo;
    private ScrollView scrollView;
    private RelativeLayout vehicleRegistrationLayout;
    private Button addVehicleBtn;
    private Spinner prefixSpinner;
    private Spinner genderSpinner;
    private ToggleButton newsLetterToggle;
    private ToggleButton helpEachOtherToggle;
    private TextView emailUsedTextView;
    private TextView mobileUsedTextView;

    /**
     * These values are filled from the inputs by valid() just before a save. The vehicle values
     * are also filled by addVehicleDetails as a snapshot, which doOnBackPressed restores.
     */
    private String prefixValue;
    private String emailValue;
    private String repeatEmailValue;
    private String passwordValue;
    private String repeatPasswordValue;
    private String firstNameValue;
    private String lastNameValue;
    private String phoneNumberValue;
    private String altPhoneNumberValue;
    private GenderEnum genderValue;
    private String vehicleRegistrationValue;
    private String vehicleTrailerRegistrationValue;
    private String vehicleMakeValue;
    private String vehicleModelValue;
    private String vehicleColourValue;

    private String houseNameValue;
    private String streetNameValue;
    private String streetNumberValue;
    private String addressValue;
    private String countryValue;
    private String postCodeValue;
    private String extendedAddressValue;
    private String donatorNumberValue;
    /**
     * Set in onInflate from the fragment's styled attribute. false means registration mode; true
     * means editing the current user's account.
     */
    private boolean editMode;
    private String emailHint;
    private String passwordHint;

    private String firstNameHint;
    private String lastNameHint;
    private String phoneNumberHint;
    private String streetNameHint;
    private String streetNumberHint;
    private String addressHint;
    private String postCodeHint;
    private String countryHint;
    private String howEmailUsedMessage;
    private String howMobileUsedMessage;
    private String clientNameAcronym;
    private String callPermissionTemplate;
    private String eulaExplanationTemplate;
    private String privacyCharterLink;
    private String changePasswordUrl;
    private String appName;
    /**
     * The views that had focus before an overlay opened, so focus can be put back when the overlay
     * closes. Either may be null if nothing had focus.
     */
    private View currentVehicleViewFocus;
    private View currentMainViewFocus;
    private TypefacedTextView labelTextView;
    private LinearLayout linearLayoutContainer;
    private TypefacedTextView eulaExplanantionTextView;
    private String[] prefices;
    private int manageAccountWebSiteLinkLength;
    private int manageAccountWebSitePosition;
    private boolean manageAccountWebsiteAfterAppName;
    private TextView privacyPolicyOptInTextView;
    /**
     * Becomes true only in registration mode when the opt-in string is non-empty. saveAccount then
     * stops at a dialog until the acceptance toggle is checked.
     */
    private boolean privacyPolicyAcceptanceRequired;
    private LinearLayout privacyPolicyOptInContainerLayout;
    /**
     * Character offset and length of the link inside the opt-in text. For example, position 10 and
     * length 14 give a span from 10 up to, but not including, 24.
     */
    private int privacyPolicyOptInLinkPosition;
    private int privacyPolicyOptInLinkLength;
    private View privacyViewLine;
    private LinearLayout changeEmailLayout;
    private LinearLayout changePasswordAndEmailLayout;
    private String changeEmailUrl;
    private EditText newEmail;
    private EditText confirmNewEmail;
    private LinearLayout eulaContainerLayout;
    private RelativeLayout privacyTopLine;
    private RelativeLayout eulaTopLine;
    private RelativeLayout topLinearLayout;
    private TextView prefixSpinnerText;
    private TextView genderSpinnerText;
    private TextInputLayout altMobileLayout;
    private TextInputLayout countryLayout;
    private TextInputLayout postCodeLayout;
    private TextInputLayout extendedAddressLayout;
    private RelativeLayout newsletterBottomView;
    private LinearLayout newsletterContainer;

    /**
     * Looks each view up on the activity rather than on the fragment's own root. This works
     * because by onActivityCreated the inflated layout is part of the activity window. An id that
     * is not in the layout leaves its field null, and the first use of that field throws.
     */
    private void initializeView(Activity activity) {
        prefixSpinner = activity.findViewById(R.id.prefixSpinner);
        prefixSpinnerText = activity.findViewById(R.id.prefixLabel);
        email = activity.findViewById(R.id.email);
        repeatEmail = activity.findViewById(R.id.repeatEmail);
        repeatEmailContainer = activity.findViewById(R.id.repeatEmailContainer);
        password = activity.findViewById(R.id.password);
        passwordContainer = activity.findViewById(R.id.passwordContainer);
        repeatPassword = activity.findViewById(R.id.repeatPassword);
        changePasswordAndEmailLayout = activity.findViewById(R.id.changeCredentialsContainer);
        firstName = activity.findViewById(R.id.firstName);
        lastName = activity.findViewById(R.id.lastName);
        phoneNumber = activity.findViewById(R.id.phoneNumber);
        altPhoneNumber = activity.findViewById(R.id.altPhoneNumber);
        houseName = activity.findViewById(R.id.houseName);
        streetName = activity.findViewById(R.id.streetName);
        streetNumber = activity.findViewById(R.id.streetNumber);
        address = activity.findViewById(R.id.address);
        postCode = activity.findViewById(R.id.postCode);
        country = activity.findViewById(R.id.country);
        newsLetterToggle = activity.findViewById(R.id.newsletterToggle);
        helpEachOtherToggle = activity.findViewById(R.id.helpEachOtherToggle);
        emailUsedTextView = activity.findViewById(R.id.emailUsedLabel);
        mobileUsedTextView = activity.findViewById(R.id.mobileUsedLabel);
        genderSpinner = activity.findViewById(R.id.genderSpinner);
        genderSpinnerText = activity.findViewById(R.id.genderLabel);
        donatorNumber = activity.findViewById(R.id.donatorNumber);
        extendedAddress = activity.findViewById(R.id.extendedAddress);
        scrollView = activity.findViewById(R.id.scrollView);
        vehicleRegistrationLayout = activity.findViewById(R.id.vehicleRegistrationLayout);
        vehicleRegistration = activity.findViewById(R.id.vehicleRegistration);
        vehicleTrailerRegistration = activity.findViewById(R.id.vehicleTrailerRegistration);
        vehicleMake = activity.findViewById(R.id.vehicleMake);
        vehicleModel = activity.findViewById(R.id.vehicleModel);
        vehicleColour = activity.findViewById(R.id.vehicleColour);
        saveBtn = activity.findViewById(R.id.saveBtn);
        saveBtnContainer = activity.findViewById(R.id.saveBtnContainer);
        changePasswordLayout = activity.findViewById(R.id.changePasswordLayout);
        privacyPolicyOptInContainerLayout = activity.findViewById(R.id.privacyPolicyAcceptanceContainer);
        privacyAcceptenceToggle = activity.findViewById(R.id.privacyAcceptenceToggle);
        callPermissionYes = activity.findViewById(R.id.callPermissionYes);
        callPermissionNo = activity.findViewById(R.id.callPermissionNo);
        addVehicleBtn = activity.findViewById(R.id.addVehicleBtn);

        oldPassword = activity.findViewById(R.id.oldPassword);
        newPassword = activity.findViewById(R.id.newPassword);
        repeatNewPassword = activity.findViewById(R.id.repeatNewPassword);
        labelTextView = activity.findViewById(R.id.callPermissionLabel);
        linearLayoutContainer = activity.findViewById(R.id.callPermissions);
        eulaExplanantionTextView = activity.findViewById(R.id.eulaExplanationMessage);
        privacyPolicyOptInTextView = activity.findViewById(R.id.privacyPolictOptIn);
        privacyViewLine = activity.findViewById(R.id.privacyDividerLineView);
        changeEmailLayout = activity.findViewById(R.id.changeEmailLayout);
        newEmail = activity.findViewById(R.id.newEmail);
        confirmNewEmail = activity.findViewById(R.id.confirmNewEmail);
        privacyTopLine = activity.findViewById(R.id.privacyDividerLine);
        eulaTopLine = activity.findViewById(R.id.eulaMessageDividerLine);
        eulaContainerLayout = activity.findViewById(R.id.eulaExplanation);
        topLinearLayout = activity.findViewById(R.id.dividerLine);
        newsletterContainer = activity.findViewById(R.id.newsletterContainer);
        newsletterBottomView = activity.findViewById(R.id.newsletterDivider);
        altMobileLayout = activity.findViewById(R.id.altMobileLayout);
        countryLayout = activity.findViewById(R.id.countryLayout);
        postCodeLayout = activity.findViewById(R.id.postCodeLayout);
        extendedAddressLayout = activity.findViewById(R.id.extendedAddressLayout);
    }

    /**
     * Caches strings, the prefix array and the link offsets from resources. It needs the fragment
     * to be attached, because getResources requires a context.
     */
    private void initializeResources() {
        privacyPolicyOptIn = getResources().getString(R.string.privacyPolicyOptIn);
        passwordHint = getResources().getString(R.string.password);
        emailHint = getResources().getString(R.string.emailHint);
        appName = getResources().getString(R.string.app_name);
        firstNameHint = getResources().getString(R.string.registrationFirstName);
        lastNameHint = getResources().getString(R.string.registrationLastName);
        phoneNumberHint = getResources().getString(R.string.registrationPhoneNumber);
        streetNameHint = getResources().getString(R.string.registrationStreetName);
        streetNumberHint = getResources().getString(R.string.registrationStreetNumber);
        addressHint = getResources().getString(R.string.registrationAddress);
        postCodeHint = getResources().getString(R.string.registrationPostCode);
        countryHint = getResources().getString(R.string.registrationCountry);
        howEmailUsedMessage = getResources().getString(R.string.howEmailUsedMessage);
        howMobileUsedMessage = getResources().getString(R.string.howMobileUsedMessage);
        clientNameAcronym = getResources().getString(R.string.clientNameAcronym);
        privacyCharterLink = getResources().getString(R.string.privacyCharterLink);
        changePasswordUrl = getResources().getString(R.string.changePasswordUrl);
        prefices = getResources().getStringArray(R.array.prefices);
        manageAccountWebSiteLinkLength = getResources().getInteger(R.integer.manageAccountWebSiteLinkLength);
        manageAccountWebSitePosition = getResources().getInteger(R.integer.manageAccountWebSitePosition);
        manageAccountWebsiteAfterAppName = getResources().getBoolean(R.bool.manageAccountWebsiteAfterAppName);
        callPermissionTemplate = getResources().getString(R.string.callPermission);
        eulaExplanationTemplate = getResources().getString(R.string.eulaExplanationMessage);
        privacyPolicyOptInLinkPosition = getResources().getInteger(R.integer.privacyPolicyOptInLinkPosition);
        privacyPolicyOptInLinkLength = getResources().getInteger(R.integer.privacyPolicyOptInLinkLength);
        changeEmailUrl = getResources().getString(R.string.changeEmailUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; the fragment manager adds the returned root
        // itself.
        return inflater.inflate(R.layout.manage_account_fragment_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views and resources are cached before anything below reads them. Running the mode setup
        // first would hit null fields.
        initializeView(getActivity());
        initializeResources();

        // Edit mode hides the registration-only parts: password, repeat email and the privacy
        // opt-in. It shows the change-credentials entry and the EULA text, and relabels the
        // vehicle button for editing.
        if (editMode) {
            HashMap<String, String> articleParams = new HashMap<>();
            ((DelphinusActivity) getActivity()).setFlurryEvent("AccountDetailsScreen");
            ((DelphinusActivity) getActivity()).setFlurryParameters(
                    ImmutableMap.<String, String>builder().put("Action", "Viewed")
                            .put("Depth", "0")
                            .build());
            passwordContainer.setVisibility(View.GONE);
            repeatEmailContainer.setVisibility(View.GONE);
            privacyPolicyOptInContainerLayout.setVisibility(View.GONE);
            privacyTopLine.setVisibility(View.GONE);
            changePasswordAndEmailLayout.setVisibility(View.VISIBLE);
            eulaTopLine.setVisibility(View.VISIBLE);
            eulaContainerLayout.setVisibility(View.VISIBLE);
            saveBtn.setVisibility(View.GONE);
            saveBtnContainer.setVisibility(View.VISIBLE);
            addVehicleBtn.setText(R.string.editVehicleDetailsBtn);
        } else {
            ((StandardActivityBehaviour) getActivity()).setFlurryEvent("RegisterationScreen");
            ((StandardActivityBehaviour) getActivity()).setFlurryParameters(
                    ImmutableMap.<String, String>builder().put("Action", "Viewed")
                            .put("Depth", "0")
                            .build());
            // This resource string works only as an on/off switch. When it is empty, the opt-in
            // row and its divider are hidden and no acceptance is demanded.
            if (!TextUtils.isEmpty(privacyPolicyOptIn)) {
                SpannableString privacyOptInSpannableString = new SpannableString(privacyPolicyOptInTextView.getText());
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // ACTION_VIEW on the charter URI lets the system choose an app to open the
                        // link.
                        Intent launchLink = new Intent(Intent.ACTION_VIEW);
                        launchLink.setData(Uri.parse(privacyCharterLink));
                        startActivity(launchLink);
                    }
                };

                // Click, underline and colour spans share one range. SPAN_EXCLUSIVE_EXCLUSIVE
                // keeps text inserted at either edge out of the span. The range must lie inside
                // the view's text, or setSpan throws IndexOutOfBoundsException.
                privacyOptInSpannableString.setSpan(clickableSpan, privacyPolicyOptInLinkPosition, privacyPolicyOptInLinkPosition + privacyPolicyOptInLinkLength,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                privacyOptInSpannableString.setSpan(new UnderlineSpan(), privacyPolicyOptInLinkPosition, privacyPolicyOptInLinkPosition + privacyPolicyOptInLinkLength,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                privacyOptInSpannableString.setSpan(new ForegroundColorSpan(Color.rgb(64, 186, 242)), privacyPolicyOptInLinkPosition, privacyPolicyOptInLinkPosition + privacyPolicyOptInLinkLength,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan,
                // so the link would not react.
                privacyPolicyOptInTextView.setMovementMethod(LinkMovementMethod.getInstance());
                privacyPolicyOptInTextView.setText(privacyOptInSpannableString);
                // This is the only place the flag is set. Edit mode and an empty opt-in string
                // therefore never ask for acceptance in saveAccount.
                privacyPolicyAcceptanceRequired = true;
            } else {
                privacyPolicyOptInContainerLayout.setVisibility(View.GONE);
                privacyTopLine.setVisibility(View.GONE);
            }
        }
        // Underlines the whole label in both modes. Flag 0 applies no special span behaviour.
        SpannableString str = new SpannableString(emailUsedTextView.getText());
        str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        emailUsedTextView.setText(str);

        str = new SpannableString(mobileUsedTextView.getText());
        str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        mobileUsedTextView.setText(str);

        // The order of the gender items matters. populateFieldsWithUserData and valid() both map
        // spinner positions 0 to 3 directly to gender values.
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getContext(), R.array.manageGenders, R.layout.spinner_item);

        genderSpinner.setAdapter(arrayAdapter);
        // The prefix spinner gets items only when the layout shows it. valid() and
        // populateFieldsWithUserData make the same visibility test, so a hidden spinner leaves
        // prefixValue unset, which is null.
        if (prefixSpinner.getVisibility() == View.VISIBLE) {
            arrayAdapter = ArrayAdapter.createFromResource(getContext(), R.array.prefices, R.layout.spinner_item);
            prefixSpinner.setAdapter(arrayAdapter);
        }

        // The call-permission section and its divider lines are hidden in both modes.
        linearLayoutContainer.setVisibility(View.GONE);
        topLinearLayout.setVisibility(View.GONE);
        privacyViewLine.setVisibility(View.GONE);

        // Filling the fields comes after the adapters are set, because setSelection on each
        // spinner needs its items to be in place.
        if (editMode) {
            populateFieldsWithUserData();
        }

        // String.format puts the app name into each template, and the EULA template receives it
        // twice. A template with more placeholders than arguments throws
        // MissingFormatArgumentException.
        labelTextView.setText(String.format(callPermissionTemplate, appName));
        eulaExplanantionTextView.setText(String.format(eulaExplanationTemplate, appName, appName));
    }

    /**
     * Copies the application's current User into the form. A user must already be logged in,
     * because the result of getUser is used at once.
     */
    private void populateFieldsWithUserData() {
        User user = DelphinusApplication.getInstance(getContext()).getUser();
        email.setText(user.getEmail());
        // TYPE_NULL stops the keyboard from editing the email here. The address changes only
        // through the change-email overlay, whose success path writes the new value back into this
        // field.
        email.setInputType(InputType.TYPE_NULL);
        if(prefixSpinner.getVisibility()==View.VISIBLE) {
            // Searches for the stored prefix in the same array the spinner shows. If nothing
            // matches, the spinner stays at its default position.
            for (int i = 0; i < prefices.length; i++) {
                if (prefices[i].equals(user.getPrefix())) {
                    prefixSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Maps the stored gender to a spinner position: MALE is 0, FEMALE 1 and SELF_IDENTIFY 2.
        // Any other value goes to 3, and the user object is also set to DECLINE.
        switch (user.getGender()) {
            case MALE:
                user.setGender(GenderEnum.MALE);
                genderSpinner.setSelection(0);
                break;
            case FEMALE:
                user.setGender(GenderEnum.FEMALE);
                genderSpinner.setSelection(1);
                break;
            case SELF_IDENTIFY:
                user.setGender(GenderEnum.SELF_IDENTIFY);
                genderSpinner.setSelection(2);
                break;
            default:
                user.setGender(GenderEnum.DECLINE);
                genderSpinner.setSelection(3);
        }
        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        phoneNumber.setText(user.getPhone());
        altPhoneNumber.setText(user.getAltPhone());
        houseName.setText(user.getHouseName());
        // The street name field shows the house number suffix, and the street number field shows
        // the house number. saveAccount writes them back the same crossed way, so a load followed
        // by a save keeps each value where it was.
        streetName.setText(user.getHouseNumberSuffix());
        streetNumber.setText(user.getHouseNumber());
        extendedAddress.setText(user.getExtendedAddress());
        postCode.setText(user.getPostalCode());
        address.setText(user.getAddress());
        country.setText(user.getCountry());
        donatorNumber.setText(user.getDonateNumber());
        helpEachOtherToggle.setChecked(user.isHelpEachOther());
        newsLetterToggle.setChecked(user.isNewsletter());
        // A null opt-in leaves both toggles unchecked, true checks only Yes, and false checks only
        // No.
        callPermissionYes.setChecked(user.isCallPermOptIn() != null && user.isCallPermOptIn());
        callPermissionNo.setChecked(user.isCallPermOptIn() != null ? !user.isCallPermOptIn() : false);

        // With no vehicle, the vehicle inputs keep whatever the layout starts with.
        Vehicle vehicle = user.getVehicle();
        if (vehicle != null) {
            vehicleRegistration.setText(vehicle.getRegistration());
            vehicleTrailerRegistration.setText(vehicle.getTrailerRegistration());
            vehicleMake.setText(vehicle.getMake());
            vehicleModel.setText(vehicle.getModel());
            vehicleColour.setText(vehicle.getColour());
        }
    }

    /**
     * Builds a new User on each call instead of changing the stored one, so every field sent comes
     * from the form.
     */
    public void saveAccount(View view) {
        final User user = new User();
        // The press is logged as an analytics event before any check, so it is recorded even when
        // the save stops early.
        FlurryAgentUtils.logEvent(getActivity(), "SaveAccountButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", "AccountDetailsScreen").build());
        // Privacy acceptance is checked before validation. With the toggle off, only the privacy
        // dialog appears and no field errors are set.
        if (privacyPolicyAcceptanceRequired) {
            if (!privacyAcceptenceToggle.isChecked()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.privacyPolicyTitle)
                        .setMessage(R.string.privacyPolicyAcceptanceRequiredMessage)
                        .setNeutralButton(R.string.okBtnLabel, null)
                        .create()
                        .show();
                return;
            } else {
                user.setPrivacyPolicyAcceptanceRequired(true);
                user.setPrivacyPolicyAccepted(true);
            }
        }

        // valid() both checks the inputs and fills the *Value fields read below, so it must run
        // before the User is built.
        if (valid()) {
            user.setEmail(emailValue);
            user.setPrefix(prefixValue);
            // The full name joins first and last name with one space, so Ann and Lee give "Ann
            // Lee". The email is also used as the username.
            user.setName(firstNameValue + " " + lastNameValue);
            user.setFirstName(firstNameValue);
            user.setLastName(lastNameValue);
            user.setUsername(emailValue);
            user.setPassword(passwordValue);
            user.setHouseName(houseNameValue);
            user.setHouseNumber(streetNumberValue);
            user.setHouseNumberSuffix(streetNameValue);
            user.setAddress(addressValue);
            user.setPostalCode(postCodeValue);
            user.setCountry(countryValue);
            user.setExtendedAddress(extendedAddressValue);
            user.setPhone(phoneNumberValue);
            user.setAltPhone(altPhoneNumberValue);
            user.setNewsletter(newsLetterToggle.isChecked());
            user.setHelpEachOther(helpEachOtherToggle.isChecked());
            user.setGender(genderValue);
            user.setDonateNumber(donatorNumberValue);
            Vehicle vehicle;
            // The vehicle details are always sent, blank or not
            vehicle = new Vehicle();
            vehicle.setRegistration(vehicleRegistrationValue);
            vehicle.setTrailerRegistration(vehicleTrailerRegistrationValue);
            vehicle.setMake(vehicleMakeValue);
            vehicle.setModel(vehicleModelValue);
            vehicle.setColour(vehicleColourValue);
            user.setVehicle(vehicle);
            // Call permission is sent as null whatever the Yes and No toggles show.
            user.setCallPermOptIn(null);

            if (editMode) {
                // On the update path, the progress dialog goes to the task and cannot be cancelled
                // by the user. On success, the returned User replaces the application's copy, a
                // local broadcast announces the change and the activity finishes.
                UpdateMemberRequest updateMemberRequest = UpdateMemberRequest.from(user);
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.updatingAccount));
                progressDialog.setCancelable(false);
                new UpdateMemberTask(getActivity(), new PostActionCommand<User>() {
                    @Override
                    public void onError(String errorMessage) {
                        showGenericErrorMessage();
                    }

                    @Override
                    public void onError(HttpStatus httpStatusCode, String errorMessage) {
                        showGenericErrorMessage();
                    }

                    @Override
                    public void executeAction(User user) {
                        DelphinusApplication.getInstance(getContext()).setUser(user);
                        // LocalBroadcastManager delivers only inside this app process. Receivers
                        // must register for this exact action string to hear it.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("safetrx.BROADCAST_ACCOUNT_UPDATED"));
                        getActivity().finish();
                    }
                }, progressDialog, updateMemberRequest).execute();
            } else {
                // First - we create the user
                RegisterUserRequest createUserRequest = RegisterUserRequest.from(user);
                // The login task is created only inside the create task's success callback, so a
                // failed registration never attempts a login.
                new CreateUserTask(getActivity(), createUserRequest, new PostActionCommand<Void>() {
                    @Override
                    public void onError(String errorMessage) {
                        showAlertDialog(R.string.genericErrorTitle, R.string.genericErrorMessage);
                    }

                    @Override
                    public void onError(HttpStatus httpStatusCode, String errorMessage) {
                        // HTTP 409 is shown as the username already existing. Any other status,
                        // including null, gets the generic error.
                        if (HttpStatus.CONFLICT.equals(httpStatusCode)) {
                            showAlertDialog(R.string.registrationErrorTitle, R.string.userNameExists);
                        } else {
                            showAlertDialog(R.string.genericErrorTitle, R.string.genericErrorMessage);
                        }
                        // When a status is present, the log line carries its code, reason phrase
                        // and message, for example "409, Conflict, " plus the message. Otherwise
                        // it carries only the message.
                        Bugfender.e("Login Error", "Error occurred when logging in " + (httpStatusCode != null ? httpStatusCode.value() + ", " + httpStatusCode.getReasonPhrase() + ", " + errorMessage : errorMessage));
                    }

                    @Override
                    public void executeAction(Void args) {
                        // Then we log in ...
                        new LoginTask(getActivity(), user.getEmail(), passwordValue,
                                new PostActionCommand<User>() {
                                    @Override
                                    public void onError(String errorMessage) {
                                        // Failures without an HTTP status show the task's own
                                        // message text directly.
                                        showAlertDialog(errorMessage);
                                    }

                                    @Override
                                    public void onError(HttpStatus httpStatusCode, String errorMessage) {
                                        showAlertDialog(R.string.loginErrorTitle, R.string.loginErrorMessage);
                                        Bugfender.e("Login Error", "Error occurred when logging in " + (httpStatusCode != null ? httpStatusCode.value() + ", " + httpStatusCode.getReasonPhrase() + ", " + errorMessage : errorMessage));
                                    }

                                    @Override
                                    public void executeAction(User loggedInUser) {
                                        // The logged-in user is stored before the launch activity
                                        // starts, so the next screen finds it on the application.
                                        DelphinusApplication.getInstance(getContext()).setUser(loggedInUser);
                                        AppPreferences appPreferences = AppPreferences.getInstance(getContext());
                                        // save the username and password
                                        appPreferences.put("DELPHINUS_USERNAME", user.getEmail()); // save the username
                                        // Stores the trimmed email and password that valid()
                                        // checked, under these AppPreferences keys.
                                        appPreferences.put(DelphinusConstants.PASSWORD, passwordValue); // save the password

                                        // launch() supplies the activity class to start. The extra
                                        // marks this start as coming straight after a new
                                        // registration.
                                        Intent intent = new Intent(getContext(), DelphinusApplication.getInstance(getContext()).launch());
                                        intent.putExtra("NEW_USER_REGISTRATION", true);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                }, getString(R.string.creatingUser)).execute();

                    }
                }, getString(R.string.creatingUser)).execute();
            }
        }
    }

    /**
     * Reads every input into its trimmed *Value field, then checks only some of them. Email and
     * password are checked in registration mode only; first name, last name and phone are checked
     * in both modes. Each failure sets an inline error on its field and adds one line to a single
     * dialog message. The result is true only when no check failed.
     */
    private boolean valid() {
        emailValue = email.getText().toString().trim();
        repeatEmailValue = repeatEmail.getText().toString().trim();
        passwordValue = password.getText().toString().trim();
        repeatPasswordValue = repeatPassword.getText().toString().trim();
        // When the spinner is hidden, prefixValue keeps its earlier value.
        if(prefixSpinner.getVisibility()==View.VISIBLE) {
            prefixValue = (String) prefixSpinner.getSelectedItem();
        }
        firstNameValue = firstName.getText().toString().trim();
        lastNameValue = lastName.getText().toString().trim();
        // Positions 3 and 2 are mapped explicitly, and 0 and 1 go through GenderEnum.byIndex. This
        // matches the order populateFieldsWithUserData uses.
        if (genderSpinner.getSelectedItemPosition() == 3) {
            genderValue = GenderEnum.DECLINE;
        } else if (genderSpinner.getSelectedItemPosition() == 2) {
            genderValue = GenderEnum.SELF_IDENTIFY;
        } else {
            genderValue = GenderEnum.byIndex(genderSpinner.getSelectedItemPosition());
        }
        phoneNumberValue = phoneNumber.getText().toString().trim();
        altPhoneNumberValue = altPhoneNumber.getText().toString().trim();
        extendedAddressValue = extendedAddress.getText().toString().trim();

        donatorNumberValue = donatorNumber.getText().toString().trim();
        vehicleRegistrationValue = vehicleRegistration.getText().toString().trim();
        vehicleTrailerRegistrationValue = vehicleTrailerRegistration.getText().toString().trim();
        vehicleMakeValue = vehicleMake.getText().toString().trim();
        vehicleModelValue = vehicleModel.getText().toString().trim();
        vehicleColourValue = vehicleColour.getText().toString().trim();
        houseNameValue = houseName.getText().toString().trim();
        streetNameValue = streetName.getText().toString().trim();
        streetNumberValue = streetNumber.getText().toString().trim();
        addressValue = address.getText().toString().trim();
        countryValue = country.getText().toString().trim();
        postCodeValue = postCode.getText().toString().trim();
        extendedAddressValue = extendedAddress.getText().toString().trim();

        // addError puts a newline before each message, and the trim below removes the leading one.
        // For example, two failures A and B give newline, A, newline, B, which is shown as A, then
        // B on the next line.
        StringBuffer errorMessages = new StringBuffer();

        String errorMessage;

        // The email and password inputs are hidden in edit mode, so they are checked only when
        // registering.
        if (!editMode) {
            validateEmail(errorMessages);
            validatePassword(errorMessages);
        }

        if (TextUtils.isEmpty(firstNameValue)) {
            errorMessage = requiredFieldErrorMessage(firstNameHint);
            firstName.setError(errorMessage);
            addError(errorMessages, errorMessage);
        }
        if (TextUtils.isEmpty(lastNameValue)) {
            errorMessage = requiredFieldErrorMessage(lastNameHint);
            lastName.setError(errorMessage);
            addError(errorMessages, errorMessage);
        }
        if (TextUtils.isEmpty(phoneNumberValue)) {
            errorMessage = requiredFieldErrorMessage(phoneNumberHint);
            phoneNumber.setError(errorMessage);
            addError(errorMessages, errorMessage);
        } else if (!Patterns.PHONE.matcher(phoneNumberValue).matches()) {
            errorMessage = getString(R.string.incorrectPhoneNumber);
            phoneNumber.setError(errorMessage);
            addError(errorMessages, errorMessage);
        }

        errorMessage = errorMessages.toString();
        // An empty buffer means no check added a message.
        if (TextUtils.isEmpty(errorMessage)) {
            return true;
        } else {
            errorMessage = errorMessage.trim();
            showAlertDialog(errorMessage);
            return false;
        }
    }

    /**
     * Checks run in order: empty, then format, then match with the repeat field. Only the first
     * failure is reported, and a mismatch is marked on both email fields.
     */
    private void validateEmail(StringBuffer errorMessages) {
        String errorMessage;
        if (TextUtils.isEmpty(emailValue)) {
            errorMessage = requiredFieldErrorMessage(emailHint);
            email.setError(errorMessage);
            errorMessages.append(errorMessage);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {
            errorMessage = getString(R.string.inncorrectEmail);
            addError(errorMessages, errorMessage);
            email.setError(errorMessage);
        } else if (!emailValue.equals(repeatEmailValue)) {
            errorMessage = getString(R.string.emailsDontMatch);
            addError(errorMessages, errorMessage);
            email.setError(errorMessage);
            repeatEmail.setError(errorMessage);
        }
    }

    /**
     * If either field is empty, the error goes on the password field. After that come the length
     * check and then the character rules. The match with the repeat field is checked only once the
     * rules pass, so at most one message comes from the password.
     */
    private void validatePassword(StringBuffer errorMessages) {
        String errorMessage;
        if (TextUtils.isEmpty(passwordValue) || TextUtils.isEmpty(repeatPasswordValue)) {
            errorMessage = requiredFieldErrorMessage(passwordHint);
            password.setError(errorMessage);
            addError(errorMessages, errorMessage);
        } else if (password.length() < 8) {
            errorMessage = getString(R.string.passwordInvalid);
            addError(errorMessages, errorMessage);
            password.setError(errorMessage);
        } else {
            boolean validPassword = true;
            // we've some additional password rules here
            String passwordPattern = "^(?=.*[0-9])(?=.*[A-Z])(?=.*[a-z])(?=.*[^\\s\\w])(?=\\S+$).{8,}$";
            Pattern pattern = Pattern.compile(passwordPattern);
            Matcher matcher = pattern.matcher(passwordValue);
            if (!matcher.matches()) {
                errorMessage = getString(R.string.passwordInvalid);
                addError(errorMessages, errorMessage);
                password.setError(errorMessage);
                validPassword = false;
            }

            if (validPassword && !TextUtils.equals(passwordValue, repeatPasswordValue)) {
                errorMessage = getString(R.string.passwordsDontMatch);
                addError(errorMessages, errorMessage);
                // The error is shown on both password fields.
                password.setError(errorMessage);
                repeatPassword.setError(errorMessage);
            }
        }
    }

    /**
     * Applies the same order and rules as validatePassword to the change-password overlay, reading
     * the values untrimmed. The old password field is not checked here; it is only sent to the
     * server.
     */
    private void validateChangePassword(StringBuffer errorMessages) {
        String errorMessage;
        String newPasswordValue = newPassword.getText().toString();
        if (TextUtils.isEmpty(newPasswordValue) || TextUtils.isEmpty(repeatNewPassword.getText().toString())) {
            errorMessage = requiredFieldErrorMessage(passwordHint);
            newPassword.setError(errorMessage);
            addError(errorMessages, errorMessage);
        } else if (newPasswordValue.length() < 8) {
            errorMessage = getString(R.string.passwordInvalid);
            addError(errorMessages, errorMessage);
            newPassword.setError(errorMessage);
        } else {
            boolean validPassword = true;
            // we've some additional password rules here
            String passwordPattern = "^(?=.*[0-9])(?=.*[A-Z])(?=.*[a-z])(?=.*[^\\s\\w])(?=\\S+$).{8,}$";
            Pattern pattern = Pattern.compile(passwordPattern);
            Matcher matcher = pattern.matcher(newPasswordValue);
            if (!matcher.matches()) {
                errorMessage = getString(R.string.passwordInvalid);
                addError(errorMessages, errorMessage);
                newPassword.setError(errorMessage);
                validPassword = false;
            }

            if (validPassword && !TextUtils.equals(newPasswordValue, repeatNewPassword.getText().toString())) {
                errorMessage = getString(R.string.passwordsDontMatch);
                addError(errorMessages, errorMessage);
                // The error is shown on both password fields.
                newPassword.setError(errorMessage);
                repeatNewPassword.setError(errorMessage);
            }
        }
    }

    /**
     * Checks the change-email overlay in order: empty, then format, then match with the
     * confirmation. Errors go only into the dialog text, not onto the fields. An empty new email
     * adds the email hint text itself as the message.
     */
    private void validateChangeEmail(StringBuffer errorMessages) {
        String errorMessage;
        String newEmailValue = newEmail.getText().toString();
        String confirmEmialValue = confirmNewEmail.getText().toString();

        if (TextUtils.isEmpty(newEmailValue)) {
            errorMessages.append(emailHint);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(newEmailValue).matches()) {
            errorMessage = getString(R.string.inncorrectEmail);
            addError(errorMessages, errorMessage);
        } else if (!newEmailValue.equals(confirmEmialValue)) {
            errorMessage = getString(R.string.noEmailMatch);
            addError(errorMessages, errorMessage);
        }
    }


    /**
     * Passes the field's hint string to the host activity, which produces the message text.
     */
    private String requiredFieldErrorMessage(String fieldName) {
        return getStandardActivityBehaviour().requiredFieldErrorMessage(fieldName);
    }

    /**
     * Every message, including the first, gets a newline in front; callers trim the result before
     * showing it.
     */
    private void addError(StringBuffer errorMessages, String errorMessage) {
        errorMessages.append("\n");
        errorMessages.append(errorMessage);
    }

    /**
     * Sends the user to the login screen through the host activity; the view argument is not read.
     */
    public void cancel(View view) {
        getStandardActivityBehaviour().goToLoginScreen();
    }

    /**
     * Closes the top-most layer first, checking in order: vehicle, change password, change email.
     * With none open, it goes to login while registering or finishes the activity while editing.
     * It always returns true, so the press counts as handled.
     */
    public boolean doOnBackPressed() {
        if (vehicleRegistrationLayout.getVisibility() == View.VISIBLE) {
            // Restores the snapshot taken in addVehicleDetails, so going back throws away vehicle
            // edits made since the overlay opened.
            vehicleRegistration.setText(vehicleRegistrationValue);
            vehicleTrailerRegistration.setText(vehicleTrailerRegistrationValue);
            vehicleMake.setText(vehicleMakeValue);
            vehicleModel.setText(vehicleModelValue);
            vehicleColour.setText(vehicleColourValue);
            hideVehicleLayout();
        } else if (changePasswordLayout.getVisibility() == View.VISIBLE) {
            changePasswordLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            if (currentMainViewFocus != null) {
                currentMainViewFocus.requestFocus();
            }
        } else if (changeEmailLayout.getVisibility() == View.VISIBLE) {
            changeEmailLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            if (currentMainViewFocus != null) {
                currentMainViewFocus.requestFocus();
            }
        } else if (!editMode) {
            getStandardActivityBehaviour().goToLoginScreen();
        } else {
            getActivity().finish();
        }
        return true;
    }

    /**
     * Shared by okVehicle and the back path. It does not touch the vehicle inputs, so OK keeps
     * whatever was typed.
     */
    private void hideVehicleLayout() {
        vehicleRegistrationLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        if (currentMainViewFocus != null) {
            currentMainViewFocus.requestFocus();
        }
    }

    /**
     * Logs an analytics event, then shows the email-usage text with the client acronym formatted
     * into the message.
     */
    public void howEmailUsed(View view) {
        FlurryAgentUtils.logEvent(getActivity(), "EmailUsageExplainationButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", "AccountDetailsScreen").build());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.howEmailUsed)
                .setMessage(String.format(howEmailUsedMessage, clientNameAcronym))
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Same dialog pattern as howEmailUsed, but no analytics event is logged.
     */
    public void howMobileUsed(View view) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.howMobileUsed)
                .setMessage(String.format(howMobileUsedMessage, clientNameAcronym))
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Takes the snapshot before showing the overlay, so doOnBackPressed can put these values back
     * if the user cancels.
     */
    public void addVehicleDetails(View view) {
        FlurryAgentUtils.logEvent(getActivity(), "VehicleDetailsScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").build());

        vehicleRegistrationValue = vehicleRegistration.getText().toString().trim();
        vehicleTrailerRegistrationValue = vehicleTrailerRegistration.getText().toString().trim();
        vehicleMakeValue = vehicleMake.getText().toString().trim();
        vehicleModelValue = vehicleModel.getText().toString().trim();
        vehicleColourValue = vehicleColour.getText().toString().trim();
        // getCurrentFocus can return null, which is why each closing path tests
        // currentMainViewFocus before requesting focus.
        currentMainViewFocus = getActivity().getWindow().getCurrentFocus();
        scrollView.setVisibility(View.GONE);
        vehicleRegistrationLayout.setVisibility(View.VISIBLE);
        // When no vehicle view has been remembered, focus starts on the registration field.
        if (currentVehicleViewFocus == null) {
            currentVehicleViewFocus = vehicleRegistration;
        }
        currentVehicleViewFocus.requestFocus();
    }

    /**
     * Reads editMode when the fragment is inflated from XML, before onActivityCreated needs it. A
     * fragment created in code never gets this call and stays in registration mode.
     */
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.ManageAccountFragment);
        // Index 0 is the first attribute of the ManageAccountFragment styleable, and a missing
        // attribute gives false. recycle must come after the read, because it hands the TypedArray
        // back for reuse.
        editMode = a.getBoolean(0, false);
        a.recycle();
    }

    /**
     * Remembers the focused view before hiding the form, so the success path or back can restore
     * it.
     */
    public void showChangeEmailView(View view) {
        currentMainViewFocus = getActivity().getWindow().getCurrentFocus();
        scrollView.setVisibility(View.GONE);
        changeEmailLayout.setVisibility(View.VISIBLE);

        // Logs two events: the screen being viewed and the button press that opened it.
        FlurryAgentUtils.logEvent(getActivity(), "ChangeEmailScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").build());
        FlurryAgentUtils.logEvent(getActivity(), "ChangeEmailButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", "AccountDetailsScreen").build());
    }

    public void saveChangeEmail(View view) {
        // Validate the email fields and then submit the data to the back end.
        StringBuffer errorMessages = new StringBuffer();
        validateChangeEmail(errorMessages);

        String errorMessage = errorMessages.toString();
        // The request is sent only when validation added nothing. The new email goes to the server
        // exactly as typed, untrimmed.
        if (TextUtils.isEmpty(errorMessage)) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.changingEmail));
            progressDialog.setCancelable(false);
            new ChangeEmailTask(getActivity(), new PostActionCommand<Void>() {
                @Override
                public void onError(String errorMessage) {
                    showGenericErrorMessage();
                }

                @Override
                public void onError(HttpStatus httpStatusCode, String errorMessage) {
                    showGenericErrorMessage();
                }

                @Override
                public void executeAction(Void args) {
                    AppPreferences appPreferences = AppPreferences.getInstance(getContext());
                    User user = DelphinusApplication.getInstance(getContext()).getUser();

                    // On success, the new address is written to the stored username, the in-memory
                    // User and the locked email field, so all three agree before the overlay
                    // closes.
                    appPreferences.setUsername(newEmail.getText().toString());
                    user.setEmail(newEmail.getText().toString());
                    email.setText(newEmail.getText().toString());
                    changeEmailLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    if (currentMainViewFocus != null) {
                        currentMainViewFocus.requestFocus();
                    }
                    // The inputs are cleared after their value has been used above, so the next
                    // opening starts blank.
                    newEmail.setText("");
                    confirmNewEmail.setText("");
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.emailUpdatedSuccess)
                            .setMessage(R.string.emailUpdatedSuccessMessage)
                            .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            }, progressDialog, newEmail.getText().toString()).execute();
        } else {
            errorMessage = errorMessage.trim();
            showAlertDialog(errorMessage);
        }
    }

    public void showChangePasswordView(View view) {
        currentMainViewFocus = getActivity().getWindow().getCurrentFocus();
        scrollView.setVisibility(View.GONE);
        changePasswordLayout.setVisibility(View.VISIBLE);
        // Focus moves to the old password field so typing starts there.
        oldPassword.requestFocus();

        FlurryAgentUtils.logEvent(getActivity(), "ChangePasswordScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").build());
        FlurryAgentUtils.logEvent(getActivity(), "ChangePasswordButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", "AccountDetailsScreen").build());
    }

    public void saveChangePassword(View view) {
        // Validate the passwords and submit to the back end.
        StringBuffer errorMessages = new StringBuffer();
        validateChangePassword(errorMessages);
        String errorMessage = errorMessages.toString();

        // The request carries the old and new passwords exactly as typed, untrimmed.
        if (TextUtils.isEmpty(errorMessage)) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.changingPassword));
            progressDialog.setCancelable(false);
            new ChangePasswordTask(getActivity(), new PostActionCommand<Void>() {
                @Override
                public void onError(String errorMessage) {
                    showGenericErrorMessage();
                }

                @Override
                public void onError(HttpStatus httpStatusCode, String errorMessage) {
                    // HTTP 401 is shown as an incorrect password. Other statuses, including null,
                    // get the generic error.
                    if (HttpStatus.UNAUTHORIZED.equals(httpStatusCode)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.changePasswordError)
                                .setMessage(R.string.incorrectPassword)
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        showGenericErrorMessage();
                    }
                }

                @Override
                public void executeAction(Void args) {
                    AppPreferences appPreferences = AppPreferences.getInstance(getContext());

                    // The new password is stored before the fields are cleared below. Clearing
                    // first would store an empty string.
                    appPreferences.setPassword(newPassword.getText().toString());
                    changePasswordLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    if (currentMainViewFocus != null) {
                        currentMainViewFocus.requestFocus();
                    }
                    newPassword.setText("");
                    repeatNewPassword.setText("");
                    oldPassword.setText("");
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.passwordUpdatedSuccess)
                            .setMessage(R.string.passwordUpdatedSuccessMessage)
                            .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            }, progressDialog, oldPassword.getText().toString(), newPassword.getText().toString()).execute();
        } else {
            errorMessage = errorMessage.trim();
            showAlertDialog(errorMessage);
        }
    }

    /**
     * Makes the Yes and No pair act like radio buttons. The other toggle is unchecked and made
     * clickable again, and this one stops being clickable so a second tap cannot uncheck it.
     */
    public void callPermissionYes(View view) {
        callPermissionNo.setChecked(false);
        callPermissionNo.setClickable(true);
        callPermissionYes.setClickable(false);
    }

    /**
     * Mirror of callPermissionYes with the roles swapped.
     */
    public void callPermissionNo(View view) {
        callPermissionYes.setChecked(false);
        callPermissionYes.setClickable(true);
        callPermissionNo.setClickable(false);
    }

    /**
     * Closes the vehicle overlay and keeps the entered values. They reach the server only through
     * a later saveAccount.
     */
    public void okVehicle() {
        hideVehicleLayout();
    }

    /**
     * Goes through doOnBackPressed, which restores the vehicle snapshot while the overlay is
     * visible. Called with no overlay open, it would leave the screen instead.
     */
    public void cancelVehicle() {
        doOnBackPressed();
    }

    /**
     * Casts on every call. After the fragment is detached, getActivity returns null, so callers
     * must run only while attached.
     */
    private StandardActivityBehaviour getStandardActivityBehaviour() {
        return ((StandardActivityBehaviour) getActivity());
    }

    /**
     * These thin wrappers let the task callbacks above report errors through the host activity's
     * dialogs.
     */
    private void showAlertDialog(int titleResourceId, int messageResourceId) {
        getStandardActivityBehaviour().showAlertDialog(titleResourceId, messageResourceId);
    }

    private void showAlertDialog(String errorMessage) {
        getStandardActivityBehaviour().showAlertDialog(errorMessage);
    }

    private void showGenericErrorMessage() {
        getStandardActivityBehaviour().showGenericErrorMessage();
    }
}
