/*
 * Drives the add-or-edit form for one Ice record inside a host Activity: it finds the form's
 * views, fills them from an existing Ice or from defaults, checks the input, and sends add, update
 * or delete calls through a background DelphinusRoboAsyncTask. After each server call it changes
 * the cached user's Ice list to match, then finishes the Activity and shows a toast. The
 * constructor needs the context to be an Activity whose content view already holds the form ids,
 * and initialise(ice) must run before the save and delete buttons do anything. A picked
 * address-book entry is fed in through readContactsData, and detach drops the context reference.
 */
package ie.velvinor.delphinus.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class ManageContactPresenter {

    private SwitchCompat isActiveToggle;
    private EditText nameEditText;
    private Button saveContactBtn;
    private Button deleteContactBtn;
    private Button addFromContactsBtn;
    private EditText phoneEditText;
    private EditText emailEditText;
    private EditText altPhoneOneEditText;
    private EditText altPhoneTwoEditText;
    private Spinner relationshipSpinner;
    private EditText phonePrefixEditText;
    private EditText altPhoneOnePrefixEditText;
    private EditText altPhoneTwoPrefixEditText;
    /**
     * Used only when reading a picked contact, to split its number into a calling code and a
     * national number.
     */
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private LinearLayout iceListContainer;
    /**
     * Request code passed to startActivityForResult by pickFromContacts; the host must match it to
     * know which result to hand to readContactsData.
     */
    public static final int PICK_REQUEST = 1001;
    /**
     * Spinner position chosen for a new contact, which is the first entry of the relationships
     * array.
     */
    public static final int DEFAULT_RELATIONSHIP_SELECTION = 0;

    private Context presenterContext;

    private String iceVerificationOptionMessage;

    private String iceSmsVerificationMessage;

    private TypefacedTextView firstMobileNumber;

    private String deleteConfirmationMessage;

    private String deleteContactSuccessMessage;

    private String deleteInProgressMessage;

    private String mobileRequiredMessage;

    private String nameRequiredMessage;

    private String savedContactMessage;

    private String defaultCountryPrefix;

    private ProgressDialog progressDialog;

    private String relationshipHint;

    /**
     * Null while adding a new contact; set in initialise from an existing Ice. It decides add
     * versus update on save, and which cached entry is replaced or removed.
     */
    private String contactReferenceId;

    private String emailRequiredMessage;

    private String invalidEmailMessage;

    private String[] relationships;

    private TypefacedTextView firstContactName;

    private String saveEditSuccessMessage;

    /**
     * The context is cast to Activity straight away, so passing any other Context fails here;
     * views are looked up before the strings are loaded.
     */
    public ManageContactPresenter(Context context) {
        presenterContext = context;
        initializeView((Activity) presenterContext);
        initializeResources(presenterContext);
    }

    private void initializeView(Activity activity) {
        saveContactBtn = (Button) activity.findViewById(R.id.saveContactBtn);
        deleteContactBtn = (Button) activity.findViewById(R.id.deleteContactBtn);
        addFromContactsBtn = (Button) activity.findViewById(R.id.addFromContactsBtn);
        nameEditText = (EditText) activity.findViewById(R.id.name);
        phoneEditText = (EditText) activity.findViewById(R.id.phone);
        phonePrefixEditText = (EditText) activity.findViewById(R.id.phonePrefix);
        altPhoneOneEditText = (EditText) activity.findViewById(R.id.altPhoneOne);
        altPhoneOnePrefixEditText = (EditText) activity.findViewById(R.id.altPhoneOnePrefix);
        altPhoneTwoEditText = (EditText) activity.findViewById(R.id.altPhoneTwo);
        altPhoneTwoPrefixEditText = (EditText) activity.findViewById(R.id.altPhoneTwoPrefix);
        emailEditText = (EditText) activity.findViewById(R.id.email);
        relationshipSpinner = (Spinner) activity.findViewById(R.id.relationshipSpinner);
        isActiveToggle = (SwitchCompat) activity.findViewById(R.id.isActiveToggle);
    }

    private void initializeResources(Context context) {
        nameRequiredMessage = context.getResources().getString(R.string.nameRequiredMessage);
        mobileRequiredMessage = context.getResources().getString(R.string.mobileRequiredMessage);
        emailRequiredMessage = context.getResources().getString(R.string.emailRequiredMessage);
        invalidEmailMessage = context.getResources().getString(R.string.invalidEmailMessage);
        savedContactMessage = context.getResources().getString(R.string.savingEmergencyContactMessage);
        deleteContactSuccessMessage = context.getResources().getString(R.string.deleteSuccessContactMessage);
        deleteInProgressMessage = context.getResources().getString(R.string.deleteContactInProgressMessage);

        deleteConfirmationMessage = context.getResources().getString(R.string.deleteConfirmationMessage);
        saveEditSuccessMessage = context.getResources().getString(R.string.saveEditContactSuccessMessage);
        iceSmsVerificationMessage = context.getResources().getString(R.string.iceSmsVerificationMessage);
        iceVerificationOptionMessage = context.getResources().getString(R.string.iceVerificationOptionMessage);
        relationshipHint = context.getResources().getString(R.string.iceRelationshipLabel);
        // Spinner positions index into this array, and the chosen position is what gets stored as
        // the Ice relationship.
        relationships = context.getResources().getStringArray(R.array.relationship);
        defaultCountryPrefix = context.getResources().getString(R.string.homeCountryCode);
    }

    /**
     * Reads the current user from the application object once; the save listener keeps that user's
     * id, and the delete listener keeps the user itself. With a null ice the form starts empty,
     * the delete button is hidden and no delete listener is set.
     */
    public void initialise(Ice ice) {
        User user = DelphinusApplication.getInstance(presenterContext).getUser();
        saveContactBtn.setOnClickListener(createSaveEditOnClickListener(user.getUserId()));
        addFromContactsBtn.setOnClickListener(createAddFromAddrBookOnClickListener());
        List<String> relationshipList = new ArrayList<String>(Arrays.asList(relationships));
        relationshipList.add(0, relationshipHint);
        // The adapter is built over the relationships array itself, so a stored relationship of N
        // shows that array's entry at index N.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(presenterContext, R.layout.spinner_item, relationships);
        relationshipSpinner.setAdapter(adapter);

        if (ice == null) {
            deleteContactBtn.setVisibility(View.GONE);
            relationshipSpinner.setSelection(DEFAULT_RELATIONSHIP_SELECTION);
            phonePrefixEditText.setText(defaultCountryPrefix);
        } else {
            nameEditText.setText(ice.getName());
            phonePrefixEditText.setText(ice.getPhoneCountryCode());
            phoneEditText.setText(ice.getPhoneWithoutCode());
            emailEditText.setText(ice.getEmail());
            altPhoneOnePrefixEditText.setText(ice.getAltPhone1Code());
            altPhoneOneEditText.setText(ice.getAltPhone1WithoutCode());
            altPhoneTwoPrefixEditText.setText(ice.getAltPhone2Code());
            altPhoneTwoEditText.setText(ice.getAltPhone2WithoutCode());
            // The stored relationship is a spinner position, so it has to fall inside the
            // relationships array.
            relationshipSpinner.setSelection(ice.getRelationship());
            deleteContactBtn.setOnClickListener(createDeleteIceOnClickListener(user));
            isActiveToggle.setChecked(ice.isActive());
            // Keeping the reference id makes a later save take the update path and tells the
            // delete task which record to remove.
            this.contactReferenceId = ice.getReferenceId();
        }
    }

    private View.OnClickListener createAddFromAddrBookOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map params = ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", "AddressBookScreen").build();
                FlurryAgentUtils.logEvent(presenterContext, "SelectFromContactsButton", params);
                FlurryAgentUtils.logEvent(presenterContext, "AddressBookScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").build());
                // With READ_CONTACTS already granted the picker opens at once; otherwise the host
                // is cast to DelphinusActivity to ask for the permission, so the host has to be
                // one.
                if (ContextCompat.checkSelfPermission(presenterContext,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    pickFromContacts();
                } else {
                    DelphinusActivity activity = ((DelphinusActivity) presenterContext);
                    activity.requestReadContactsPermission();
                }
            }
        };
    }

    public void pickFromContacts() {
        // Opens the system contact picker; the chosen contact's URI comes back in the result
        // intent that readContactsData expects.
        Intent advanceIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        ((Activity) presenterContext).startActivityForResult(advanceIntent, PICK_REQUEST);
    }

    private View.OnClickListener createDeleteIceOnClickListener(final User user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting is refused only when the user has exactly one Ice and the application
                // reports an active or pending trip. For example, one contact plus a pending trip
                // shows the refusal dialog, while two contacts go on to the confirmation dialog.
                if (user.getIces().size() == 1 && DelphinusApplication.getInstance(presenterContext).hasActiveOrPendingTrip()) {
                    showUnableToDeleteRemainingICERecordDialog();
                } else {
                    showDeleteConfirmationDialog(createConfirmDeleteOnClickListener(user.getUserId()));
                }
            }
        };
    }

    private void showUnableToDeleteRemainingICERecordDialog() {
        new AlertDialog.Builder(presenterContext).setMessage(R.string.unableToDeleteRemainingIceMessage)
                .setTitle(R.string.unableToDeleteRemainingIceTitle)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private DialogInterface.OnClickListener createConfirmDeleteOnClickListener(final String userId) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map params = ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", "AddressBookScreen").build();
                FlurryAgentUtils.logEvent(presenterContext, "DeleteContactButton", params);

                // A new progress dialog is made on each confirmation and handed to the task
                // together with the in-progress message.
                progressDialog = new ProgressDialog(presenterContext);
                progressDialog.setMessage(deleteInProgressMessage);

                // doCall deletes on the server and then removes the entry from the cached list;
                // executeAction finishes the Activity and names the removed contact in a toast.
                // Both error callbacks show the same dialog.
                new DelphinusRoboAsyncTask<Ice>(presenterContext, new PostActionCommand<Ice>() {
                    @Override
                    public void executeAction(Ice ice) {
                        ((Activity) presenterContext).finish();
                        // The success message is a format string whose placeholder takes the
                        // deleted contact's name.
                        Toast.makeText(presenterContext, String.format(deleteContactSuccessMessage, ice.getName()), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        unableToDeleteLastEmergencyContactDialog();
                    }

                    @Override
                    public void onError(HttpStatus httpStatus, String errorMessage) {
                        unableToDeleteLastEmergencyContactDialog();
                    }
                }, progressDialog) {

                    @Override
                    public Ice doCall() {
                        // The server delete runs first, and the cached list is only edited after
                        // deleteIce returns.
                        serviceClient.deleteIce(userId, contactReferenceId);
                        List<Ice> ices = DelphinusApplication.getInstance(presenterContext).getUser().getIces();
                        int i = 0;
                        Ice ice = null;
                        // Finds the index of the entry with the matching reference id; i counts
                        // the entries before it. For example, with cached ids a, b, c and
                        // contactReferenceId b, i ends at 1, so b is removed and returned.
                        for (Ice iceDo : ices) {
                            if (iceDo.getReferenceId().equals(contactReferenceId)) {
                                ice = iceDo;
                                break;
                            } else {
                                ++i;
                            }
                        }
                        ices.remove(i);
                        return ice;
                    }
                }.execute();
            }
        };
    }

    private View.OnClickListener createSaveEditOnClickListener(final String userId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map params = ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", "AddressBookScreen").build();
                FlurryAgentUtils.logEvent(presenterContext, "SaveContactButton", params);

                // A new progress dialog is made on each press, before validation, so it exists for
                // both the task and the failure branch.
                progressDialog = new ProgressDialog(presenterContext);
                progressDialog.setMessage(savedContactMessage);

                // validateFields returns true when something is missing or invalid, so the save
                // path runs only when it returns false.
                boolean hasMissingMandatoryFields = validateFields();
                if (!hasMissingMandatoryFields) {
                    // The Ice is built from trimmed field text, and each full number is prefix
                    // plus number joined with nothing between. For example, "+353" and "871234567"
                    // give "+353871234567"; two empty alternative fields give an empty string.
                    final Ice ice = new Ice();
                    ice.setName(extractString(nameEditText));
                    ice.setPhoneWithoutCode(extractString(phoneEditText));
                    ice.setPhoneCountryCode(extractString(phonePrefixEditText));
                    ice.setPhone(extractString(phonePrefixEditText) + extractString(phoneEditText));
                    ice.setAltPhone1WithoutCode(extractString(altPhoneOneEditText));
                    ice.setAltPhone1Code(extractString(altPhoneOnePrefixEditText));
                    ice.setAlternativePhone1(ice.getAltPhone1Code() + ice.getAltPhone1WithoutCode());
                    ice.setAltPhone2WithoutCode(extractString(altPhoneTwoEditText));
                    ice.setAltPhone2Code(extractString(altPhoneTwoPrefixEditText));
                    ice.setAlternativePhone2(ice.getAltPhone2Code() + ice.getAltPhone2WithoutCode());
                    ice.setEmail(extractString(emailEditText));
                    // The relationship is saved as the spinner position, not as the label text.
                    ice.setRelationship(relationshipSpinner.getSelectedItemPosition());
                    ice.setActive(isActiveToggle.isChecked());
                    // A null reference id here marks a new contact, which doCall sends to addIce.
                    ice.setReferenceId(contactReferenceId);

                    new DelphinusRoboAsyncTask<Ice>(presenterContext, new PostActionCommand<Ice>() {
                        @Override
                        public void executeAction(Ice ice) {
                            ((Activity) presenterContext).finish();
                            Toast.makeText(presenterContext, String.format(saveEditSuccessMessage, ice.getName()), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            showUnableToCompleteOperationDialog();
                        }

                        @Override
                        public void onError(HttpStatus httpStatus, String errorMessage) {
                            showUnableToCompleteOperationDialog();
                        }
                    }, progressDialog) {
                        @Override
                        public Ice doCall() {
                            Ice savedIce = null;
                            // Adds when the Ice has no reference id and updates otherwise; the
                            // server's returned Ice is what goes into the cache.
                            if (ice.getReferenceId() == null) {
                                savedIce = serviceClient.addIce(userId, ice);
                            } else {
                                savedIce = serviceClient.updateIce(userId, ice);
                            }

                            // On an edit, the returned Ice replaces the old entry at the same
                            // index, so the list keeps its order. A new contact is appended
                            // instead, after creating the list if the user has none yet.
                            if (contactReferenceId != null) {
                                List<Ice> ices = DelphinusApplication.getInstance(presenterContext).getUser().getIces();
                                int i = 0;
                                for (Ice iceDo : ices) {
                                    if (iceDo.getReferenceId().equals(contactReferenceId)) {
                                        break;
                                    } else {
                                        ++i;
                                    }
                                }
                                ices.remove(i);
                                ices.add(i, savedIce);
                            } else {
                                if (DelphinusApplication.getInstance(presenterContext).getUser().getIces() == null) {
                                    DelphinusApplication.getInstance(presenterContext).getUser().setIces(new ArrayList<Ice>());
                                }
                                DelphinusApplication.getInstance(presenterContext).getUser().getIces().add(savedIce);
                            }
                            return savedIce;
                        }
                    }.execute();
                } else {
                    // Validation failed: the task is not started and the field errors are already
                    // showing.
                    progressDialog.dismiss();
                }
            }
        };
    }

    private void showDeleteConfirmationDialog(DialogInterface.OnClickListener positiveClickListener) {
        // The confirmation shows the name currently typed in the form, which may differ from the
        // saved name if it was edited.
        String confirmationMessage = String.format(deleteConfirmationMessage, nameEditText.getText().toString());
        new AlertDialog.Builder(presenterContext).setMessage(confirmationMessage)
                .setTitle(R.string.deleteContactTitle).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.OK, positiveClickListener).create().show();
    }

    private void showUnableToCompleteOperationDialog() {
        DelphinusActivity.showUnableToCompleteOperationDialog(presenterContext);
    }

    private void unableToDeleteLastEmergencyContactDialog() {
        DelphinusActivity.unableToDeleteLastEmergencyContactDialog(presenterContext);
    }

    /**
     * Checks name, mobile number, prefix and email in that order. It sets or clears each field's
     * error, and moves focus only to the first field that fails. It returns true if any check
     * failed. For example, with a name, an empty number and email "x@", the number and the email
     * get errors, focus goes to the number, and the result is true.
     */
    private boolean validateFields() {
        boolean errorScrollFlag = false;
        if (nameEditText.getText().toString().trim().length() == 0) {
            nameEditText.setError(nameRequiredMessage);
            nameEditText.requestFocus();
            errorScrollFlag = true;
        } else {
            nameEditText.setError(null);
        }

        if (isEmpty(phoneEditText)) {
            phoneEditText.setError(mobileRequiredMessage);
            if (!errorScrollFlag) {
                phoneEditText.requestFocus();
                errorScrollFlag = true;
            }
        } else {
            phoneEditText.setError(null);
        }

        if (isEmpty(phonePrefixEditText)) {
            phonePrefixEditText.setError(mobileRequiredMessage);
            if (!errorScrollFlag) {
                phonePrefixEditText.requestFocus();
                errorScrollFlag = true;
            }
        } else {
            phonePrefixEditText.setError(null);
        }

        // The email is optional; only a filled-in address is checked
        if (emailEditText.getText().length() > 0
                && !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString().trim()).matches()) {
            // A field holding only spaces passes the length test, but its trimmed text is empty
            // and fails the pattern, so it is marked invalid rather than skipped as blank.
            emailEditText.setError(invalidEmailMessage);
            if (!errorScrollFlag) {
                emailEditText.requestFocus();
                errorScrollFlag = true;
            }
        } else {
            emailEditText.setError(null);
        }
        return errorScrollFlag;
    }

    /**
     * Fills the name first and then the number, both read from the same picked contact URI.
     */
    public void readContactsData(Intent intent) {
        retrieveContactName(intent.getData());
        retrieveContactNumber(intent.getData());
    }

    /**
     * Two queries: the first turns the picked URI into the contact _ID, the second finds that
     * contact's mobile-type numbers in the phone table. Only the first mobile row is used.
     */
    private void retrieveContactNumber(Uri contactUri) {
        String contactId = null;
        String contactNumber = null;

        // getting contacts ID
        Cursor cursorID = presenterContext.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
        // With no row, contactId stays null and is passed as the selection argument as it is.
        if (cursorID.moveToFirst()) {
            contactId =
                    cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
        }

        cursorID.close();
        // Using the contact ID now we will get contact phone number
        Cursor cursorPhone = presenterContext.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " +
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                new String[]{contactId},
                null);

        if (cursorPhone.moveToFirst()) {
            contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // The region used for parsing comes from the country of the application's locale, so
            // local numbers without a "+" are read as numbers of that country.
            String countryCode = DelphinusApplication.getInstance(presenterContext).getLocale().getCountry();
            try {
                // On success the prefix field gets "+" and the calling code, and the number field
                // gets the national number. For example, "087 123 4567" with region IE gives
                // "+353" and "871234567".
                Phonenumber.PhoneNumber phoneNumberObj = phoneUtil.parse(contactNumber, countryCode);
                String callingCode = "+" + String.valueOf(phoneNumberObj.getCountryCode());
                String phoneNumber = String.valueOf(phoneNumberObj.getNationalNumber());
                phonePrefixEditText.setText(callingCode);
                phoneEditText.setText(phoneNumber);
            } catch (NumberParseException e) {
                // If the number can't be parsed, the raw number goes into the number field and the
                // prefix field is left as it was.
                phoneEditText.setText(contactNumber);
            }
        }

        // Both cursors are closed once their single row has been read.
        cursorPhone.close();
    }

    /**
     * Queries every column of the picked contact and takes the display name from the first row, if
     * there is one.
     */
    private void retrieveContactName(Uri contactUri) {
        Cursor cursor = presenterContext.getContentResolver().query(contactUri, null, null, null, null);
        if (cursor.moveToFirst()) {
            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            nameEditText.setText(contactName);
        }
        cursor.close();
    }

    /**
     * Text made only of whitespace counts as empty.
     */
    private boolean isEmpty(EditText text) {
        if (text.getText().toString().trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    private String extractString(EditText text) {
        return text.getText().toString().trim();
    }

    /**
     * Drops the context reference, then clears click listeners on the contact-name view, the
     * mobile-number view and each child of the Ice list container, skipping any that are null.
     */
    public void detach() {
        presenterContext = null;

        if (firstContactName != null) firstContactName.setOnClickListener(null);
        if (firstMobileNumber != null) firstMobileNumber.setOnClickListener(null);
        if (iceListContainer != null) {
            for (int i = 0, size = iceListContainer.getChildCount(); i < size; ++i) {
                iceListContainer.getChildAt(i).setOnClickListener(null);
            }
        }
    }

}
