package ie.velvinor.delphinus.activity;

import android.view.View;

/**
 * The screen that asks for and verifies the user's phone number, as VerifyPhoneNumberPresenter
 * drives it.
 */
public interface IVerifyPhoneNumberView {

    void editPhoneNumber(View view);

    void onLayoutPhoneVerificationScreen();

    void showPhoneNumberRequiredWarning();

    void showTripCreationView(boolean showCreateButton, boolean showTripList);
}
