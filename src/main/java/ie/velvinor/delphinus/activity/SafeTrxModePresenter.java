/*
 * Handles the trip mode screen. It keeps its view in the inherited tripModeView weak reference,
 * and for trip creation it flips the main ViewFlipper to its first child and passes the layout
 * conditions to the view. The map-type, pager and detach hooks do nothing here.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;

public class SafeTrxModePresenter extends AbstractTripModePresenter implements IMapTypePresenter{

    @SuppressWarnings("unused")
    private static final String TAG = SafeTrxModePresenter.class.getSimpleName();

    private ViewFlipper mainViewFlipper;

    public SafeTrxModePresenter(Activity activity, ISafeTrxModeView view) {
        super(activity);
        this.tripModeView = new WeakReference<>(view);
    }

    @Override
    protected void doDetach() {
    }

    public void setMainViewFlipper(ViewFlipper viewFlipper) {
        this.mainViewFlipper = viewFlipper;
    }

    /**
     * setMainViewFlipper must be called first. The cast holds because the constructor stores an
     * ISafeTrxModeView.
     */
    public void showTripCreationView(boolean soloTrip, boolean geoEnabled) {
        mainViewFlipper.setDisplayedChild(0);
        ((ISafeTrxModeView) tripModeView.get()).processLayoutConditions(soloTrip, geoEnabled);
    }

    @Override
    public void switchMapType(int mapType) {

    }

    @Override
    public void setMapTypeButtons(RadioButton btnNightMode, RadioButton btnClassicMode) {

    }

    public void setPagerPanel(RelativeLayout layout) {

    }
}
