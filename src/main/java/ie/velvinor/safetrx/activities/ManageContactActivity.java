package ie.velvinor.safetrx.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.ManageContactPresenter;
import ie.velvinor.delphinus.domain.Ice;

import safetrx.R;

/**
 * Adds or edits one emergency contact. The contact to edit comes in the
 * "safetrx.EXTRA_EMERGENCY_CONTACT" extra (EmergencyContactRow); without it the screen adds a new
 * one (EmergencyContactsActivity, TripCreationActivity). The form, the save and delete calls and
 * the contact picker belong to ManageContactPresenter, which closes the screen once a save or a
 * delete has succeeded.
 */
public class ManageContactActivity extends DelphinusRoboSherlockActivity {

    private ManageContactPresenter manageContactPresenter;

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_manage_contact);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        this.flurryEvent = "AddressBookScreen";

        // The presenter looks its views up at once, so the layout must already be set.
        Ice ice = (Ice) getIntent().getSerializableExtra("safetrx.EXTRA_EMERGENCY_CONTACT");
        manageContactPresenter = new ManageContactPresenter(this);
        manageContactPresenter.initialise(ice);
    }

    /**
     * Without READ_CONTACTS the presenter asks for it (request code 3) instead of opening the
     * picker, so the picker is opened here once the permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3 && permissionGranted(Manifest.permission.READ_CONTACTS) && manageContactPresenter != null) {
            manageContactPresenter.pickFromContacts();
        }
    }

    /**
     * The contact chosen in the picker fills the name and mobile number fields.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ManageContactPresenter.PICK_REQUEST && resultCode == RESULT_OK && data != null
                && manageContactPresenter != null) {
            manageContactPresenter.readContactsData(data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (manageContactPresenter != null) {
            manageContactPresenter.detach();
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
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }
}
