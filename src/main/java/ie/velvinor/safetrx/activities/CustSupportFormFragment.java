/*
 * Holds the customer-support form shown inside CustSupportFormActivity. When the activity is
 * created, it finds its fields through the host activity, loads hint and template strings, and
 * fills in the user's details plus read-only device and app-version fields. verifyContent
 * validates the input and builds the email text that the activity later reads with
 * getEmailMessage, so the two calls must happen in that order. The host activity also calls
 * showThankyouMessage after the email client returns. Error texts and alert dialogs come from the
 * host, which is cast to StandardActivityBehaviour.
 */
package ie.velvinor.safetrx.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.StandardActivityBehaviour;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class CustSupportFormFragment extends Fragment {
	
	private EditText fullName;
	private EditText email;
	private EditText phoneNumber;
	private EditText phoneModel;
	private EditText appVersion;
	private EditText message;
	/**
	 * Format template for the email; verifyContent fills it with eight values in a fixed order.
	 */
	private String emailBody;
	private EditText phoneOS;
	private Spinner supportQuestionSpinner;
	/**
	 * Null until the first successful verifyContent; a failed check leaves the previous value in
	 * place.
	 */
	private String emailMessage;
	private String emailHint;
	private String nameHint;
	private String mobileHint;
	private String messageHint;
	
	/**
	 * Views are looked up on the activity, not on this fragment's own view, so the layout ids must
	 * be reachable from the activity's hierarchy.
	 */
	private void initializeView(Activity activity) {
		fullName = (EditText) activity.findViewById(R.id.name);
		email = (EditText) activity.findViewById(R.id.email);
		phoneNumber = (EditText) activity.findViewById(R.id.phoneNumber);
		phoneModel = (EditText) activity.findViewById(R.id.phoneModel);
		phoneOS = (EditText) activity.findViewById(R.id.phoneOS);
		appVersion = (EditText) activity.findViewById(R.id.appVersion);
		supportQuestionSpinner = (Spinner) activity.findViewById(R.id.supportQuestionSpinner);
		message = (EditText) activity.findViewById(R.id.message);
	}

	private void initializeResources() {
		emailBody = getResources().getString(R.string.emailMessage);
		emailHint = getResources().getString(R.string.emailHint);
		nameHint = getResources().getString(R.string.nameHint);
		mobileHint = getResources().getString(R.string.mandatoryMobileNumberHint);
		messageHint = getResources().getString(R.string.message);
	}
	
	/**
	 * The order matters: views must be bound before populateFieldsWithUserData writes to them, and
	 * the hint strings must be loaded before any validation runs.
	 */
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		initializeView(getActivity());
		initializeResources();
		populateFieldsWithUserData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cust_support_form_fragment_layout, container, false);
	}
	
	/**
	 * This method gets logged in user object and current device and app build version details and 
	 * populates them to views. The device and version views are made non-editable
	 */
	private void populateFieldsWithUserData() {
		// The user is read from the application and dereferenced at once, so this assumes a
		// logged-in user; the host activity sets ignoreNullUser to false.
		User user = DelphinusApplication.getInstance(getContext()).getUser();
			
		email.setText(user.getEmail());				
		fullName.setText(user.getFullUserName());		
		phoneNumber.setText(user.getPhone());
		
		// With manufacturer "Acme", model "X1" and product "x1prod", the field reads "Acme
		// X1(x1prod)".
		String model = Build.MANUFACTURER + " " + Build.MODEL + "(" + Build.PRODUCT + ")";
		phoneModel.setText(model);
		setUneditable(phoneModel);
		
		// Combines the kernel version from the os.version property, the build's incremental id and
		// the API level, e.g. "4.9.1(123) / 30".
		String OS = System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ") / " + Build.VERSION.SDK_INT;
		phoneOS.setText(OS);
		setUneditable(phoneOS);
		
		appVersion.setText(DelphinusApplication.getVersionName());	
		setUneditable(appVersion);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
		        R.array.supportQuestions, R.layout.spinner_item_support);
		
		supportQuestionSpinner.setAdapter(adapter);
	}

	/**
	 * Verifies user input.
	 * If all required values are not present or malformed, error is displayed.
	 * @return true if the input is valid and the email message was built
	 */
	public boolean verifyContent() {	
		// The press is logged to analytics before validation, so failed attempts are recorded too.
		FlurryAgentUtils.logEvent(getActivity(), "SendCustomerSupportEmailButton", ImmutableMap.<String, String>builder()
				.put("Action", "Pressed")
				.put("CurrentScreen", "CustomerSupportEmailScreen")
				.build());
		
		// Each validator appends its error plus a newline, so an empty buffer means every check
		// passed.
		StringBuffer errorMessage = new StringBuffer();
		String fullNameText = fullName.getText().toString().trim();	
		validateName(errorMessage, fullNameText);
		
		String emailText = email.getText().toString().trim();
		validateEmail(errorMessage, emailText);
		
		String phoneNumberText = phoneNumber.getText().toString().trim();
		validatePhone(errorMessage, phoneNumberText);
		
		String phoneModelText = phoneModel.getText().toString().trim();
		String phoneOSText = phoneOS.getText().toString().trim();
		String appVersionText = appVersion.getText().toString().trim();
		String supportQuestionText = supportQuestionSpinner.getSelectedItem().toString();
		
		String messageText = message.getText().toString().trim();
		validateContactIssue(errorMessage, supportQuestionText, messageText);
		
		String error = errorMessage.toString();
		
		if(TextUtils.isEmpty(error)) {
			// The argument order must match the placeholder order in the emailMessage string
			// resource.
			emailMessage = String.format(emailBody, fullNameText, emailText, phoneNumberText, phoneModelText, phoneOSText, appVersionText, supportQuestionText, messageText);
			return true;
		} else {
			// trim drops the trailing newline that the last appended error leaves.
			showAlertDialog(error.trim());
			return false;
		}
	}
	
	public String getEmailMessage() {
		return emailMessage;
	}

	/**
	 * Always finishes the host activity and returns true, so the back press is consumed.
	 */
	public boolean doOnBackPressed() {
		getActivity().finish();
		return true;
	}
	
	/**
	 * Clearing focus, the enabled state, the cursor and the key listener together stops both
	 * typing and selection in the field.
	 */
	private void setUneditable(EditText editText) {
		editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
	}
	
	private StandardActivityBehaviour getStandardActivityBehaviour() {
		return (StandardActivityBehaviour) getActivity();
	}

	private String requiredFieldErrorMessage(String s) {
		return getStandardActivityBehaviour().requiredFieldErrorMessage(s);
	}	
	
	private void showAlertDialog(String message) {
		getStandardActivityBehaviour().showAlertDialog(message);
	}
	
	private void validateEmail(StringBuffer errorMessage, String email) {
		String error = "";
		
		if (TextUtils.isEmpty(email)) {
			error = requiredFieldErrorMessage(emailHint);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			error = getString(R.string.inncorrectEmail);
		}
	
		if (!error.isEmpty()) {
			this.email.setError(error);
			errorMessage.append(error);
			errorMessage.append("\n");
		}
	}
	
	private void validateName(StringBuffer errorMessage, String name) {
		if (TextUtils.isEmpty(name)) {
			String error = requiredFieldErrorMessage(nameHint);
			fullName.setError(error);
			errorMessage.append(error);
			errorMessage.append("\n");
		}
	}
	
	private void validatePhone(StringBuffer errorMessage, String phone) {
		String error = "";
		
		if (TextUtils.isEmpty(phone)) {
			error = requiredFieldErrorMessage(mobileHint);
		} else if (!Patterns.PHONE.matcher(phone).matches()) {
			error = getString(R.string.incorrectPhoneNumber);
		}
	
		if (!error.isEmpty()) {
			phoneNumber.setError(error);
			errorMessage.append(error);
			errorMessage.append("\n");
		}
	}

	/**
	 * Either a selected question or a typed message is enough; only when both are empty does this
	 * report an error against the message field.
	 */
	private void validateContactIssue(StringBuffer errorMessage, String supportQuestionText, String messageText) {
		// If no support question text is selected and user hasn't put any text in message body
		if (TextUtils.isEmpty(supportQuestionText) && TextUtils.isEmpty(messageText)) {
			String error = requiredFieldErrorMessage(messageHint);
			message.setError(error);
			errorMessage.append(error);
			errorMessage.append("\n");
		}
	}
	
	public void showThankyouMessage() {
		// The dialog cannot be cancelled by tapping outside it, so the user must choose to finish
		// or to go back and edit the form.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())			
				.setMessage(R.string.emailThankYou)
				.setCancelable(false)
				.setPositiveButton(R.string.okBtnLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Close dialog and finish the activity
						dialog.cancel();						
						getActivity().finish();
					}
				})
				.setNegativeButton(R.string.editFormBtnLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Simple close dialog
						dialog.cancel();
						
					}
				})
				.create();
		
		// Dialog buttons exist only once the dialog is shown, so they are styled in onShow rather
		// than right after create().
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
				// Both buttons get weight 50, so they split the row equally; the margins keep 15
				// px at the outer edges and the top.
				params.weight = 50;
				params.setMargins(15, 15, 0, 0);
				button.setLayoutParams(params);
				button.setBackground(getResources().getDrawable(R.drawable.track_only_btn_on_selector));
				button.setTextColor(getResources().getColor(R.color.white));
				
				button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				params = (LinearLayout.LayoutParams) button.getLayoutParams();
				params.weight = 50;
				params.setMargins(0, 15, 15, 0);
				button.setLayoutParams(params);
				button.setBackground(getResources().getDrawable(R.drawable.track_only_btn_on_selector));
				button.setTextColor(getResources().getColor(R.color.white));
			}
		});
		dialog.show();
	}
}
