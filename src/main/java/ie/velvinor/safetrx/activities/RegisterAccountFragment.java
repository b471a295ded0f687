/*
 * Runs a three-step account registration form inside one fragment, switching between three
 * ScrollViews so that only one step shows at a time. Each stepNComplete handler first calls the
 * matching stepNValid check. That check copies the trimmed field text into the *Value fields,
 * marks bad fields with setError and shows the joined error text in one alert. When it passes, the
 * handler hides the current step and shows the next. The last step (or addLater) calls
 * saveAccount, which builds a User from the stored values and runs CreateUserTask, then LoginTask,
 * and on success stores the credentials and launches the app's start activity. doOnBackPressed
 * walks the steps backward.
 */
package ie.velvinor.safetrx.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.DelphinusConstants;
import ie.velvinor.delphinus.activity.StandardActivityBehaviour;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.RegisterUserRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.CreateUserTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.GenderEnum;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * The host activity must implement StandardActivityBehaviour, because dialogs, login navigation
 * and required-field messages are all reached through that cast.
 */
public class RegisterAccountFragment extends Fragment {
	/**
	 * Input widgets, bound in initializeView. Their trimmed text is copied into the matching
	 * *Value fields by the screen checks and completion handlers.
	 */
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText repeatEmail;
	private EditText phoneNumber;
	private EditText streetName;
	private EditText houseNumber;
	private EditText houseName;
	private EditText extendedHouseNumber;
	private EditText postCode;
	private EditText city;
	private EditText country;
	private EditText password;
	private EditText repeatPassword;

	private Spinner prefixSpinner;
	private Spinner genderSpinner;

	private CheckBox assistCheckbox;
	private CheckBox marketingCheckbox;
	private CheckBox callPermissionCheckbox;
	private CheckBox privacyPolicyCheckbox;
	private TextView privacyPolicyCheckboxInfo;

	private LinearLayout namePrefixContainer;
	private LinearLayout privacyPolicyContainer;
	private LinearLayout callPermissionContainer;
	private TextView callPermissionLabel;

	private Button regScreen1BackBtn;
	private Button regScreen1ContinueBtn;
	private Button regScreen2BackBtn;
	private Button regScreen2ContinueBtn;
	private Button regScreen3BackBtn;
	private Button regScreen3UpdateBtn;

	private ScrollView registrationScreen1;
	private ScrollView registrationScreen2;
	private ScrollView registrationScreen3;

	private boolean editMode;

	/**
	 * Loaded from the same array resource that backs the prefix spinner's adapter.
	 */
	private String[] prefices;

	private String firstNameHint;
	private String lastNameHint;
	private String emailHint;
	private String repeatEmailHint;
	private String phoneNumberHint;
	private String streetNameHint;
	private String houseNumberHint;
	private String extendedAddressHint;
	private String postCodeHint;
	private String cityHint;
	private String countryHint;
	private String passwordHint;
	private String privacyPolicyOptIn;
	/**
	 * Together with privacyPolicyOptInLinkLength, this marks the character range of the checkbox
	 * info text that becomes the tappable privacy link. For example, position 10 and length 14
	 * cover characters 10 to 23.
	 */
	private int privacyPolicyOptInLinkPosition;
	private int privacyPolicyOptInLinkLength;
	/**
	 * Set to true only when the opt-in string resource is non-empty. When true, step 2 cannot pass
	 * unless the privacy checkbox is ticked, and saveAccount marks the policy as accepted.
	 */
	private boolean privacyPolicyAcceptanceRequired;

	/**
	 * Snapshots of the form, refreshed by each step's check. saveAccount reads only these and
	 * never the EditTexts, so a step that was never validated leaves its values null.
	 */
	private String prefixValue;
	private String firstNameValue;
	private String lastNameValue;
	private String emailValue;
	private String repeatEmailValue;
	private String passwordValue;
	private String repeatPasswordValue;
	private String phoneNumberValue;
	private String houseNumberValue;
	private String streetNameValue;
	private String extendedAddressValue;
	private String postCodeValue;
	private String cityValue;
	private String counryValue;
	private String houseNameValue;
	private GenderEnum genderValue;

