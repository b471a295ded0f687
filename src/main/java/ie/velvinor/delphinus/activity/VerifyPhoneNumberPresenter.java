/*
 * Drives the phone number verification panel for a view that must also be an Activity and a
 * Context. doOnCreate looks up the widgets and prefills the user's stored number; the other
 * methods use those widgets, so it must run first. showPhoneVerificationScreen wires the OK button
 * to verifyPhoneNumber. That method warns on empty input or sends the number through an async
 * task. On success the new number is stored on the user and marked verified in preferences.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.VerifyPhoneNumberRequest;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;

import java.lang.ref.WeakReference;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class VerifyPhoneNumberPresenter {

    private static final String TAG = "VerifyPhoneNumberPresenter";
    /**
     * Held weakly so the presenter does not keep the screen alive; after detach, getView returns
     * null, but the other methods call get() directly.
     */
    private WeakReference<IVerifyPhoneNumberView> verifyPhoneNumberViewWeakReference;
    private RelativeLayout rootContainer;
    private EditText phoneVerificationEditText;
    private Context context;
    private Button phoneVerificationOkBtn;
    private LinearLayout phoneVerificationDisplayContainer;
	private AppPreferences prefs;

    public VerifyPhoneNumberPresenter(Context context, IVerifyPhoneNumberView verifyPhoneNumberView) {
        this.context = context;
        this.verifyPhoneNumberViewWeakReference = new WeakReference<IVerifyPhoneNumberView>(verifyPhoneNumberView);
        this.prefs = AppPreferences.getInstance(context);
    }

    public IVerifyPhoneNumberView getView() {
        return verifyPhoneNumberViewWeakReference != null ? verifyPhoneNumberViewWeakReference.get() : null;
    }

    public void doOnCreate() {
        // The view is cast to Activity to find the widgets, so a view that isn't an Activity fails
        // here with a ClassCastException.
        rootContainer = (RelativeLayout) ((Activity) verifyPhoneNumberViewWeakReference.get()).findViewById(R.id.verifyPhoneNumberContainer);
        phoneVerificationDisplayContainer = (LinearLayout) ((Activity) verifyPhoneNumberViewWeakReference.get()).findViewById(R.id.phoneVerificationDisplayContainer);
        phoneVerificationEditText = (EditText) ((Activity) verifyPhoneNumberViewWeakReference.get()).findViewById(R.id.phoneVerificationEdit);
        phoneVerificationOkBtn = (Button) ((Activity) verifyPhoneNumberViewWeakReference.get()).findViewById(R.id.phoneVerificationOkBtn);
        ((TextView) phoneVerificationDisplayContainer.findViewById(R.id.phoneNumber)).setText(DelphinusApplication.getInstance(context).getUser().getPhone());
        String phone = DelphinusApplication.getInstance(context).getUser().getPhone();
        phoneVerificationEditText.setText(phone);
        // Puts the cursor after the prefilled number; a null phone leaves the field empty with the
        // cursor at 0.
        phoneVerificationEditText.setSelection(phone != null ? phone.length() : 0);
    }

    public void verifyPhoneNumber(ITripModeView.ITripModeViewCallback callback) {

        // An empty field only shows the warning; no request is sent and the callback is not
        // called.
        if (phoneVerificationEditText.getText().length() == 0) {
            verifyPhoneNumberViewWeakReference.get().showPhoneNumberRequiredWarning();
        }
        else {
            new DelphinusRoboAsyncTask<Void>((Context) verifyPhoneNumberViewWeakReference.get(), new PostActionCommand() {
                @Override
                public void onError(String errorMessage) {
                    Bugfender.e(TAG, "verifyPhoneNumber: " + (errorMessage == null ? "Unknown error." : errorMessage));
                }

                @Override
                public void onError(HttpStatus statusCode, String errorMessage) {
                    Bugfender.e(TAG, "Error occurred executing phone update: "
                            + (statusCode == null ? errorMessage : statusCode.value()
                            + ", " + statusCode.getReasonPhrase() + ", " + errorMessage));
                }

                @Override
                public void executeAction(Object result) {
                    // On success the number is read from the field again and saved on the cached
                    // user, and the verified flag is persisted.
                    DelphinusApplication.getInstance(VerifyPhoneNumberPresenter.this.context).getUser().setPhone(phoneVerificationEditText.getText().toString());
                    prefs.markPhoneNumberAsVerified();
                }
            }) {
                @Override
                public Void doCall() {
                    VerifyPhoneNumberRequest verifyPhoneNumberRequest = new VerifyPhoneNumberRequest();
                    verifyPhoneNumberRequest.setNewPhone(phoneVerificationEditText.getText().toString());
                    serviceClient.updatePhoneNumber(DelphinusApplication.getInstance(context).getUser().getUserId(), verifyPhoneNumberRequest);
                    return null;
                }
            }.execute();
            // Called as soon as the task is started, so the caller continues without waiting for
            // the server's answer.
            callback.doCallback();
        }
    }

    public boolean phoneVerificationRequired() {
        return false;
    }

    public void showPhoneVerificationScreen(ITripModeView.ITripModeViewCallback callback) {
        layoutPhoneVerificationScreen(callback);
    }

    private void layoutPhoneVerificationScreen(final ITripModeView.ITripModeViewCallback callback) {
        // The view arranges its layout first; the OK handler set next routes every tap through
        // verifyPhoneNumber with the same callback.
        verifyPhoneNumberViewWeakReference.get().onLayoutPhoneVerificationScreen();
        phoneVerificationOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPhoneNumber(callback);
            }});
    }

    public void editPhoneNumber() {
        // Hides the read-only number display and shows the editable field in its place.
        phoneVerificationDisplayContainer.setVisibility(View.GONE);
        phoneVerificationEditText.setVisibility(View.VISIBLE);
    }

    public void remove() {
        // Hides the whole verification panel; the widgets keep their state.
        rootContainer.setVisibility(View.GONE);
    }

    public void detach() {verifyPhoneNumberViewWeakReference.clear();}
}
