package ie.velvinor.safetrx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.ui.assistant.Assistable;

import safetrx.R;

public class CustSupportFormActivity extends DelphinusRoboSherlockActivity implements Assistable{

	private static final String HELP_SCREEN_SEND_EMAIL = "HELP_SCREEN_SEND_EMAIL";
	private CustSupportFormFragment custSupportFormFragment;
	/**
	 * Request code checked in onActivityResult. It must differ from any other request code this
	 * activity starts.
	 */
	public static final int SEND_EMAIL = 1003;

	@Override
	protected boolean doOnBackPressed() {
		// The fragment finishes the activity and returns true, so the back press is always
		// consumed.
		return custSupportFormFragment.doOnBackPressed();
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_cust_support_form_layout);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The fragment comes from the layout set in doSetContentView. It must be found here,
		// because back presses, sendEmail and results use it without a null check.
		custSupportFormFragment = (CustSupportFormFragment) fragmentManager.findFragmentById(R.id.custSupportFormFragment);

		this.helpScreenName = HELP_SCREEN_SEND_EMAIL;
		this.flurryEvent = "CustomerSupportEmailScreen";

	}
	
	/**
	 * This method is called either when an email is sent from email client or if user returns back from
	 * email client without sending email
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so returning from the chooser or client without sending also
		// shows the thank-you dialog.
		if (requestCode == SEND_EMAIL) {
			custSupportFormFragment.showThankyouMessage();
		}
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		assistant.newScreen(HELP_SCREEN_SEND_EMAIL, this, helpBackground, (rootLayout != null ? rootLayout : viewContainer), false)
		.addSectionString(null, R.string.emailInfo);
		return true;
	}

	private boolean verifyContent() {		
		return custSupportFormFragment.verifyContent();
	}

	/**
	 * Called when send email button is pressed.
	 * Sends email using implicit intent. If there's more than one installed email client, it displays a list of installed clients.
	 * @param view
	 */
	@SuppressWarnings("unused")
	public void sendEmail(View view) {		
		// On failed validation nothing is sent. The fragment has already marked the fields and
		// shown the errors.
		if (verifyContent()) {
			String emailBody = String.format("%s", custSupportFormFragment.getEmailMessage());
			Intent emailIntent = new Intent();
			emailIntent.setAction(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources()
					.getString(R.string.emailRecipient) });
			// The subject resource is a format string whose single argument is the app name.
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getResources().getString(R.string.emailSubject), getResources().getString(R.string.app_name)));
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
			
			// Going through the chooser returns the result under SEND_EMAIL, which triggers the
			// thank-you dialog.
			Intent i = Intent.createChooser(emailIntent, null);		
			startActivityForResult(i, SEND_EMAIL);
		}
	}

	@Override
	protected void clearAppAssistant() {
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
		// nothing specific to restore here
	}

	@Override
	public boolean ignoreNullUser() {
		return false;	// we need a user
	}


}
