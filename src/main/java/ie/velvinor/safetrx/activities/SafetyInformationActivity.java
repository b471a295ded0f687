/*
 * Shows a two-level list of safety topics and opens a PDF asset when a topic with no sub-list is
 * chosen. The list adapter is given the local broadcast manager, and taps come back as position
 * broadcasts to the receiver, which is registered in onResume and removed in onPause. The key
 * buffer records the path chosen so far, such as "3" for a top-level item or "3_2" for a sub-item,
 * and the asset name is built from it, trying the user's locale before the default language. Back
 * presses undo the path one step at a time, first closing the PDF, then the sub-list.
 */
package ie.velvinor.safetrx.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.exception.FileNotFoundException;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.widget.SafetyInfoListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class SafetyInformationActivity extends DelphinusRoboSherlockActivity implements Assistable {

    /**
     * Backing list of the adapter; it is cleared and refilled in place, never replaced, so
     * notifyDataSetChanged shows the new entries.
     */
    private List<String> menu;
    private String[] safetyInfoMenu;
    private String defaultLanguage;

    private ListView safetyInfoListView;
    private RelativeLayout pdfViewContainer;
    private PDFView pdfView;

    private SafetyInfoListAdapter safetyInfoListAdapter;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Path of chosen one-based positions: empty at the top level, one number after a sub-list
     * opens or a top-level PDF loads, and "parent_child" for a PDF inside a sub-list.
     */
    private StringBuffer key = new StringBuffer();

    /**
     * Non-null only while a PDF is showing; onResume uses it with pdfKeyAddition to load the same
     * PDF again.
     */
    private String pdfAssetName;
    private String pdfKeyAddition;

    private void initializeView() {
        safetyInfoListView = (ListView) findViewById(R.id.safetyInfoListView);
        pdfViewContainer = (RelativeLayout) findViewById(R.id.pdfViewContainer);
        pdfView = (PDFView) findViewById(R.id.pdfView);
    }

    private void initializeResources() {
        defaultLanguage = getResources().getString(R.string.defaultLanguage);
        safetyInfoMenu = getResources().getStringArray(R.array.safety_info);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_safety_info_layout);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();
        initializeResources();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        menu = new ArrayList<>();
        // Runs before the adapter exists, so the null check inside skips the notify on this first
        // call.
        setToTopLevelMenu();
        safetyInfoListAdapter = new SafetyInfoListAdapter(this, R.layout.safetrx_list_row, menu, localBroadcastManager);
        safetyInfoListView.setAdapter(safetyInfoListAdapter);
        pdfView.useBestQuality(true);
        this.flurryEvent = "SaftyInformationListScreen";
    }

    private void setToTopLevelMenu() {
        menu.clear();
        menu.addAll(Arrays.asList(safetyInfoMenu));
        if(safetyInfoListAdapter != null){
            safetyInfoListAdapter.notifyDataSetChanged();
        }
    }

    private void registerForOnItemClickEvents() {
        localBroadcastManager.registerReceiver(safetyMenuClickedListener, new IntentFilter("safetrx.ACTION_SAFETY_INFO_POSITION"));
    }

    private BroadcastReceiver safetyMenuClickedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Positions arrive zero-based and are made one-based to match resource and asset
            // names; a broadcast without the extra gives 0.
            int position = intent.getIntExtra("safetrx.EXTRA_SAFETY_INFO_POSITION", -1) + 1;
            // At the top level the chosen item may own a string array named
            // safety_info_<position>; if it does, the key becomes that position and the list shows
            // the array, otherwise the item is treated as a PDF leaf.
            if (key.length() == 0) {
                int resourceId = DelphinusApplication.getResourceIdentifier(SafetyInformationActivity.this, "safety_info_" + position, "array");
                try {
                    String[] innerMenu = getResources().getStringArray(resourceId);
                    key.append(position);
                    menu.clear();
                    menu.addAll(Arrays.asList(innerMenu));
                    safetyInfoListAdapter.notifyDataSetChanged();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    //the resource was not found, attempt to load a pdf
                    attemptLoadOfPDFAsset(position);
                }
            } else {
                // Inside a sub-list every choice is a PDF leaf.
                attemptLoadOfPDFAsset(position);
            }
        }

        private void attemptLoadOfPDFAsset(int position) {
            // Only a key without an underscore is extended: an empty key takes the bare position
            // (a top-level PDF gives "5"), and a one-level key gets "_position" (from "3" to
            // "3_2"). keyToAdd records what was appended so loadPdfAsset can strip it again on
            // failure.
            String keyToAdd = "_" + position;
            if (key.indexOf("_") < 0) {
                if (key.length() == 0) {
                    keyToAdd = position + "";
                    key.append(position);
                } else {
                    key.append(keyToAdd);
                }
            }
            loadPdfAsset(keyToAdd);
        }
    };

    private void loadPdfAsset(String keyAddition) {
        this.pdfKeyAddition = keyAddition;
        try {
            // For example language "en" and key "3_2" give safety_info_en_3_2.pdf; the container
            // is made visible only after load returns without throwing.
            pdfAssetName = "safety_info_" + DelphinusApplication.getInstance(this).getLocale().getLanguage() + "_" + this.key + ".pdf";
            pdfView.fromAsset(pdfAssetName).defaultPage(1).load();
            pdfViewContainer.setVisibility(View.VISIBLE);
            FlurryAgentUtils.logEvent(this, "SaftyInfoDetailsScreen",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Viewed")
                            .put("ListItemName", this.key.toString())
                            .build());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            //the file was not found for the user locale, try using the default language
            try {
                // Same key with the defaultLanguage resource in place of the locale language.
                pdfAssetName = "safety_info_" + defaultLanguage + "_" + this.key + ".pdf";
                pdfView.fromAsset(pdfAssetName).defaultPage(1).load();
                pdfViewContainer.setVisibility(View.VISIBLE);
                FlurryAgentUtils.logEvent(this, "SaftyInfoDetailsScreen",
                        ImmutableMap.<String, String>builder()
                                .put("Action", "Viewed")
                                .put("ListItemName", this.key.toString())
                                .build());
            } catch (Exception e1) {
                e1.printStackTrace();
                // Neither asset loaded, so the part appended for this choice is cut from the key,
                // taking "3_2" back to "3" and leaving the sub-list path as it was.
                key = key.replace(key.indexOf(keyAddition), key.indexOf(keyAddition) + keyAddition.length(), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            key = key.replace(key.indexOf(keyAddition), key.indexOf(keyAddition) + keyAddition.length(), "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so taps are handled only while the activity is in
        // the foreground.
        registerForOnItemClickEvents();
        // Reopens a PDF that was showing before the pause, passing the saved key addition so a
        // failed reload can still undo it.
        if (pdfAssetName != null) {
            loadPdfAsset(pdfKeyAddition);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(safetyMenuClickedListener);
        }

    }

    @Override
    protected void clearAppAssistant() {
        //no prior context to remove
    }

    @Override
    protected boolean doOnBackPressed() {
        // Returns true to consume the press while any level below the top list is open; false lets
        // the base class handle back at the top.
        if (key.length() != 0){
            if (pdfViewContainer.getVisibility() == View.VISIBLE){
                pdfAssetName = null;
                pdfKeyAddition = null;
                pdfViewContainer.setVisibility(View.GONE);
                // Closing a top-level PDF clears the key; closing a PDF from a sub-list keeps the
                // part before the underscore, so "3_2" returns to "3" and the sub-list stays on
                // screen.
                if (key.indexOf("_") < 0){
                    //only on top level key
                    key = new StringBuffer();
                }else{
                    key = new StringBuffer(key.toString().split("_")[0]);

                }
            }else{
                // No PDF is open, so this closes the sub-list and restores the top-level entries.
                key = new StringBuffer();
                setToTopLevelMenu();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
        //no view restore
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        //nothing to do
        return false;
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

}
