/*
 * Drives the pre-trip checklist page. doOnCreate looks up the views and label strings from the
 * hosting activity. loadChecklists fetches the selected vessel's checklist and builds one group
 * layout per category, with a toggle row for each item and for each custom item name. Each toggle
 * writes its state straight into the fetched checklist objects, which the save-and-continue button
 * hands back to the view. Error and empty results switch the flipper to its message page and
 * relabel the next button. The view must be an Activity, doOnCreate must run before the other
 * methods, and detach drops the listeners and the view reference.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Category;
import ie.velvinor.delphinus.domain.CustomChecklistItem;
import ie.velvinor.delphinus.domain.Item;
import ie.velvinor.delphinus.domain.VesselChecklist;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * Holds the code which governs the population and display of the Checklist items.
 * The main responsibility is to retrieve a pre-trip Checklist if one is available,
 * and to populate the list container with a ToggleButton for each item.
 */
public class ChecklistPresenter{

    /**
     * The host view; every lookup in this class casts it to Activity or Context, so the
     * implementation passed in must be an Activity.
     */
    private IChecklistView checklistView;
    private Activity activity;
    /**
     * Warning text as inflated from the layout, captured in doOnCreate so it can be restored after
     * the unavailable message has replaced it.
     */
    private String checklistMessage;
    private Button nextButton;
    private Button saveAndContinueBtn;
    private TextView skip;

    private String checklistUnavailableMessage;
    private String nextBtnLabel;
    private String skipBtnLabel;
    private String saveAndContinueBtnLabel;
    private TextView vesselNameTV;
    private String vesselLabel;
    private LinearLayout checklistListContainer;
    /**
     * Every toggle created by the latest successful load, both regular and custom, kept so their
     * listeners can be cleared before a rebuild and in detach.
     */
    private List<ToggleButton> toggleButtons;
    private ViewFlipper checklistFlipper;
    private LayoutInflater inflater;
    private ProgressBar checklistProgressBar;
    private View checklistBtnContainer;
    /**
     * Checklist from the latest successful load; its items carry the toggle states. It is null
     * before any load and after reset.
     */
    private VesselChecklist vesselChecklist;
    /**
     * First toggle created in the latest load, counting custom rows; it stays null if no row was
     * added.
     */
    private ToggleButton firstToggle;
    private TextView checklistWarning;
    private View skipView;
    private String safeTrxBlue;


    public ChecklistPresenter(Activity activity, IChecklistView checklistView) {
        this.activity = activity;
        this.checklistView = checklistView;
    }

    public static final int EDIT_CHECKLIST = 10999;

