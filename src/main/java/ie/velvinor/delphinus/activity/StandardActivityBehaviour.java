/*
 * Interface for common activity UI duties: error and alert dialogs, going to the login screen,
 * required-field messages, and getting or setting Flurry event names and parameters.
 */
package ie.velvinor.delphinus.activity;

import java.util.Map;

public interface StandardActivityBehaviour {
    public void showGenericErrorMessage();

    public void showAlertDialog(String errorMessage);

    void goToLoginScreen();

    String requiredFieldErrorMessage(String fieldName);

    void showAlertDialog(int titleRes, int messRes);

    public void setFlurryParameters(Map<String, String> parameters);

    public void setFlurryEvent(String event);

    public String getFlurryEvent();
}
