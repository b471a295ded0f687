package ie.velvinor.delphinus.activity;

import ie.velvinor.delphinus.domain.Vessel;

/**
 * A screen that starts a trip with a chosen vessel, as the trip mode presenters drive it.
 */
public interface ITripModeView {

    void setCurrentSelectedVesselIdx(int currentSelectedVesselIdx, Vessel selectedVessel);

    /**
     * Called back once a step the presenter ran for the view has finished.
     */
    interface ITripModeViewCallback {
        void doCallback();
    }
}