    /**
     * Initialises the base views.
     */
    public void doOnCreate() {

        // Every view and string field used by loadChecklists, reset and detach is filled here, so
        // this must run first.
        checklistFlipper = (ViewFlipper) ((Activity) checklistView).findViewById(R.id.checklistFlipper);

        nextButton = (Button) ((Activity) checklistView).findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and skip share this sequence; Next moves on without handing the checklist
                // back, even while its label reads save-and-continue.
                checklistView.animatePagerPanel(true);
                checklistView.showConfirmation();
                checklistView.prepareToStartTrip();
            }
        });

        saveAndContinueBtn = (Button) ((Activity) checklistView).findViewById(R.id.saveAndContinueBtn);
        saveAndContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checklist, with the states set by the toggles, is handed to the view before
                // the page moves on; it is still null if no checklist was loaded.
                checklistView.populateChecklist(vesselChecklist);
                checklistView.animatePagerPanel(true);
                checklistView.showConfirmation();
                checklistView.prepareToStartTrip();
            }
        });

        skip = (TextView) ((Activity) checklistView).findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checklistView.animatePagerPanel(true);
                checklistView.showConfirmation();
                checklistView.prepareToStartTrip();
            }
        });

        checklistWarning = (TextView) ((Activity) checklistView).findViewById(R.id.checklistWarning);

        safeTrxBlue = ((Activity) checklistView).getString(R.string.safeTrxBlue);

        // Read before any load changes the warning, so this is the layout's own text.
        checklistMessage = checklistWarning.getText().toString();

        vesselNameTV = (TextView) ((Activity) checklistView).findViewById(R.id.vesselName);

        checklistProgressBar = (ProgressBar) ((Activity) checklistView).findViewById(R.id.checklistProgressBar);

        vesselLabel = ((Activity) checklistView).getString(R.string.vesselLabel);

        checklistListContainer = (LinearLayout) ((Activity) checklistView).findViewById(R.id.checklistListContainer);
        checklistBtnContainer = ((Activity) checklistView).findViewById(R.id.checklistBtnContainer);

        checklistUnavailableMessage = ((Activity) checklistView).getString(R.string.noChecklistAvailableMessage);
        saveAndContinueBtnLabel = ((Activity) checklistView).getString(R.string.saveAndContinueBtnLabel);
        nextBtnLabel = ((Activity) checklistView).getString(R.string.nextBtnLabel);
        skipBtnLabel = ((Activity) checklistView).getString(R.string.skipBtnLabel);


        // Used by loadChecklists to inflate a group layout per category and a row layout per item.
        inflater = LayoutInflater.from((Context) checklistView);
    }

    /**
     * Used to populate and display a pre-trip Checklist which is associated with the Vessel
     * currently selected on the Vessel page. If it exists, show the Checklist. If not,
     * show a message stating that no Checklists are available.
     *
     * @param vesselId
     * @param vesselName
     */
    public void loadChecklists(final String vesselId, final String vesselName) {

        // The label and name are joined with one space; for example a label "Vessel:" and name
        // "Aurora" show "Vessel: Aurora".
        vesselNameTV.setText(vesselLabel + " " + vesselName);
        // The task is given the progress bar along with the command whose callbacks below either
        // render the checklist or switch to the message page.
        new DelphinusRoboAsyncTask<VesselChecklist>((Context) checklistView,
                new PostActionCommand<VesselChecklist>() {

                    @Override
                    public void onError(String errorMessage) {
                        // A failure reported only as a message always takes the unavailable path.
                        showMessageAndSkip();
                        checklistFlipper.setDisplayedChild(1);
                    }

                    // Hides the skip link, shows the unavailable message and relabels Next as
                    // skip, so Next is the only way past the page; callers then switch the flipper
                    // to index 1.
                    private void showMessageAndSkip() {
                        ((Activity)checklistView).findViewById(R.id.skip).setVisibility(View.GONE);
                        checklistWarning.setText(checklistUnavailableMessage);
                        nextButton.setText(skipBtnLabel);
                    }


                    @Override
                    public void onError(HttpStatus statusCode,
                                        String errorMessage) {

                        // A 404 status means the vessel has no checklist: the default warning and
                        // next label are restored and the skip link's visibility is left
                        // unchanged. A null status or any other code takes the unavailable path.
                        if (statusCode != null && statusCode.value() == 404) {
                            checklistWarning.setText(checklistMessage);
                            nextButton.setText(nextBtnLabel);
                            checklistFlipper.setDisplayedChild(1);
                        } else {

                            showMessageAndSkip();
                            checklistFlipper.setDisplayedChild(1);

                        }

                    }

                    @Override
                    public void executeAction(VesselChecklist vCl) {

                        // Index 0 is the page holding the list; the check skips the switch when it
                        // is already shown.
                        if (checklistFlipper.getDisplayedChild() != 0) {
                            checklistFlipper.setDisplayedChild(0);
                        }

                        // Renders when categories is non-null and either non-empty or showOnDevice
                        // is set. For example, an empty category list with showOnDevice false goes
                        // to the else branch, while the same list with showOnDevice true shows an
                        // empty container with the buttons.
                        if (vCl != null && vCl.getCategories() != null && (!vCl.getCategories().isEmpty() || vCl.isShowOnDevice())) {

                            // remove all existing listeners on the toggle buttons if it's not the first time

                            if (toggleButtons != null) {
                                for (int i = 0; i < toggleButtons.size(); i++) {
                                    toggleButtons.get(i).setOnCheckedChangeListener(null);
                                }
                                toggleButtons.clear();
                            }
                            // Old groups are removed so that repeated loads do not stack rows.
                            checklistListContainer.removeAllViews();


                            skip.setVisibility(View.VISIBLE);

                            toggleButtons = new ArrayList<ToggleButton>();
                            skipView = ((Activity)checklistView).findViewById(R.id.skip);
                            skipView.setVisibility(View.VISIBLE);

                            // Stored before the rows are built, so hasChecklists and the save
                            // button refer to this load.
                            vesselChecklist = vCl;
                            nextButton.setText(saveAndContinueBtnLabel);
                            // Cleared so the help anchor comes from this load's rows.
                            firstToggle = null;

                            List<Category> categories = vCl.getCategories();

                            // Custom item names keyed by category id; each category looks up its
                            // own list below.
                            Map<String, List<String>> customItems = vesselChecklist.getCustomItems();

                            // The locale and the client's default language code are passed to each
                            // name lookup to choose the displayed text.
                            final Locale locale = DelphinusApplication.getInstance(activity).getLocale();
                            final String clientDefaultLanguageCode = DelphinusApplication.getInstance(activity).getClientDefaultLanguageCode();

                            for (int i = 0; i < categories.size(); i++) {
                                final Category category = categories.get(i);
                                final List<String> customItemList = customItems.get(category.get_id());
                                // Inflated with no parent, then added to the container once all
                                // its rows are in.
                                LinearLayout checklistGroup = (LinearLayout) inflater.inflate(R.layout.checklist_group, null);
                                TextView checklistName = ((TextView) checklistGroup.findViewById(R.id.checklistName));
                                checklistName.setText(category.name(locale, clientDefaultLanguageCode));

                                List<Item> items = category.getItems();
                                for (int j = 0; j < items.size(); j++) {
                                    final Item checkListItem = items.get(j);

                                    RelativeLayout checklistGroupItem = (RelativeLayout) inflater.inflate(R.layout.checklist_group_item, null);

                                    ((TextView) checklistGroupItem.findViewById(R.id.checklistItemName))
                                            .setText(checkListItem.name(locale, clientDefaultLanguageCode));
                                    ToggleButton toggle = (ToggleButton) checklistGroupItem.findViewById(R.id.checklistItemToggle);
                                    if (firstToggle == null) {
                                        firstToggle = toggle;
                                    }
                                    toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

                                        @Override
                                        public void onCheckedChanged(
                                                CompoundButton buttonView,
                                                boolean isChecked) {
                                            // Writes into the Item held by vesselChecklist, so the
                                            // object handed back by save-and-continue reflects the
                                            // toggles.
                                            checkListItem.setChecked(isChecked);

                                        }
                                    });
                                    toggleButtons.add(toggle);

                                    // The last regular row hides its divider only when no custom
                                    // rows follow. With 3 items and 2 custom names, all three
                                    // regular rows keep it and only the second custom row hides
                                    // it.
                                    if (j == items.size() - 1 && (customItemList == null || customItemList.isEmpty())) {
                                        checklistGroupItem.findViewById(R.id.checklistItemDivider).setVisibility(View.GONE);
                                    }
                                    checklistGroup.addView(checklistGroupItem);
                                }

                                if (customItemList != null && !customItemList.isEmpty()) {

                                        for (int k = 0; k < customItemList.size(); k++) {
                                            String customItemName = customItemList.get(k);

                                            final CustomChecklistItem ccli = new CustomChecklistItem();
                                            ccli.setName(customItemName);

                                            // The map and the category's list are created on
                                            // demand, so the first custom name under a category id
                                            // sets up both.
                                            if (vCl.getCustomChecklistItemsMap() == null) vCl.setCustomChecklistItemsMap(new HashMap<String, List<CustomChecklistItem>>());

                                            if (vCl.getCustomChecklistItemsMap().get(category.get_id()) == null) {
                                                vCl.getCustomChecklistItemsMap().put(category.get_id(), new ArrayList<CustomChecklistItem>());
                                            }

                                            // Each custom name becomes a new CustomChecklistItem
                                            // stored under the category id, and the toggle below
                                            // writes into that same object.
                                            vCl.getCustomChecklistItemsMap().get(category.get_id()).add(ccli);

                                            RelativeLayout checklistGroupItem = (RelativeLayout) inflater.inflate(R.layout.checklist_group_item, null);

                                            ((TextView) checklistGroupItem.findViewById(R.id.checklistItemName))
                                                    .setText(customItemName);
                                            ToggleButton toggle = (ToggleButton) checklistGroupItem.findViewById(R.id.checklistItemToggle);
                                            if (firstToggle == null) {
                                                firstToggle = toggle;
                                            }

                                            toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

                                                @Override
                                                public void onCheckedChanged(
                                                        CompoundButton buttonView,
                                                        boolean isChecked) {
                                                    ccli.setChecked(isChecked);

                                                }
                                            });
                                            toggleButtons.add(toggle);

                                            // The last custom row closes the group, so its divider
                                            // is hidden.
                                            if (k == customItemList.size() - 1) {
                                                checklistGroupItem.findViewById(R.id.checklistItemDivider).setVisibility(View.GONE);
                                            }
                                            checklistGroup.addView(checklistGroupItem);
                                        }

                                }

                                checklistListContainer.addView(checklistGroup);
                            }

                            checklistListContainer.setVisibility(View.VISIBLE);
                            checklistBtnContainer.setVisibility(View.VISIBLE);
                            // Waits until the newly added rows have been laid out before pointing
                            // the help at the first toggle and the skip link.
                            final ViewTreeObserver listTreeObserver = checklistListContainer.getViewTreeObserver();
                            listTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {


                                    checklistView.showChecklistHelp(firstToggle, skipView);
                                    // Removed on the first call, so the help is shown once per
                                    // load rather than on every later layout pass.
                                    listTreeObserver.removeOnGlobalLayoutListener(this);

                                }
                            });


                        } else {
                            ((Activity)checklistView).findViewById(R.id.skip).setVisibility(View.GONE);
                            // No renderable checklist: skip is hidden, the default warning and
                            // normal next label are shown, and the flipper moves to the message
                            // page.
                            checklistWarning.setText(checklistMessage);
                            nextButton.setText(nextBtnLabel);
                            checklistFlipper.setDisplayedChild(1);

                        }

                    }

                },
                checklistProgressBar) {
            @Override
            public VesselChecklist doCall() {
                // Fetches by the vessel id and the id of the user held by the application, so a
                // user must be signed in when the task runs.
                return serviceClient.getCheckLists(vesselId, DelphinusApplication.getInstance(getContext()).getUser().getUserId());
            }
        }.execute();
    }

    /**
     * True from a successful render until reset.
     */
    public boolean hasChecklists() {
        return vesselChecklist != null;
    }

    public ToggleButton getFirstToggle() {
        return firstToggle;
    }

    /**
     * Clears the rendered rows and the stored checklist and hides the list and buttons, so
     * hasChecklists is false until the next successful load.
     */
    public void reset() {
        if (toggleButtons != null) {
            toggleButtons.clear();
        }
        checklistListContainer.setVisibility(View.GONE);
        checklistBtnContainer.setVisibility(View.GONE);
        checklistFlipper.setDisplayedChild(0);

        checklistListContainer.removeAllViews();
        vesselChecklist = null;
    }

    public View getSkipView() {
        return skipView;
    }

    /**
     * Removes every listener this class set; since checklistView is nulled, the other methods
     * cannot be called afterwards without a new presenter.
     */
    public void detach() {

        if (toggleButtons != null) {
            for (int i = 0; i < toggleButtons.size(); i++) {
                toggleButtons.get(i).setOnCheckedChangeListener(null);
            }
            toggleButtons.clear();
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(null);
        }

        if (saveAndContinueBtn != null) {
            saveAndContinueBtn.setOnClickListener(null);
        }

        if (skip != null) {
            skip.setOnClickListener(null);
        }

        checklistView = null;

    }
}
