/*
 * Covers the emergency contacts list and its add/edit form against the StandInServer store. The
 * first test picks a contact through AddressBook, a provider registered under the contacts
 * authority. It saves the contact switched off, sees the list refuse back, switches the contact on
 * from its row, edits it, and finally leaves. The second test checks that an empty form is
 * refused, then saves a contact and deletes it. Results are checked on screen and through ices,
 * which reads the account's contacts from the store. openFrom starts each form from the intent the
 * list launched, and the test resumes the list by hand afterwards before reading its rows.
 */
package ie.velvinor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import ie.velvinor.AppRun;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.safetrx.activities.EmergencyContactsActivity;
import ie.velvinor.safetrx.activities.ManageContactActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import safetrx.R;
import standin.StandInServer;

/**
 * The emergency contacts (ICE) of the profile. ManageContactActivity is the add/edit screen;
 * the device's contacts app is played by a small provider that answers the picker's queries.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyContactsJobTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void aContactPickedFromTheAddressBookIsSavedSwitchedOnEditedAndThenTheScreenMayBeLeft() throws Exception {
        Activity home = AppRun.startAs("ida@example.org", "ice-1");
        // The provider is registered before the picker runs, so the form's queries on the contacts
        // authority reach AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        ActivityController<EmergencyContactsActivity> list = AppRun.fromProfile(home, R.id.emergencyContactsOption, EmergencyContactsActivity.class);
        ListView contacts = list.get().findViewById(R.id.contactsListView);
        // A newly registered account has no contacts, so the list starts empty.
        assertEquals(0, contacts.getAdapter().getCount());

        // Add: READ_CONTACTS is asked for, then the picker fills name and number (libphonenumber splits the prefix).
        AppRun.withText(list.get().getWindow().getDecorView(), "Add contact").performClick();
        ManageContactActivity form = (ManageContactActivity) openFrom(list);
        form.findViewById(R.id.addFromContactsBtn).performClick();
        // The form asks for the contacts permission with request code 3. The permission is granted
        // on the shadow before the answer is fed back with the same code, so a later permission
        // check passes.
        assertEquals(3, shadowOf(form).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        form.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the form launches a pick on Contacts.CONTENT_URI.
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        // The picker's answer is a contact URI ending in id 42, the one contact AddressBook knows.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42")));
        assertEquals("Mary Byrne", AppRun.text(form, R.id.name));
        // AddressBook's number "+353 87 765 4321" comes back split into the country prefix and the
        // national digits, with spaces removed.
        assertEquals("+353", AppRun.text(form, R.id.phonePrefix));
        assertEquals("877654321", AppRun.text(form, R.id.phone));
        ((Spinner) form.findViewById(R.id.relationshipSpinner)).setSelection(1);
        ((SwitchCompat) form.findViewById(R.id.isActiveToggle)).setChecked(false);
        // Spinner position 1 and the switched-off toggle are saved with the contact, as the stored
        // relationship 1 and isActive false show below.
        form.findViewById(R.id.saveContactBtn).performClick();
        AppRun.until(form::isFinishing);
        // The toast names the saved contact.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Mary Byrne"));
        Ice stored = ices("ida@example.org").get(0);
        // The store keeps the prefix and the national number as one string.
        assertEquals("+353877654321", stored.getPhone());
        assertEquals(1, stored.getRelationship());
        assertFalse(stored.isActive());

        // Back in the list: a switched-off contact is not valid, so leaving is refused.
        list.resume();
        AppRun.settle(200);
        assertEquals("Mary Byrne", AppRun.firstLine(contacts, 0));
        list.get().onBackPressed();
        AppRun.settle(200);
        assertFalse(list.get().isFinishing());
        assertEquals(list.get().getString(R.string.emergencyContactRequiredTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The switch in the row reaches the server.
        contacts.getChildAt(0).findViewById(R.id.isActiveToggle).performClick();
        AppRun.until(() -> ices("ida@example.org").get(0).isActive());

        // Edit: a tap on the row opens the form filled from the contact.
        AppRun.touch(contacts.getChildAt(0));
        // The tap on the row made the list start the form, which openFrom now opens.
        ManageContactActivity edit = (ManageContactActivity) openFrom(list);
        assertEquals("877654321", AppRun.text(edit, R.id.phone));
        // The delete button shows because the form is editing a contact that already exists.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.deleteContactBtn).getVisibility());
        ((EditText) edit.findViewById(R.id.name)).setText("Mary Byrne-Walsh");
        ((EditText) edit.findViewById(R.id.email)).setText("mary@example.org");
        edit.findViewById(R.id.saveContactBtn).performClick();
        AppRun.until(edit::isFinishing);
        // The name and email typed into the form are what the store now holds for the first
        // contact.
        assertEquals("Mary Byrne-Walsh", ices("ida@example.org").get(0).getName());
        assertEquals("mary@example.org", ices("ida@example.org").get(0).getEmail());
        list.resume();
        AppRun.settle(200);
        assertEquals("Mary Byrne-Walsh", AppRun.firstLine(contacts, 0));

        // With an active contact, back leaves the screen.
        list.get().onBackPressed();
        assertTrue(list.get().isFinishing());
    }

    @Test
    public void aContactIsDeletedAfterConfirmingAndAFormWithoutNameOrNumberIsRefused() throws Exception {
        Activity home = AppRun.startAs("jim@example.org", "ice-2");
        ActivityController<EmergencyContactsActivity> list = AppRun.fromProfile(home, R.id.emergencyContactsOption, EmergencyContactsActivity.class);

        AppRun.withText(list.get().getWindow().getDecorView(), "Add contact").performClick();
        ManageContactActivity form = (ManageContactActivity) openFrom(list);
        // Saving with both name and phone empty keeps the form open, marks both fields with an
        // error, and stores nothing.
        form.findViewById(R.id.saveContactBtn).performClick();
        AppRun.settle(200);
        assertFalse(form.isFinishing());
        assertNotNull(((EditText) form.findViewById(R.id.name)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.phone)).getError());
        assertTrue(ices("jim@example.org").isEmpty());

        ((EditText) form.findViewById(R.id.name)).setText("Pat");
        ((EditText) form.findViewById(R.id.phone)).setText("861112222");
        // With only name and phone filled, the save goes through and the form finishes.
        form.findViewById(R.id.saveContactBtn).performClick();
        AppRun.until(form::isFinishing);
        assertEquals(1, ices("jim@example.org").size());

        list.resume();
        AppRun.settle(200);
        ListView contacts = list.get().findViewById(R.id.contactsListView);
        AppRun.firstLine(contacts, 0);
        AppRun.touch(contacts.getChildAt(0));
        ManageContactActivity edit = (ManageContactActivity) openFrom(list);
        // Delete asks for confirmation, and the positive button is what removes the contact from
        // the store.
        edit.findViewById(R.id.deleteContactBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until(edit::isFinishing);
        assertTrue(ices("jim@example.org").isEmpty());
        list.resume();
        AppRun.settle(200);
        // After resuming, the list shows no rows.
        assertEquals(0, contacts.getAdapter().getCount());
    }

    // ---------------------------------------------------------------- helpers

    /** The device's contacts, as the picker's result is read: one contact with a mobile number. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Phone lookups are recognised by the Phone content URI prefix; any other URI is
            // treated as a contact lookup.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                // The contact id comes as the first selection argument. Only id 42 gets a number;
                // null args or any other id give an empty cursor.
                if (args != null && "42".equals(args[0])) {
                    phones.addRow(new Object[]{"+353 87 765 4321"});
                }
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            // For a contact URI the id is the last path segment. Id 42 yields one row with its id
            // and display name, and any other id yields an empty cursor.
            if ("42".equals(uri.getLastPathSegment())) {
                contact.addRow(new Object[]{"42", "Mary Byrne"});
            }
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            // The provider answers only queries: the type is unknown, inserts return no URI, and
            // deletes and updates touch zero rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static List<Ice> ices(String username) {
        // Reads the contacts from the server store, not from the app, so each check sees what was
        // saved remotely.
        return StandInServer.start().store().user(username).getIces();
    }

    /** Starts the screen the list asked for, the list pausing meanwhile. */
    private static Activity openFrom(ActivityController<? extends Activity> list) {
        // The list's latest started intent must exist and must target ManageContactActivity.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ManageContactActivity.class.getName(), intent.getComponent().getClassName());
        // The list is paused before the form starts, as in a real launch, and the test resumes it
        // later by hand.
        list.pause();
        return AppRun.start(intent);
    }
}