	/**
	 * These only ever go from false to true in screen2Complete. saveAccount reads the checkboxes
	 * themselves instead.
	 */
	private Boolean assistValue = false;
	private Boolean marketingValue = false;
	private Boolean callPermissionValue = false;
	private Boolean privacyPolicyValue = false;

	private View currentMainViewFocus;

	private String appName;
	private String howEmailUsedMessage;
	private String howMobileUsedMessage;
	private String clientNameAcronym;
	private String privacyCharterLink;
	private String callPermissionTemplate;
	private String eulaExplanationTemplate;

	/**
	 * Looks views up through the activity rather than the fragment's root. This works because
	 * onActivityCreated runs after onCreateView has attached the inflated layout, so the ids must
	 * be unique across the whole activity.
	 */
	private void initializeView(Activity activity) {
		prefixSpinner = (Spinner) activity.findViewById(R.id.prefixSP);
		genderSpinner = (Spinner) activity.findViewById(R.id.genderSP);
		firstName = activity.findViewById(R.id.firstNameEditText);
		lastName = activity.findViewById(R.id.lastNameEditText);
		email = activity.findViewById(R.id.emailEditText);
		repeatEmail = activity.findViewById(R.id.repeatEmailEditText);
		phoneNumber = activity.findViewById(R.id.phoneEditText);
		password = activity.findViewById(R.id.createPasswordEditText);
		repeatPassword = activity.findViewById(R.id.reEnterCreatePasswordEditText);
		streetName = activity.findViewById(R.id.streetEditText);
		houseNumber = activity.findViewById(R.id.houseNumberEditText);
		houseName = activity.findViewById(R.id.houseNameEditText);
		extendedHouseNumber = activity.findViewById(R.id.extendedHouseNumberEditText);
		postCode = activity.findViewById(R.id.postCodeEditText);
		city = activity.findViewById(R.id.cityEditText);
		country = activity.findViewById(R.id.countryEditText);

		registrationScreen1 = activity.findViewById(R.id.registrationScreen1);
		registrationScreen2 = activity.findViewById(R.id.registrationScreen2);
		registrationScreen3 = activity.findViewById(R.id.registrationScreen3);

		regScreen1ContinueBtn = (Button) activity.findViewById(R.id.continueBtn);
		regScreen2ContinueBtn = (Button) activity.findViewById(R.id.createAccountBtn);
		regScreen3UpdateBtn = (Button) activity.findViewById(R.id.saveBtn);

		assistCheckbox = activity.findViewById(R.id.assistCheckbox);
		marketingCheckbox = activity.findViewById(R.id.marketingCheckbox);
		callPermissionCheckbox = activity.findViewById(R.id.callPermissionCheckbox);
		privacyPolicyCheckbox = activity.findViewById(R.id.privacyPolicyCheckbox);
		privacyPolicyCheckboxInfo = activity.findViewById(R.id.privacyPolicyCheckboxInfo);
		privacyPolicyContainer = activity.findViewById(R.id.privacyPolicyContainer);

		callPermissionContainer = activity.findViewById(R.id.callPermissionContainer);
		callPermissionLabel = activity.findViewById(R.id.callPermissionLabel);
		namePrefixContainer = activity.findViewById(R.id.namePrefixContainer);
	}

