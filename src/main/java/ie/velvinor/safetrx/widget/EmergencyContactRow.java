/*
 * Row view for one emergency contact. It shows the contact's name and underlined phone number,
 * plus a switch that marks the contact active. Tapping the number offers SMS or call verification.
 * Flipping the switch changes the contact in memory and then sends the whole contact list to the
 * server in a background task. If that task fails, the switch and the contact are set back.
 * Touching anywhere else on the row lights the chevron and, when the finger lifts, logs two
 * analytics events and opens the contact editor.
 */
package ie.velvinor.safetrx.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.joanzapata.iconify.widget.IconTextView;

import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.UpdateIceListRequest;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.safetrx.activities.ManageContactActivity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class EmergencyContactRow extends LinearLayout {
    /**
     * Replaced with a new dialog on each switch click and handed to that click's background task.
     */
    private ProgressDialog progressDialog;

    public EmergencyContactRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EmergencyContactRow(Context context) {
        super(context);
    }

    public EmergencyContactRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * allIce is the full list that is sent to the server when this contact's active switch
     * changes.
     */
    public EmergencyContactRow(final Context context, final Ice emergencyContact, final List<Ice> allIce) {
        super(context);
        init(context, emergencyContact, allIce);
    }

    private void init(final Context context, final Ice ice, final List<Ice> allIce) {
        this.setOrientation(VERTICAL);

        // Inflate the layout
        LayoutInflater.from(context).inflate(R.layout.emergency_contact_row, this, true);

        // Underline the phone number
        SpannableString content = new SpannableString(ice.getPhone());
        // The span covers the whole number, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        // Populate the Phone Number and make it clickable for Validation
        TextView phoneNumberView = (TextView) this.findViewById(R.id.phoneNumber);
        // Populate the Active Toggle setting
        final SwitchCompat activeToggleButton = (SwitchCompat) this.findViewById(R.id.isActiveToggle);

        phoneNumberView.setText(content);
        // Opens a dialog with three buttons: cancel, verify by SMS, or verify by call.
        phoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prompt for phone validation options
                AlertDialog contactVerificationMethodDialog = new AlertDialog.Builder(context)
                        .setMessage(R.string.iceVerificationOptionMessage)
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNeutralButton(R.string.iceVerificationSmsOption,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // The scheme is prefixed to the string form of the parsed
                                        // phone number.
                                        Intent smsIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("sms:" + Uri.parse(ice.getPhone())));
                                        // The SMS body is the verification template with the
                                        // contact's name filled in.
                                        smsIntent.putExtra("sms_body",
                                                String.format(getResources().getString(R.string.iceSmsVerificationMessage), ice.getName()));
                                        try {
                                            context.startActivity(smsIntent);
                                        } catch (ActivityNotFoundException e) {
                                            showUnableToCompleteOperationDialog();
                                        }
                                    }
                                })
                        .setPositiveButton(R.string.iceVerificationCallOption,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // ACTION_CALL dials immediately rather than opening a
                                        // dialer, which needs the CALL_PHONE permission. Without
                                        // it, startActivity throws SecurityException.
                                        // setPackage limits handling to that one package; if no
                                        // activity there matches, startActivity throws
                                        // ActivityNotFoundException.
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        callIntent.setPackage("com.android.phone");
                                        callIntent.setData(Uri.parse("tel:" + Uri.parse(ice.getPhone())));
                                        try {
                                            context.startActivity(callIntent);
                                        } catch (ActivityNotFoundException | SecurityException e) {
                                            showUnableToCompleteOperationDialog();
                                        }
                                    }
                                }).create();
                contactVerificationMethodDialog.show();
            }
        });

        // Sets the initial state before the click listener is attached.
        activeToggleButton.setChecked(ice.isActive());
        activeToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is changed before the request is sent, so the list that doCall sends
                // already carries the new value.
                ice.setActive(activeToggleButton.isChecked());

                progressDialog = new ProgressDialog(context);

                DelphinusRoboAsyncTask updateIceListTask = new DelphinusRoboAsyncTask<Void>(context, new PostActionCommand<Void>() {
                    @Override
                    public void onError(HttpStatus statusCode, String message) {
                        // Undoes the change: toggle flips the switch back, and the contact is
                        // synced to it. For example, switching on sets active true; after a
                        // failure, toggle turns it off and active becomes false again.
                        showUnableToCompleteOperationDialog();
                        activeToggleButton.toggle();
                        ice.setActive(activeToggleButton.isChecked());
                    }

                    @Override
                    public void onError(final String message) {
                        // Same rollback for failures that have no HTTP status.
                        showUnableToCompleteOperationDialog();
                        activeToggleButton.toggle();
                        ice.setActive(activeToggleButton.isChecked());
                    }

                    @Override
                    public void executeAction(Void aVoid) {
                        // Shown only after the update succeeds; the contact's name is filled into
                        // the message.
                        Toast successMessage =
                                Toast.makeText(context, String.format(context.getString(R.string.updateIceActiveSuccessMessage), ice.getName()), Toast.LENGTH_LONG);
                        successMessage.show();
                    }
                }, progressDialog) {
                    @Override
                    public Void doCall() {
                        // Sends the whole list rather than just this contact. The adapter passes
                        // an element of this same list, so the in-place change is included.
                        serviceClient.updateIceActive(new UpdateIceListRequest(allIce));
                        return null;
                    }
                };
                updateIceListTask.execute();
            }
        });

        // Populate the contact name
        TextView contactNameView = (TextView) this.findViewById(R.id.contactName);
        contactNameView.setText(ice.getName());

        // Set up the touch listener
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Respond to Action Events
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // When the touch starts toggle the chevron image
                        // for the group we are on to indicate that the
                        // action is running.
                        IconTextView chevron = (IconTextView) EmergencyContactRow.this.findViewWithTag("chevron");
                        // Update the chevron view
                        chevron.setText("{icm-chevron-on}");
                        // Consume the down event so the rest of the gesture is delivered
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // When the touch ends reset the chevron for the
                        // group we are on to off the image
                        chevron = (IconTextView) EmergencyContactRow.this.findViewWithTag("chevron");
                        // Update the chevron view
                        chevron.setText("{icm-chevron}");

                        // Change activity when the touch ended
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // Both analytics events are tagged with the contact's reference id
                            // before the editor opens.
                            Intent intent = new Intent(EmergencyContactRow.this.getContext(), ManageContactActivity.class);
                            FlurryAgentUtils.logEvent(context, "EditEmergencyContactScreen",
                                    ImmutableMap.<String, String>builder()
                                            .put("Action", "Viewed")
                                            .put("ListItemID", ice.getReferenceId())
                                            .build());
                            FlurryAgentUtils.logEvent(context, "EmergencyContactDetailsButton",
                                    ImmutableMap.<String, String>builder()
                                            .put("Action", "Pressed")
                                            .put("CurrentScreen", "EmergencyContatsListScreen")
                                            .put("ListItemID", ice.getReferenceId())
                                            .build());
                            intent.putExtra("safetrx.EXTRA_EMERGENCY_CONTACT", ice);
                            EmergencyContactRow.this.getContext().startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false after UP or CANCEL lets those events fall through to the default
                // handling.
                return false;
            }
        });
    }

    private void showUnableToCompleteOperationDialog() {
        // Delegates to the shared static error dialog, using this view's context.
        DelphinusActivity.showUnableToCompleteOperationDialog(getContext());
    }

    /**
     * Called by EmergencyContactsAdapter for every position after the first.
     */
    public void hideTopDivider() {
        View divider = findViewById(R.id.topDivider);
        divider.setVisibility(GONE);
    }
}
