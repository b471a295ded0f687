package ie.velvinor.delphinus.activity;

/**
 * The sail plan trip creation screen, as SafeTrxModePresenter drives it.
 */
public interface ISafeTrxModeView extends ITripModeView {

    void processLayoutConditions(boolean showToast, boolean fadeHelpPanels);

    void showPhoneNumberRequiredWarning();
}