	/**
	 * Reads every label and template once. The *Hint strings double as field names in the
	 * required-field error messages.
	 */
	private void initializeResources() {
		privacyPolicyOptIn = getResources().getString(R.string.privacyPolicyOptIn);
		passwordHint = getResources().getString(R.string.password);
		emailHint = getResources().getString(R.string.emailHint);
		repeatEmailHint = getResources().getString(R.string.reEnterEmail);
		appName = getResources().getString(R.string.app_name);
		firstNameHint = getResources().getString(R.string.registrationFirstName);
		lastNameHint = getResources().getString(R.string.registrationLastName);
		phoneNumberHint = getResources().getString(R.string.registrationPhoneNumber);
		streetNameHint = getResources().getString(R.string.registrationStreetName);
		houseNumberHint = getResources().getString(R.string.registrationStreetNumber);
		cityHint = getResources().getString(R.string.registrationAddress);
		extendedAddressHint = getResources().getString(R.string.registrationExtendedAddress);
		postCodeHint = getResources().getString(R.string.registrationPostCode);
		countryHint = getResources().getString(R.string.registrationCountry);
		howEmailUsedMessage = getResources().getString(R.string.howEmailUsedMessage);
		howMobileUsedMessage = getResources().getString(R.string.howMobileUsedMessage);
		clientNameAcronym = getResources().getString(R.string.clientNameAcronym);
		privacyCharterLink = getResources().getString(R.string.privacyCharterLink);
		prefices = getResources().getStringArray(R.array.prefices);
		callPermissionTemplate = getResources().getString(R.string.callPermission);
		eulaExplanationTemplate = getResources().getString(R.string.eulaExplanationMessage);
		privacyPolicyOptInLinkPosition = getResources().getInteger(R.integer.privacyPolicyOptInLinkPosition);
		privacyPolicyOptInLinkLength = getResources().getInteger(R.integer.privacyPolicyOptInLinkLength);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The layout holds all three registration steps. onActivityCreated decides which one is
		// visible.
		return inflater.inflate(R.layout.account_registration_fragment_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The views must be bound before anything below touches them, and the resources must be
		// loaded before the privacy and call-permission text is built.
		super.onActivityCreated(savedInstanceState);
		initializeView(getActivity());
		initializeResources();

		// Always starts on the first step, whatever state the layout was inflated in.
		registrationScreen1.setVisibility(View.VISIBLE);
		registrationScreen2.setVisibility(View.GONE);
		registrationScreen3.setVisibility(View.GONE);

		((StandardActivityBehaviour) getActivity()).setFlurryEvent("RegisterationScreen");
		((StandardActivityBehaviour) getActivity()).setFlurryParameters(ImmutableMap.<String, String>builder()
				.put("Action", "Viewed")
				.put("Depth", "0")
				.build());

		// An empty opt-in string hides the whole privacy block and leaves
		// privacyPolicyAcceptanceRequired false, so the checkbox is never enforced.
		if (TextUtils.isEmpty(privacyPolicyOptIn)) {
			privacyPolicyContainer.setVisibility(View.GONE);
		} else {
			// The spans are applied to the text already in the layout's info view, not to the
			// opt-in string. The opt-in string only decides whether the block is shown at all.
			SpannableString privacyPolicySS = new SpannableString(privacyPolicyCheckboxInfo.getText());
			ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(privacyCharterLink));
					startActivity(browserIntent);
				}
			};
			// SpannableString.setSpan throws IndexOutOfBoundsException if position plus length
			// runs past the end of the info text, so the two integer resources must fit that text.
			privacyPolicySS.setSpan(privacyPolicyClickableSpan, privacyPolicyOptInLinkPosition, (privacyPolicyOptInLinkPosition + privacyPolicyOptInLinkLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			privacyPolicySS.setSpan(new UnderlineSpan(), privacyPolicyOptInLinkPosition, (privacyPolicyOptInLinkPosition + privacyPolicyOptInLinkLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			privacyPolicySS.setSpan(new ForegroundColorSpan(Color.rgb(255, 121, 0)), privacyPolicyOptInLinkPosition, (privacyPolicyOptInLinkPosition + privacyPolicyOptInLinkLength), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Without LinkMovementMethod the ClickableSpan would draw but would not receive taps.
			privacyPolicyCheckboxInfo.setMovementMethod(LinkMovementMethod.getInstance());
			privacyPolicyCheckboxInfo.setText(privacyPolicySS);
			privacyPolicyAcceptanceRequired = true;
		}

		// The call-permission template is expected to take the app name as its one format
		// argument.
		callPermissionLabel.setText(String.format(callPermissionTemplate, appName));
		callPermissionContainer.setVisibility(View.GONE);

		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this.getContext(), R.array.genders, R.layout.spinner_item);
		genderSpinner.setAdapter(genderAdapter);

		// The prefix spinner gets an adapter only when the layout shows it. When it is hidden,
		// getSelectedItem gives null and saveAccount sends an empty prefix.
		if (prefixSpinner.getVisibility() == View.VISIBLE) {
			ArrayAdapter<CharSequence> prefixAdapter = ArrayAdapter.createFromResource(this.getContext(), R.array.prefices, R.layout.spinner_item);
			prefixSpinner.setAdapter(prefixAdapter);
		}

		callPermissionContainer.setVisibility(View.GONE);
	}

	/**
	 * The visibility test keeps a stray tap from acting when step 1 is not on screen. The clicked
	 * view also supplies the window token used to hide the keyboard.
	 */
	public void screen1Complete(View v) {
		if (registrationScreen1.getVisibility() == View.VISIBLE && screen1Valid()) {
			prefixValue = (String) prefixSpinner.getSelectedItem();
			// Spinner positions map to genders here, overriding the GenderEnum.byIndex value set
			// in screen1Valid. For example, position 2 gives FEMALE, while position 0 or anything
			// past 3 gives DECLINE.
			switch (genderSpinner.getSelectedItemPosition()) {
				case 1:
					genderValue = GenderEnum.MALE;
					break;
				case 2:
					genderValue = GenderEnum.FEMALE;
					break;
				case 3:
					genderValue = GenderEnum.SELF_IDENTIFY;
					break;
				default:
					genderValue = GenderEnum.DECLINE;
			}
			firstNameValue = firstName.getText().toString().trim();
			lastNameValue = lastName.getText().toString().trim();
			emailValue = email.getText().toString().trim();
			phoneNumberValue = phoneNumber.getText().toString().trim();

			// Moving forward is done purely by swapping visibility. doOnBackPressed reverses it
			// the same way.
			registrationScreen1.setVisibility(View.GONE);
			registrationScreen2.setVisibility(View.VISIBLE);
			hideKeyboard(getActivity(), v);

			FlurryAgentUtils.logEvent(getActivity(), "RegistrationScreen1ContinueButton", ImmutableMap.<String, String>builder()
					.put("Action", "Pressed")
					.put("CurrentScreen", "RegistrationScreen")
					.build());
		}
	}

	public void screen2Complete(View v) {
		// The second check reads the password fields. When it fails it has already shown the error
		// dialog, so nothing changes here.
		if (registrationScreen2.getVisibility() == View.VISIBLE && screen2Valid()) {
			passwordValue = password.getText().toString().trim();
			repeatPasswordValue = repeatPassword.getText().toString();
			// A checkbox that is unchecked later does not reset these flags, because they are only
			// ever set to true.
			if (assistCheckbox.isChecked()) {
				assistValue = true;
			}

			if (marketingCheckbox.isChecked()) {
				marketingValue = true;
			}

			if (callPermissionCheckbox.isChecked()) {
				callPermissionValue = true;
			}

			if (privacyPolicyCheckbox.isChecked()) {
				privacyPolicyValue = true;
			}

			registrationScreen2.setVisibility(View.GONE);
			registrationScreen3.setVisibility(View.VISIBLE);
			hideKeyboard(getActivity(), v);

			FlurryAgentUtils.logEvent(getActivity(), "RegistrationScreen2ContinueButton", ImmutableMap.<String, String>builder()
					.put("Action", "Pressed")
					.put("CurrentScreen", "RegistrationScreen")
					.build());
		}
	}

	public void screen3Complete(View v) {
		// Step 3 is the address. Once it passes, the account is saved straight away.
		if (registrationScreen3.getVisibility() == View.VISIBLE && screen3Valid()) {
			streetNameValue = streetName.getText().toString().trim();
			houseNumberValue = houseNumber.getText().toString().trim();

			// The house name is captured only when its field is shown. Otherwise houseNameValue
			// keeps its earlier value, which saveAccount likewise ignores.
			if(houseName.getVisibility() == View.VISIBLE) {
				houseNameValue = houseName.getText().toString().trim();
			}

			extendedAddressValue = extendedHouseNumber.getText().toString().trim();
			cityValue = city.getText().toString().trim();
			counryValue = country.getText().toString().trim();
			postCodeValue = postCode.getText().toString().trim();
			hideKeyboard(getActivity(), v);
			// saveAccount starts asynchronous tasks. The analytics event below is logged right
			// after they start, not after they finish.
			saveAccount(v);

			FlurryAgentUtils.logEvent(getActivity(), "RegistrationScreen3SaveButton", ImmutableMap.<String, String>builder()
					.put("Action", "Pressed")
					.put("CurrentScreen", "RegistrationScreen")
					.build());
		}
	}

	/**
	 * Saves the account without running screen3Valid, so the address values are whatever an
	 * earlier step-3 check read, or null if none ran.
	 */
	public void addLater(View v) {
		FlurryAgentUtils.logEvent(getActivity(), "RegistrationScreen3AddLaterButton", ImmutableMap.<String, String>builder()
				.put("Action", "Pressed")
				.put("CurrentScreen", "RegistrationScreen")
				.build());
		saveAccount(v);
	}

	/**
	 * Chains two tasks: CreateUserTask registers the account, and only its success callback starts
	 * LoginTask with the same email and password. Each failure path shows a dialog and stops the
	 * chain.
	 */
	public void saveAccount(final View view) {
		final User user = new User();

		// The policy is recorded as required and accepted only when both the resource enabled it
		// and the box is ticked. Otherwise the User's policy fields are left unset.
		if (privacyPolicyAcceptanceRequired && privacyPolicyCheckbox.isChecked()) {
			user.setPrivacyPolicyAcceptanceRequired(Boolean.TRUE);
			user.setPrivacyPolicyAccepted(Boolean.TRUE);
		}

		user.setEmail(emailValue);

		// The prefix is sent only when its container is visible. Otherwise it is an empty string,
		// so a hidden spinner's null selection is never sent.
		if (namePrefixContainer.getVisibility() == View.VISIBLE) {
			user.setPrefix(prefixValue);
		} else {
			user.setPrefix("");
		}

		// The full name joins the two trimmed names with one space. For example, "Ann" and "Lee"
		// give "Ann Lee".
		user.setName(firstNameValue + " " + lastNameValue);

		user.setFirstName(firstNameValue);
		user.setLastName(lastNameValue);

		// The email serves as the username, which is why LoginTask and the saved preferences use
		// user.getEmail().
		user.setUsername(emailValue);
		user.setPassword(passwordValue);
		user.setHouseNumber(houseNumberValue);
		user.setHouseNumberSuffix(streetNameValue);
		user.setAddress(cityValue);
		user.setPostalCode(postCodeValue);
		user.setCountry(counryValue);
		user.setExtendedAddress(extendedAddressValue);

		if (houseName.getVisibility() == View.VISIBLE) {
			user.setHouseName(houseNameValue);
		}

		user.setPhone(phoneNumberValue);
		// These consents are read from the checkboxes at save time, not from the step-2 flags.
		user.setNewsletter(marketingCheckbox.isChecked());
		user.setHelpEachOther(assistCheckbox.isChecked());
		user.setGender(genderValue);
		user.setCallPermOptIn(null);

		// Both tasks are given the same progress text resource.
		new CreateUserTask(getActivity(), RegisterUserRequest.from(user), new PostActionCommand<Void>() {

			@Override
			public void onError(final String errMessage) {
				showAlertDialog(R.string.genericErrorTitle, R.string.genericErrorMessage);
			}

			@Override
			public void onError(final HttpStatus statusCode, final String errMessage) {
				// A 409 CONFLICT response means the username (the email) is already registered,
				// which gets its own dialog. Any other status gets the generic error.
				if (HttpStatus.CONFLICT.equals(statusCode)) {
					showUserExistsDialog(R.string.registrationErrorTitle, R.string.userNameExists);
				} else {
					showAlertDialog(R.string.genericErrorTitle, R.string.genericErrorMessage);
				}

				// The log line includes the status code and reason phrase only when a status is
				// present. For example, a 409 with message "m" logs "409, Conflict, m", and a null
				// status logs just the message.
				Bugfender.e("Login Error", "Error occurred when logging in " + (statusCode != null ? statusCode.value() + ", " + statusCode.getReasonPhrase() + ", " + errMessage : errMessage));
			}

			@Override
			public void executeAction(final Void event) {
				// The login reuses passwordValue from the fragment field, not from the User
				// object, so it sends the same trimmed password that was registered.
				new LoginTask(getActivity(), user.getEmail(), passwordValue, new PostActionCommand<User>() {
					@Override
					public void onError(final String errMessage) {
						showAlertDialog(errMessage);
					}

					@Override
					public void onError(final HttpStatus statusCode, final String errMessage) {
						showAlertDialog(R.string.loginErrorTitle, R.string.loginErrorMessage);
						Bugfender.e("Login Error", "Error occurred when logging in " + (statusCode != null ? statusCode.value() + ", " + statusCode.getReasonPhrase() + ", " + errMessage : errMessage));
					}

					@Override
					public void executeAction(final User loginUser) {
						// The logged-in user is set on the application before the next activity
						// starts, so that activity can read it.
						DelphinusApplication.getInstance(getContext()).setUser(loginUser);

						AppPreferences appPreferences = AppPreferences.getInstance(getContext());
						// The username and password are stored so later starts can sign in again.
						appPreferences.put("DELPHINUS_USERNAME", user.getEmail());
						appPreferences.put(DelphinusConstants.PASSWORD, passwordValue);

						Intent intent = new Intent(getContext(), DelphinusApplication.getInstance(getContext()).launch());
						intent.putExtra("NEW_USER_REGISTRATION", true);
						startActivity(intent);
						// Finishing the host activity means Back from the launched screen cannot
						// return to the registration form.
						getActivity().finish();
					}
				}, getString(R.string.creatingUser)).execute();
			}
		}, getString(R.string.creatingUser)).execute();
	}

	/**
	 * @return true if all email addresses, names, phone numbers etc are valid, otherwise false
	 */
	private Boolean screen1Valid() {
		// Refreshes every step-1 snapshot before checking, so the completion handler and
		// saveAccount see what was just validated.
		prefixValue = (String) prefixSpinner.getSelectedItem();
		firstNameValue = firstName.getText().toString().trim();
		lastNameValue = lastName.getText().toString().trim();
		emailValue = email.getText().toString().trim();
		repeatEmailValue = repeatEmail.getText().toString().trim();
		phoneNumberValue = phoneNumber.getText().toString().trim();
		genderValue = GenderEnum.byIndex(genderSpinner.getSelectedItemPosition());

		// Every failed check appends one newline-prefixed message, so all step-1 problems appear
		// together in one dialog rather than one at a time.
		StringBuffer errorBuffer = new StringBuffer();
		validateEmail(errorBuffer);

		if (TextUtils.isEmpty(repeatEmailValue)) {
			String errorMsg = requiredFieldErrorMessage(repeatEmailHint);
			repeatEmail.setError(errorMsg);
			addError(errorBuffer, errorMsg);
		}

		if (TextUtils.isEmpty(firstNameValue)) {
			String errorMsg = requiredFieldErrorMessage(firstNameHint);
			firstName.setError(errorMsg);
			addError(errorBuffer, errorMsg);
		}

		if (TextUtils.isEmpty(lastNameValue)) {
			String errorMsg = requiredFieldErrorMessage(lastNameHint);
			lastName.setError(errorMsg);
			addError(errorBuffer, errorMsg);
		}


		if (TextUtils.isEmpty(phoneNumberValue)) {
			String errorMsg = requiredFieldErrorMessage(phoneNumberHint);
			phoneNumber.setError(errorMsg);
			addError(errorBuffer, errorMsg);
		} else if (!Patterns.PHONE.matcher(phoneNumberValue).matches()) {
			String errorMsg = getString(R.string.incorrectPhoneNumber);
			phoneNumber.setError(errorMsg);
			addError(errorBuffer, errorMsg);
		}

		// Trimming drops the leading newline that addError adds. For example, "\nA\nB" is shown as
		// "A\nB".
		String errorMsg = errorBuffer.toString();
		if (TextUtils.isEmpty(errorMsg)) {
			return true;
		} else {
			showAlertDialog(errorMsg.trim());
			return false;
		}
	}

	private boolean screen2Valid() {
		// The repeat password is trimmed here, but screen2Complete later stores it untrimmed. Only
		// this trimmed copy is compared in validatePassword.
		passwordValue = password.getText().toString().trim();
		repeatPasswordValue = repeatPassword.getText().toString().trim();

		// A missing privacy acceptance returns before the password checks run, so the user sees
		// only this dialog until the box is ticked.
		if (privacyPolicyAcceptanceRequired && !privacyPolicyCheckbox.isChecked()) {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.privacyPolicyTitle)
				.setMessage(R.string.privacyPolicyAcceptanceRequiredMessage)
				.setNeutralButton(R.string.okBtnLabel, null)
				.create();
			alertDialog.show();
			return false;
		}

		StringBuffer errorBuffer = new StringBuffer();
		validatePassword(errorBuffer);

		String errorMsg = errorBuffer.toString();
		if (TextUtils.isEmpty(errorMsg)) {
			return true;
		} else {
			showAlertDialog(errorMsg.trim());
			return false;
		}
	}

	private boolean screen3Valid() {
		StringBuffer errorBuffer = new StringBuffer();
		// The snapshots are refreshed first so both the checks and screen3Complete use the same
		// trimmed text. The house name and extended address are read but never required.
		streetNameValue = streetName.getText().toString().trim();
		houseNumberValue = houseNumber.getText().toString().trim();
		extendedAddressValue = extendedHouseNumber.getText().toString().trim();
		postCodeValue = postCode.getText().toString().trim();
		cityValue = city.getText().toString().trim();
		counryValue = country.getText().toString().trim();

		// check compulsory fields have been completed
		if (TextUtils.isEmpty(streetNameValue)) {
			String errorMsg = requiredFieldErrorMessage(streetNameHint);
			streetName.setError(errorMsg);
			addError(errorBuffer, errorMsg);
		}

		// the house number is required when its hint is marked with "*"
		if (houseNumberHint.contains("*")) {
			if (TextUtils.isEmpty(houseNumberValue)) {
				String errorMsg = requiredFieldErrorMessage(houseNumberHint);
				houseNumber.setError(errorMsg);
				addError(errorBuffer, errorMsg);
			}
		}

		// check postalcode filled out
		if (TextUtils.isEmpty(postCodeValue)) {
			String errorMsg = requiredFieldErrorMessage(postCodeHint);
			postCode.setError(errorMsg);
			addError(errorBuffer, errorMsg);
		}

		// check city
		if (TextUtils.isEmpty(cityValue)) {
			String errorMsg = requiredFieldErrorMessage(cityHint);
			city.setError(errorMsg);
			addError(errorBuffer, errorMsg);
		}

		// check country
		if (TextUtils.isEmpty(counryValue)) {
			String errorMsg = requiredFieldErrorMessage(countryHint);
			country.setError(errorMsg);
			addError(errorBuffer, errorMsg);
		}

		// The same join-and-trim reporting as the other steps. A false return leaves step 3 on
		// screen.
		String errorMsg = errorBuffer.toString();
		if (TextUtils.isEmpty(errorMsg)) {
			return true;
		} else {
			showAlertDialog(errorMsg.trim());
			return false;
		}
	}

	/**
	 * Only the first failing rule is reported, in this order: empty, bad format, then mismatch
	 * with the repeat field. The repeat field's own emptiness is checked separately in
	 * screen1Valid.
	 */
	private void validateEmail(StringBuffer errorBuffer) {
		if (TextUtils.isEmpty(emailValue)) {
			String errorMsg = requiredFieldErrorMessage(emailHint);
			email.setError(errorMsg);
			errorBuffer.append(errorMsg);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {
			String errorMsg = getString(R.string.inncorrectEmail);
			addError(errorBuffer, errorMsg);
			email.setError(errorMsg);
		} else if (!emailValue.equalsIgnoreCase(repeatEmailValue)) {
			String errorMsg = getString(R.string.emailsDontMatch);
			addError(errorBuffer, errorMsg);
			email.setError(errorMsg);
			repeatEmail.setError(errorMsg);
		}
	}

	/**
	 * Checks, in order: empty, then the length of the raw field text, then the strength pattern on
	 * the trimmed value. A mismatch is reported only after the pattern passes.
	 */
	private void validatePassword(StringBuffer errorBuffer) {
		if (TextUtils.isEmpty(passwordValue)) {
			String errorMsg = requiredFieldErrorMessage(passwordHint);
			password.setError(errorMsg);
			addError(errorBuffer, errorMsg);
		} else if (password.length() < 8) {
			String errorMsg = getString(R.string.passwordInvalid);
			addError(errorBuffer, errorMsg);
			password.setError(errorMsg);
		} else {
			boolean containsSpecialChar = true;
			// The pattern requires a digit, an uppercase and a lowercase letter, a character that
			// is neither a word character nor whitespace, no whitespace at all, and at least 8
			// characters. For example, "Passw0rd!" matches and "Password1" does not.
			final Pattern specialCharPattern = Pattern.compile("^(?=.*[0-9])(?=.*[A-Z])(?=.*[a-z])(?=.*[^\\s\\w])(?=\\S+$).{8,}$");
			Matcher specialCharMatcher = specialCharPattern.matcher(passwordValue);
			if (!specialCharMatcher.matches()) {
				String errorMsg = getString(R.string.passwordInvalid);
				addError(errorBuffer, errorMsg);
				password.setError(errorMsg);
				containsSpecialChar = false;
			}
			// The mismatch error is added only when the pattern passed, so a weak password is
			// never reported twice.
			if (containsSpecialChar && !TextUtils.equals(passwordValue, repeatPasswordValue)) {
				// passwords don't match
				String errorMsg = getString(R.string.passwordsDontMatch);
				addError(errorBuffer, errorMsg);
				password.setError(errorMsg);
				repeatPassword.setError(errorMsg);
			}
		}
	}

	/**
	 * The newline goes before each message. The caller's trim removes the first one.
	 */
	private void addError(StringBuffer errorBuffer, String errorMsg) {
		errorBuffer.append("\n");
		errorBuffer.append(errorMsg);
	}

	/**
	 * The wording of required-field messages comes from the host activity and is given the field's
	 * label.
	 */
	private String requiredFieldErrorMessage(String fieldLabel) {
		return getStandardActivityBehaviour().requiredFieldErrorMessage(fieldLabel);
	}

	public void cancel(View view) {
		getStandardActivityBehaviour().goToLoginScreen();
	}

	/**
	 * Back always goes one step toward the start. From step 1, or when no step is visible, it
	 * leaves for the login screen. The form's entered text is kept because the views are only
	 * hidden.
	 */
	public boolean doOnBackPressed() {
		if (registrationScreen1.getVisibility() == View.VISIBLE) {
			getStandardActivityBehaviour().goToLoginScreen();
		} else if (registrationScreen2.getVisibility() == View.VISIBLE) {
			registrationScreen2.setVisibility(View.GONE);
			registrationScreen1.setVisibility(View.VISIBLE);
		} else if (registrationScreen3.getVisibility() == View.VISIBLE) {
			registrationScreen3.setVisibility(View.GONE);
			registrationScreen2.setVisibility(View.VISIBLE);
		} else {
			getStandardActivityBehaviour().goToLoginScreen();
		}
		// Always returns true, telling the caller the back press was handled here.
		return true;
	}

	public void howEmailUsed(View view) {
		FlurryAgentUtils.logEvent(getActivity(), "EmailUsageExplainationButton", ImmutableMap.<String, String>builder()
				.put("Action", "Pressed")
				.put("CurrentScreen", "AccountDetailsScreen")
				.build());

		// The message template is expected to take the client acronym as its one format argument.
		// The same holds for howMobileUsed below.
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.howEmailUsed)
			.setMessage(String.format(howEmailUsedMessage, clientNameAcronym))
			.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
		alertDialog.show();
	}

	public void howMobileUsed(View view) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.howMobileUsed)
			.setMessage(String.format(howMobileUsedMessage, clientNameAcronym))
			.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
		alertDialog.show();
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}

	/**
	 * The cast fails with ClassCastException if the host activity does not implement
	 * StandardActivityBehaviour.
	 */
	private StandardActivityBehaviour getStandardActivityBehaviour() {
		return (StandardActivityBehaviour) getActivity();
	}

	/**
	 * Builds its own dialog with an OK button, used only for the already-registered case in
	 * saveAccount.
	 */
	private void showUserExistsDialog(int titleId, int messageId) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(titleId)
			.setMessage(messageId)
			.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
		alertDialog.show();
	}

	/**
	 * This overload and the next one pass straight to the host's dialog helpers, so the dialog
	 * look is defined by the activity.
	 */
	private void showAlertDialog(int titleId, int messageId) {
		getStandardActivityBehaviour().showAlertDialog(titleId, messageId);
	}

	private void showAlertDialog(String messageText) {
		getStandardActivityBehaviour().showAlertDialog(messageText);
	}

	private void showGenericErrorMessage() {
		getStandardActivityBehaviour().showGenericErrorMessage();
	}

	/**
	 * Utility method to hide virtual keyboard
	 * @param context context class
	 * @param view - view to use to get the window token from
	 */
	public static void hideKeyboard(Context context, View view) {
		// Hiding needs the window token of a view that is currently attached. The step handlers
		// pass the tapped button.
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
