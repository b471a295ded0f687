package ie.velvinor.safetrx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.ManageAssetPresenter;
import ie.velvinor.delphinus.domain.Asset;

import safetrx.R;

/**
 * Adds, edits or deletes one asset (beacon). The asset comes in the "safetrx.EXTRA_ASSET" extra:
 * a saved one from AssetRow, or one read from a QR code by AssetsActivity, which is new but has
 * its id filled in. Without the extra the screen adds an asset typed in by hand. The form, the
 * server calls and the self-test mode belong to ManageAssetPresenter.
 */
public class ManageSingleAssetActivity extends DelphinusRoboSherlockActivity {

    private ManageAssetPresenter manageAssetPresenter;

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_manage_single_asset);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        this.flurryEvent = "ManageSingleAssetScreen";

        // The presenter looks its views up at once, so the layout must already be set.
        Asset asset = (Asset) getIntent().getSerializableExtra("safetrx.EXTRA_ASSET");
        manageAssetPresenter = new ManageAssetPresenter(this);
        manageAssetPresenter.initialise(asset);
    }

    /**
     * A contact picked under the presenter's request code fills the form through the presenter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ManageAssetPresenter.PICK_REQUEST && resultCode == RESULT_OK && data != null
                && manageAssetPresenter != null) {
            manageAssetPresenter.readAsset(data);
        }
    }

    @Override
    protected void clearAppAssistant() {
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }
}
