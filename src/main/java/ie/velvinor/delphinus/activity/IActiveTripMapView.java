package ie.velvinor.delphinus.activity;

import android.app.ProgressDialog;

import com.google.android.gms.maps.model.LatLng;

/**
 * The in-app map of a trip in progress, as ActiveTripMapPresenter drives it.
 */
public interface IActiveTripMapView {

    ProgressDialog getProgressDialog(int resourceId);

    void handleError();

    void showNoPingsMessage();

    void updateMapHeader(LatLng latLng);
}
