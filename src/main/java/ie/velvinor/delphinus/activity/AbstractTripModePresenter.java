/*
 * Binds the vessel spinner and the adult and child counters of a trip-setup screen to the
 * signed-in user's vessels. When there is nothing to pick, it sends the user to vessel management
 * or back out of the screen. Subclasses inject the widgets through the setters, then call
 * initVesselNameSpinner and initSoulCounters. The view behind tripModeView receives the chosen
 * vessel and is cast to Activity, Context and DelphinusActivity to start screens and read its
 * Flurry event name. The activity passed to the constructor supplies resources, the application
 * instance and Flurry logging. detach releases listeners and the view reference, after which any
 * call that uses the view would fail on the null reference.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.ui.Counter;
import ie.velvinor.safetrx.activities.ManageVesselsWebActivity;
import ie.velvinor.safetrx.activities.SafeTrxActivity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.widget.VesselArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public abstract class AbstractTripModePresenter {

    /**
     * Weak so the presenter does not keep a finished screen alive; it is never assigned in this
     * class, so a subclass has to set it before any method that calls get() on it.
     */
    protected WeakReference<ITripModeView> tripModeView;

    /**
     * Request code for the vessel-management screen; its result comes back through the starting
     * activity's onActivityResult with this value.
     */
    public static final int ADD_VESSEL = 1002;

    protected Activity activity;
    /**
     * Layout for spinner rows; replaced by each initVesselNameSpinner call and reused by
     * setSelectedVessel.
     */
    private int activityResource;
    protected Spinner vesselNameSP;
    protected Spinner activitySP;
    protected TextView adultCountTV;
    private View adultPlusBT;
    private View adultMinusBT;
    protected TextView childCountTV;
    private View childPlusBT;
    private View childMinusBT;
    /**
     * Starting values for the counters, parsed by the string setters; they must be set before
     * initSoulCounters, otherwise both counters start from 0.
     */
    private int initialAdultCount;
    private int initialChildCount;


    /**
     * Creates a presenter bound to the given activity
     */
    protected AbstractTripModePresenter(Activity activity) {
        this.activity = activity;
        this.activityResource = R.layout.spinner_item; // default to this normal layout
    }

    /**
     * Loads the vessels names for this activity
     */
    public void initVesselNameSpinner(final ITripModeView.ITripModeViewCallback zeCallback, int currentVesselIndex, int activityResource) {
        User user = DelphinusApplication.getInstance(activity).getUser();
        AppPreferences.getInstance((Context) tripModeView.get());
        List<Vessel> userVessels = null;

        // override default spinner resource if requested
        this.activityResource = activityResource;

        if (null != user) {
            userVessels = user.getVessels();
        }

        // A spinner is built when the user has vessels, or when a vessel index other than -1 was
        // given even with no vessels; only the case of no vessels and index -1 leaves the screen.
        if ((null != userVessels && !userVessels.isEmpty()) || currentVesselIndex != -1) {
            // Create an ArrayAdapter using the vessels plus an "add vessel" entry at the end
            Resources resources =  activity.getResources();
            Vessel addVessels = new Vessel();
            int spinnerIdx = 0;
            Vessel[] spinnerContent;
            if (null != userVessels && !userVessels.isEmpty()) {
                // toArray into an array one slot longer leaves the final slot for the add-vessel
                // entry, so spinnerIdx equals that entry's position; e.g. two vessels take
                // positions 0 and 1 and the entry takes 2.
                spinnerContent = userVessels.toArray(new Vessel[userVessels.size() + 1]);
                spinnerIdx = userVessels.size();
            } else {
                // Without vessels the spinner holds only the add-vessel entry.
                spinnerContent = new Vessel[1];
            }

            addVessels.setName(resources.getString(R.string.addVesselPrompt));

            spinnerContent[spinnerContent.length-1] = addVessels;

            VesselArrayAdapter adapter = new VesselArrayAdapter((Context) tripModeView.get(), this.activityResource , spinnerContent);
            // Apply the adapter to the spinner
            vesselNameSP.setAdapter(adapter);

            if (userVessels == null || userVessels.isEmpty()) {


                // With no vessels, a press on the spinner opens vessel management instead of the
                // dropdown; returning true on ACTION_DOWN consumes the touch so the list never
                // opens.
                vesselNameSP.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            FlurryAgentUtils.logEvent(activity, "VesselPickerButton",
                                    ImmutableMap.<String, String>builder()
                                    .put("Action", "Pressed")
                                    .put("CurrentScreen", ((DelphinusActivity) tripModeView.get()).getFlurryEvent())
                                    .build());
                            Intent i = new Intent((Activity) tripModeView.get(), ManageVesselsWebActivity.class);
                            i.putExtra("safetrx.TRACK_ME_EXTRA", true);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            ((Activity) tripModeView.get()).startActivityForResult(i, ADD_VESSEL);
                            return true;
                        }
                        return false;
                    }
                });
            }

            if (userVessels != null && !userVessels.isEmpty()) {

                // With vessels, the touch is only logged, and returning false lets the spinner
                // open its dropdown as usual.
                vesselNameSP.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            FlurryAgentUtils.logEvent(activity, "VesselPickerButton",
                                    ImmutableMap.<String, String>builder()
                                    .put("Action", "Pressed")
                                    .put("CurrentScreen", ((DelphinusActivity) tripModeView.get()).getFlurryEvent())
                                    .build());
                        }
                        return false;
                    }
                });

                // we have vessels so we are good to proceed
                final int lastPosition = spinnerIdx;
                vesselNameSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                        // Picking the trailing add-vessel entry opens vessel management; any other
                        // position passes the vessel at that position to the view.
                        if (position == lastPosition) {
                            Intent i = new Intent((Activity) tripModeView.get(), ManageVesselsWebActivity.class);
                            ((Activity) tripModeView.get()).startActivityForResult(i, ADD_VESSEL);
                        } else {
                            tripModeView.get().setCurrentSelectedVesselIdx(position, (Vessel) vesselNameSP.getAdapter().getItem(position));
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // The item listener is attached before the selection is set, so the initial vessel
                // reaches the view through it; the callback then runs once the spinner is
                // configured.
                vesselNameSP.setSelection(currentVesselIndex);
                if (null != zeCallback) {
                    zeCallback.doCallback();
                }
            } else if (activity.getClass().getSimpleName().equals("TripCreationActivity")){
                    // off to add a vessel they go
                    Intent i = new Intent((Activity) tripModeView.get(), ManageVesselsWebActivity.class);
                    ((Activity) tripModeView.get()).startActivityForResult(i, ADD_VESSEL);
            }
        } else {
            // bounce out, return to main menu
            if (DelphinusApplication.getInstance(activity).useMenu()) {
                // With no vessels and no index, the menu screen is brought forward only when the
                // app uses a menu, and the current screen finishes either way.
                Intent parentActivityIntent = new Intent((Activity) tripModeView.get(), SafeTrxActivity.class);
                parentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ((Activity) tripModeView.get()).startActivity(parentActivityIntent);
            }
            ((Activity) tripModeView.get()).finish();
        }
    }

    /**
     * Builds both counters from the injected widgets and the initial counts set earlier, passing
     * the view's Flurry event name and a pair of button event names for each counter.
     */
    public void initSoulCounters() {
        new Counter(activity, 1, adultCountTV, adultPlusBT, adultMinusBT, initialAdultCount, ((DelphinusActivity) tripModeView.get()).getFlurryEvent(), "IncAdultCountButton", "DecAdultCountButton");
        new Counter(activity, 0, childCountTV, childPlusBT, childMinusBT, initialChildCount, ((DelphinusActivity) tripModeView.get()).getFlurryEvent(), "IncChildCountButton", "DecChildCountButton");
    }

    public void setSelectedVessel(int currentIndex, ITripModeView.ITripModeViewCallback zeCallback) {
        // Rebuilds the whole spinner with the layout from the last initVesselNameSpinner call,
        // re-attaching listeners and reselecting currentIndex.
        initVesselNameSpinner(zeCallback, currentIndex, activityResource);
    }

    /**
     * Starts the chosen screen and applies the transition right after startActivity, as Android
     * requires. It then finishes the current screen so that screen leaves the back stack.
     */
    public void startChosenMode(Class clazz, int enteranimation, int exitanimation) {
        // start the activity corresponding to the chosen activity
        Intent i = new Intent((Context) tripModeView.get(), clazz);
        ((Activity) tripModeView.get()).startActivity(i);
        ((Activity) tripModeView.get()).overridePendingTransition(enteranimation, exitanimation);
        ((Activity) tripModeView.get()).finish();
    }
    
    public void setVesselNameSP(Spinner vesselNameSP) {
        this.vesselNameSP = vesselNameSP;
    }

    public void setActivitySP(Spinner activitySP) {
        this.activitySP = activitySP;
    }

    public void setAdultCountTV(TextView adultCountTV) {
        this.adultCountTV = adultCountTV;
    }

    public void setAdultPlusBT(View adultPlusBT) {
        this.adultPlusBT = adultPlusBT;
    }

    public void setAdultMinusBT(View adultMinusBT) {
        this.adultMinusBT = adultMinusBT;
    }

    public void setChildCountTV(TextView childCountTV) {
        this.childCountTV = childCountTV;
    }

    public void setChildPlusBT(View childPlusBT) {
        this.childPlusBT = childPlusBT;
    }

    public void setChildMinusBT(View childMinusBT) {
        this.childMinusBT = childMinusBT;
    }

    public void setInitialAdultCount(String initialAdultCount) {
        // Integer.parseInt throws NumberFormatException on null or non-numeric text, e.g. "2"
        // gives 2 but "two" throws.
        this.initialAdultCount = Integer.parseInt(initialAdultCount);
    }

    public void setInitialChildCount(String initialChildCount) {
        this.initialChildCount = Integer.parseInt(initialChildCount);
    }
    
    /**
     * Cleanup pattern for activities; subclass-specific cleanup goes in doDetach
     */
    public void detach() {
        // Subclass cleanup runs first while the view reference is still set; then the selection
        // listener is removed and the reference cleared.
        doDetach();
        if (null != vesselNameSP) {
            vesselNameSP.setOnItemSelectedListener(null);
        }
        tripModeView.clear();
    }
    
    protected abstract void doDetach();
    
    protected boolean proceedWithActionBarTap() {
        // The default lets every action bar tap through; subclasses can override it to block taps.
        return true;
    }
    
}
