/*
 * AppAndLinksActivity builds the whole list once in doCreate. It parses a bundled JSON resource
 * into AppAndLinks with Gson, then populate adds a heading view for each section, followed by a
 * row for each organisation. initializeView must run before populate, because populate appends to
 * the container that initializeView looks up. That lookup in turn needs the layout set in
 * doSetContentView. Each row carries its own LinkOnClickListener. When tapped, the listener logs
 * an analytics event naming the row and the current screen, then starts a view intent for the
 * organisation's url. The remaining overrides return fixed values or do nothing.
 */
package ie.velvinor.safetrx.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.AppAndLinkOrganisation;
import ie.velvinor.safetrx.model.AppAndLinkSection;
import ie.velvinor.safetrx.model.AppAndLinks;

import java.lang.ref.WeakReference;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

/**
 * The Apps and Links entry of the navigation drawer. It lists the sections of R.raw.app_and_links,
 * the same file the drawer reads to decide whether to offer this screen, each with its
 * organisations. Tapping an organisation opens its link.
 */
public class AppAndLinksActivity extends DelphinusRoboSherlockActivity {

    /**
     * The view that populate appends to, in order. It stays null until initializeView has run.
     */
    private LinearLayout appAndLinksContainer;

    private void initializeView() {
        appAndLinksContainer = (LinearLayout) findViewById(R.id.appAndLinksContainer);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_app_and_links);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        // This lookup comes first because populate adds every view to the container it finds.
        // findViewById returns null if the layout has not been set yet.
        initializeView();
        // This is the screen's analytics name, set on the inherited field.
        this.flurryEvent = "UsefulLinksListScreen";

        // Gson returns null for empty input. Both null checks below cover that case and a file
        // with no list, and either way the container stays empty.
        AppAndLinks appAndLinks = new Gson().fromJson(DelphinusApplication.resourceToString(this, R.raw.app_and_links), AppAndLinks.class);
        if (appAndLinks != null && appAndLinks.getList() != null) {
            populate(appAndLinks);
        }
    }

    /**
     * One heading per section, followed by one row per organisation. A section without
     * organisations shows only its heading.
     */
    private void populate(AppAndLinks appAndLinks) {
        LayoutInflater inflater = getLayoutInflater();
        for (AppAndLinkSection section : appAndLinks.getList()) {
            // Passing the container with attachToRoot false gives the view the container's layout
            // parameters without adding it. addView then places the heading right before its own
            // rows.
            TextView sectionView = (TextView) inflater.inflate(R.layout.activity_app_and_links_section, appAndLinksContainer, false);
            sectionView.setText(section.getSectionName());
            appAndLinksContainer.addView(sectionView);

            if (section.getAppAndLinkOrganisationList() != null) {
                for (AppAndLinkOrganisation organisation : section.getAppAndLinkOrganisationList()) {
                    TextView organisationView = (TextView) inflater.inflate(R.layout.activity_app_and_links_row, appAndLinksContainer, false);
                    organisationView.setText(organisation.getName());
                    // Each listener is bound to the organisation of its own row, so a tap opens
                    // that row's link.
                    organisationView.setOnClickListener(new LinkOnClickListener(this, organisation));
                    appAndLinksContainer.addView(organisationView);
                }
            }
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

    /**
     * Holds the activity weakly, so a row's listener does not keep a closed screen alive. The
     * link opens in whatever app handles it (the browser, or the store for an app's page).
     */
    private static final class LinkOnClickListener implements View.OnClickListener {
        /**
         * Only a weak reference is kept, so once the activity has been collected, get returns
         * null.
         */
        private WeakReference<Activity> activityWeakReference;
        private AppAndLinkOrganisation organisation;

        public LinkOnClickListener(Activity activity, AppAndLinkOrganisation organisation) {
            this.activityWeakReference = new WeakReference<Activity>(activity);
            this.organisation = organisation;
        }

        @Override
        public void onClick(View view) {
            // If the activity is gone, the tap does nothing: no event is logged and no intent is
            // started.
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                // The cast assumes the listener was created by a DelphinusActivity. ImmutableMap
                // rejects null values, so a null name or null flurry event throws here, before the
                // link is opened.
                FlurryAgentUtils.logEvent(activity, "LinkFollowed", ImmutableMap.<String, String>builder()
                        .put("ListItemName", organisation.getName())
                        .put("CurrentScreen", ((DelphinusActivity) activity).getFlurryEvent())
                        .build());
                // Logging comes before startActivity, so the event is recorded even if no app can
                // handle the parsed url.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(organisation.getUrl())));
            }
        }
    }
}
