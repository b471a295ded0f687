/*
 * Runs the emergency-contacts screen. It opens ManageContactActivity to add a contact and supplies
 * a three-step help screen. It also stops the user from leaving with back while the current user
 * has no valid emergency contact; in that case it shows a warning dialog instead.
 */
package ie.velvinor.safetrx.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class EmergencyContactsActivity extends DelphinusRoboSherlockActivity implements Assistable {

	public static final String HELP_SCREEN_EMERGENCY_CONTACTS = "HELP_SCREEN_EMERGENCY_CONTACTS";
	@Override
	protected boolean doOnBackPressed() {
		/* Do not close this activity if there are no valid ICEs in the system */
		User user = DelphinusApplication.getInstance(this).getUser();
		// Returning true consumes the back press, so the activity stays open until a valid contact
		// exists. The check reads the user from the application each time, so contacts added on
		// the other screen take effect when the user comes back here.
		if(!user.hasValidEmergencyContact()){
			//show alert dialog
			showIceRequiredDialog();
			return true;
		}
		return false;
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_emergency_contacts);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		
		this.helpScreenName = HELP_SCREEN_EMERGENCY_CONTACTS;
		this.flurryEvent = "EmergencyContatsListScreen";
	}
	
	@SuppressWarnings("unused")
	public void addNewContact(View view) {
		// The analytics event is logged before the contact screen starts, so it records the
		// request to add a contact, not a saved contact.
		FlurryAgentUtils.logEvent(this, "AddEmergencyContactScreen", ImmutableMap.<String, String>builder()
				.put("Action", "Viewed")
				.build());
		
		Intent intent = new Intent(this, ManageContactActivity.class);
		startActivity(intent);
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		// The three numbered sections match the three numbered images, and they follow the order
		// of the steps shown on the screen.
		assistant.newScreen(HELP_SCREEN_EMERGENCY_CONTACTS, this, helpBackground, (rootLayout != null ? rootLayout : viewContainer), false)
		.addSectionWithStringAndImage(null, R.string.ice_newcontact, R.drawable.number_1) 
		.addSectionWithStringAndImage(null, R.string.ice_name, R.drawable.number_2) 
		.addSectionWithStringAndImage(null, R.string.ice_number, R.drawable.number_3);
		return true;
	}
	
	/**
	 * If there no valid ICEs in the system shows dialog box to warn the user
	 */
	private void showIceRequiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.emergencyContactInstructionMessage)
		       .setTitle(R.string.emergencyContactRequiredTitle)
		       .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		           // Dismissing only closes the dialog; the activity stays open, so pressing back
		           // again shows it again while no valid contact exists.
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		               dialog.dismiss();
		           }
		       });

		AlertDialog dialog = builder.create();
		dialog.show();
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
	}

	@Override
	public boolean ignoreNullUser() {
		return false;	// we need a user here
	}
}
