package ie.velvinor.delphinus.activity;

import android.view.View;
import android.widget.ToggleButton;

import ie.velvinor.delphinus.domain.VesselChecklist;

/**
 * The screen that shows a vessel's checklist before a trip starts, as ChecklistPresenter drives it.
 */
public interface IChecklistView {

    void animatePagerPanel(boolean show);

    void populateChecklist(VesselChecklist checklist);

    void prepareToStartTrip();

    void showChecklistHelp(ToggleButton firstToggle, View skipView);

    void showConfirmation();
}
