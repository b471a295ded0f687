/*
 * Base activity supplying the behaviour declared by StandardActivityBehaviour: moving to the login
 * screen, three alert dialogs, the required-field message, and holders for an event name and its
 * parameters. Its onCreate reads an API key string from resources once the superclass has created
 * the activity.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import safetrx.R;

public class DelphinusRoboActionBarActivity extends AppCompatActivity implements StandardActivityBehaviour {


    private String flurryApiKey;
    protected String flurryEvent;

    /**
     * Parameters set by callers for the current event name, kept beside it for subclasses.
     */
    protected Map<String, String> flurryParameters;

    private void initializeView() {
        flurryApiKey = getResources().getString(R.string.flurryApiKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the resources are available.
        initializeView();
    }


    @Override
    public void goToLoginScreen() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing after starting the login screen removes this activity from the back stack.
        finish();
    }

    @Override
    public void showAlertDialog(String message) {
        // Non-cancelable: only the OK button closes this validation dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.validationError)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(R.string.OK, null).create().show();
    }

    @Override
    public void showAlertDialog(int titleResId, int messageResId) {

        // OK only closes the dialog, while Cancel also sends the user to the login screen and
        // finishes this activity.
        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setNeutralButton(R.string.OK, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        goToLoginScreen();
                    }
                }).create().show();
    }

    @Override
    public void showGenericErrorMessage() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.unableToCompleteOperationTitle)
                .setMessage(R.string.unableToCompleteOperationMessage)
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    @Override
    public String requiredFieldErrorMessage(String fieldName) {
        // Strips every asterisk and dagger mark before filling the format; for example "Name*"
        // becomes "Name" in the required-field message.
        return String.format(getString(R.string.requiredField), fieldName.replace("*", "").replace("\u2020", ""));
    }

    @Override
    public String getFlurryEvent() {
        return this.flurryEvent;
    }

    @Override
    public void setFlurryEvent(String flurryEvent) {
        this.flurryEvent = flurryEvent;
    }

    @Override
    public void setFlurryParameters(Map<String, String> flurryParameters) {
        this.flurryParameters = flurryParameters;
    }
}
