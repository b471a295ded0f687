/*
 * Shows a help centre of FAQ questions and answers read from string-array resources, using one
 * ListView whose backing list is refilled in place to step between three levels: the top six
 * questions, the main headings, and the questions under one heading. Row clicks come back as local
 * broadcasts carrying a position, because the adapter is handed the same LocalBroadcastManager.
 * The receiver and doOnBackPressed both work out the current level by comparing the list's first
 * entry with the first entry of each known array, then either refill the list or show one question
 * and answer in a scrolling text pane. The "more FAQs" handler opens a web link, the headings menu
 * or a language-specific PDF asset instead. doCreate must load views and resources before the list
 * is first filled, and the receiver is only registered between onResume and onPause.
 */
package ie.velvinor.safetrx.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.widget.HelpCentreListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class HelpCentreActivity extends DelphinusRoboSherlockActivity {

    /**
     * Backing list shared with the adapter; every level change clears and refills this same
     * instance, so the adapter needs only notifyDataSetChanged rather than a new list.
     */
    private List<String> help_centre_menu;
    private ListView helpCentreListView;
    private HelpCentreListAdapter helpCentreListAdapter;
    private ScrollView helpCentreTextContainer;
    private TextView helpCentreTextViewQuestion;
    private TextView helpCentreTextViewAnswer;

    /**
     * Question and answer arrays of the heading last chosen, set in the receiver's switch and read
     * when a row of that lower-level list is tapped; both stay null until a heading has been
     * chosen.
     */
    private String[] activeQuestionList;
    private String[] activeAnswerList;

    private String[] faqs_top_6_questions;
    private String[] faqs_top_6_answers;
    private String[] faqs_main_headings;
    /**
     * Keys matched by the receiver's switch, read at the same position as the tapped heading, so
     * this array must line up entry for entry with faqs_main_headings.
     */
    private String[] faqs_main_headings_ref;
    private String[] faqs_install_setup_questions;
    private String[] faqs_install_setup_answers;
    private String[] faqs_your_account_questions;
    private String[] faqs_your_account_answers;
    private String[] faqs_emergency_and_assistance_calling_questions;
    private String[] faqs_emergency_and_assistance_calling_answers;
    private String[] faqs_sail_plan_mode_questions;
    private String[] faqs_sail_plan_mode_answers;
    private String[] faqs_track_only_mode_questions;
    private String[] faqs_track_only_mode_answers;
    private String[] faqs_group_activity_questions;
    private String[] faqs_group_activity_answers;
    private String[] faqs_smart_alert_network_questions;
    private String[] faqs_smart_alert_network_answers;
    private String[] faqs_trip_sharing_questions;
    private String[] faqs_trip_sharing_answers;
    private String[] faqs_divers_down_questions;
    private String[] faqs_divers_down_answers;
    private String[] faqs_incident_photos_questions;
    private String[] faqs_incident_photos_answers;
    private String[] faqs_technical_information_questions;
    private String[] faqs_technical_information_answers;
    private String[] faqs_troubleshooting_gps_issues_questions;
    private String[] faqs_troubleshooting_gps_issues_answers;
    private String[] faqs_useful_tips_questions;
    private String[] faqs_useful_tips_answers;

    /**
     * When this resource string is non-empty, the "more FAQs" handler opens it in a browser
     * instead of showing headings or the PDF.
     */
    private String faqLink;

    private LinearLayout buttonContainer;

    private PDFView pdfView;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Must run after doSetContentView has inflated the layout, or each findViewById here returns
     * null.
     */
    private void initializeView()
    {
        helpCentreListView = (ListView) findViewById(R.id.helpCentreListView);
        helpCentreTextContainer = (ScrollView) findViewById(R.id.helpCentreContainer);
        helpCentreTextViewQuestion = (TextView) findViewById(R.id.helpCentreTextViewQuestion);
        helpCentreTextViewAnswer = (TextView) findViewById(R.id.helpCentreTextViewAnswer);
        buttonContainer = (LinearLayout)findViewById(R.id.buttonContainer);
        pdfView = (PDFView) findViewById(R.id.pdfView);
    }

    /**
     * Each questions array is paired with an answers array read at the same index, so paired
     * arrays must have equal lengths.
     */
    private void initializeResources()
    {
        faqs_top_6_questions = getResources().getStringArray(R.array.faqs_top_6_questions);
        faqs_top_6_answers = getResources().getStringArray(R.array.faqs_top_6_answers);

        faqs_main_headings = getResources().getStringArray(R.array.faqs_main_headings);
        faqs_main_headings_ref = getResources().getStringArray(R.array.faqs_main_headings_ref);

        faqs_install_setup_questions = getResources().getStringArray(R.array.faqs_install_setup_questions);
        faqs_install_setup_answers = getResources().getStringArray(R.array.faqs_install_setup_answers);

        faqs_your_account_questions = getResources().getStringArray(R.array.faqs_your_account_questions);
        faqs_your_account_answers = getResources().getStringArray(R.array.faqs_your_account_answers);

        faqs_emergency_and_assistance_calling_questions = getResources().getStringArray(R.array.faqs_emergency_and_assistance_calling_questions);
        faqs_emergency_and_assistance_calling_answers = getResources().getStringArray(R.array.faqs_emergency_and_assistance_calling_answers);

        faqs_sail_plan_mode_questions = getResources().getStringArray(R.array.faqs_sail_plan_mode_questions);
        faqs_sail_plan_mode_answers = getResources().getStringArray(R.array.faqs_sail_plan_mode_answers);

        faqs_track_only_mode_questions = getResources().getStringArray(R.array.faqs_track_only_mode_questions);
        faqs_track_only_mode_answers = getResources().getStringArray(R.array.faqs_track_only_mode_answers);

        faqs_group_activity_questions = getResources().getStringArray(R.array.faqs_group_activity_questions);
        faqs_group_activity_answers = getResources().getStringArray(R.array.faqs_group_activity_answers);

        faqs_smart_alert_network_questions = getResources().getStringArray(R.array.faqs_smart_alert_network_questions);
        faqs_smart_alert_network_answers = getResources().getStringArray(R.array.faqs_smart_alert_network_answers);

        faqs_trip_sharing_questions = getResources().getStringArray(R.array.faqs_trip_sharing_questions);
        faqs_trip_sharing_answers = getResources().getStringArray(R.array.faqs_trip_sharing_answers);

        faqs_divers_down_questions = getResources().getStringArray(R.array.faqs_divers_down_questions);
        faqs_divers_down_answers = getResources().getStringArray(R.array.faqs_divers_down_answers);

        faqs_incident_photos_questions = getResources().getStringArray(R.array.faqs_incident_photos_questions);
        faqs_incident_photos_answers = getResources().getStringArray(R.array.faqs_incident_photos_answers);

        faqs_technical_information_questions = getResources().getStringArray(R.array.faqs_technical_information_questions);
        faqs_technical_information_answers = getResources().getStringArray(R.array.faqs_technical_information_answers);

        faqs_troubleshooting_gps_issues_questions = getResources().getStringArray(R.array.faqs_troubleshooting_gps_issues_questions);
        faqs_troubleshooting_gps_issues_answers = getResources().getStringArray(R.array.faqs_troubleshooting_gps_issues_answers);

        faqs_useful_tips_questions = getResources().getStringArray(R.array.faqs_useful_tips_questions);
        faqs_useful_tips_answers = getResources().getStringArray(R.array.faqs_useful_tips_answers);

        faqLink = getResources().getString(R.string.faqLink);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_help_centre_layout);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {

        // Views and resources are loaded first because setToTopLevelMenu reads
        // faqs_top_6_questions and the receiver uses the view fields.
        initializeView();

        initializeResources();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        help_centre_menu = new ArrayList<>();

        // Runs before the adapter exists, so its null check skips notifyDataSetChanged and the
        // adapter simply starts out with the filled list.
        setToTopLevelMenu();

        helpCentreListAdapter = new HelpCentreListAdapter(this,
                R.layout.help_centre_list_row, help_centre_menu, localBroadcastManager);

        helpCentreListView.setAdapter(helpCentreListAdapter);

        flurryEvent = "HelpCentreListScreen";
    }

    /**
     * Setting the list to the top six questions also marks the top level, since later checks
     * compare help_centre_menu.get(0) with faqs_top_6_questions[0].
     */
    private void setToTopLevelMenu()
    {
        help_centre_menu.clear();
        help_centre_menu.addAll(Arrays.asList(faqs_top_6_questions));

        if(helpCentreListAdapter!=null){
            helpCentreListAdapter.notifyDataSetChanged();
        }
    }

    private void setToHeadingLevelMenu()
    {
        help_centre_menu.clear();
        help_centre_menu.addAll(Arrays.asList(faqs_main_headings));

        if(helpCentreListAdapter!=null){
            helpCentreListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Used for every per-heading list; the level is then recognised in doOnBackPressed by the
     * first entry matching the first question of one of the heading arrays.
     */
    private void setToLowerLevelMenu(String arry[])
    {
        help_centre_menu.clear();
        help_centre_menu.addAll(Arrays.asList(arry));

        if(helpCentreListAdapter!=null){
            helpCentreListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles row clicks broadcast by the adapter, branching on which level the list currently
     * shows.
     */
    private BroadcastReceiver helpCentreMenuClickedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra gives -1, and any array lookup below with that index throws
            // ArrayIndexOutOfBoundsException.
            final int position = intent.getIntExtra("safetrx.EXTRA_HELP_CENTRE_POSITION", -1);

            // The level test reads index 0 of the list and of the arrays, so the list and the
            // arrays compared must be non-empty, and different levels must not begin with the same
            // string.
            if(help_centre_menu.get(0).equals(faqs_top_6_questions[0]))
            {
                // At the top level a tap shows the answer directly: the list and buttons are
                // hidden and the text pane replaces them. For example, position 2 shows
                // faqs_top_6_questions[2] with faqs_top_6_answers[2].
                helpCentreListView.setVisibility(View.GONE);

                buttonContainer.setVisibility(View.GONE);

                helpCentreTextContainer.setVisibility(View.VISIBLE);
                helpCentreTextViewQuestion.setText(faqs_top_6_questions[position]);
                helpCentreTextViewAnswer.setText(faqs_top_6_answers[position]);

                FlurryAgentUtils.logEvent(HelpCentreActivity.this,
                        "HelpCentreItemButton", ImmutableMap.<String, String>builder()
                                .put("Action","Pressed")
                                .put("CurrentScreen","HelpCentreListScreen")
                                .put("ListItemName", faqs_top_6_questions[position])
                                .build());

            }
            else if (help_centre_menu.get(0).equals(faqs_main_headings[0]))
            {

                // The switch is on the ref key, not the displayed heading. A key matching no case
                // leaves the list and the active arrays unchanged, but the tap is still logged
                // below.
                switch (faqs_main_headings_ref[position])
                {
                    case "install and setup":

                        // The list is refilled before the active arrays are set; both happen
                        // within this one call, so the next tap sees the new list and the matching
                        // answers together.
                        setToLowerLevelMenu(faqs_install_setup_questions);

                        activeQuestionList = faqs_install_setup_questions;
                        activeAnswerList = faqs_install_setup_answers;

                        break;

                    case "your account":

                        setToLowerLevelMenu(faqs_your_account_questions);

                        activeQuestionList = faqs_your_account_questions;
                        activeAnswerList = faqs_your_account_answers;

                        break;

                    case "emergency and assistance call":

                        setToLowerLevelMenu(faqs_emergency_and_assistance_calling_questions);

                        activeQuestionList = faqs_emergency_and_assistance_calling_questions;
                        activeAnswerList = faqs_emergency_and_assistance_calling_answers;

                        break;

                    case "sail plan":

                        setToLowerLevelMenu(faqs_sail_plan_mode_questions);

                        activeQuestionList = faqs_sail_plan_mode_questions;
                        activeAnswerList = faqs_sail_plan_mode_answers;

                        break;

                    case "track only":

                        setToLowerLevelMenu(faqs_track_only_mode_questions);

                        activeQuestionList = faqs_track_only_mode_questions;
                        activeAnswerList = faqs_track_only_mode_answers;

                        break;

                    case "group activity":

                        setToLowerLevelMenu(faqs_group_activity_questions);

                        activeQuestionList = faqs_group_activity_questions;
                        activeAnswerList = faqs_group_activity_answers;

                        break;

                    case "smart alert network":

                        setToLowerLevelMenu(faqs_smart_alert_network_questions);

                        activeQuestionList = faqs_smart_alert_network_questions;
                        activeAnswerList = faqs_smart_alert_network_answers;

                        break;

                    case "trip sharing":

                        setToLowerLevelMenu(faqs_trip_sharing_questions);

                        activeQuestionList = faqs_trip_sharing_questions;
                        activeAnswerList = faqs_trip_sharing_answers;

                        break;

                    case "divers down":

                        setToLowerLevelMenu(faqs_divers_down_questions);

                        activeQuestionList = faqs_divers_down_questions;
                        activeAnswerList = faqs_divers_down_answers;

                        break;

                    case "incident photos":

                        setToLowerLevelMenu(faqs_incident_photos_questions);

                        activeQuestionList = faqs_incident_photos_questions;
                        activeAnswerList = faqs_incident_photos_answers;

                        break;

                    case "technical information":

                        setToLowerLevelMenu(faqs_technical_information_questions);

                        activeQuestionList = faqs_technical_information_questions;
                        activeAnswerList = faqs_technical_information_answers;

                        break;

                    case "troubleshooting":

                        setToLowerLevelMenu(faqs_troubleshooting_gps_issues_questions);

                        activeQuestionList = faqs_troubleshooting_gps_issues_questions;
                        activeAnswerList = faqs_troubleshooting_gps_issues_answers;

                        break;

                    case "useful tips":

                        setToLowerLevelMenu(faqs_useful_tips_questions);

                        activeQuestionList = faqs_useful_tips_questions;
                        activeAnswerList = faqs_useful_tips_answers;

                        break;

                }

                FlurryAgentUtils.logEvent(HelpCentreActivity.this,
                        "HelpCentreItemButton", ImmutableMap.<String, String>builder()
                                .put("Action","Pressed")
                                .put("CurrentScreen","HelpCentreListScreen")
                                .put("ListItemName", faqs_main_headings_ref[position])
                                .build());
            }
            else
            {
                // Any list that is neither the top six nor the headings is treated as the lower
                // level, whose contents come from activeQuestionList and activeAnswerList.
                helpCentreListView.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);

                helpCentreTextContainer.setVisibility(View.VISIBLE);
                helpCentreTextViewQuestion.setText(activeQuestionList[position]);
                helpCentreTextViewAnswer.setText(activeAnswerList[position]);

                FlurryAgentUtils.logEvent(HelpCentreActivity.this,
                        "HelpCentreItemButton", ImmutableMap.<String, String>builder()
                                .put("Action","Pressed")
                                .put("CurrentScreen","HelpCentreListScreen")
                                .put("ListItemName", activeQuestionList[position])
                                .build());
            }

        }
    };

    /**
     * Registered in onResume and removed in onPause, so clicks are only handled while the activity
     * is in the foreground.
     */
    private void registerForOnItemClickEvents()
    {
        localBroadcastManager.registerReceiver(helpCentreMenuClickedListener,
                new IntentFilter("safetrx.ACTION_HELP_CENTRE_POSITION"));
    }

    /**
     * Logs the button press before starting the support form screen.
     */
    public void launchSupportForm(View view){

        FlurryAgentUtils.logEvent(HelpCentreActivity.this,
                "CustomerSupportFormButton", ImmutableMap.<String, String>builder()
                        .put("Action","Pressed")
                        .put("CurrentScreen","HelpCentreListScreen")
                        .build());

        Intent intent = new Intent(HelpCentreActivity.this, CustSupportFormActivity.class);
        startActivity(intent);
    }

    @Override protected void clearAppAssistant(){}

    @Override
    protected void onResume()
    {
        super.onResume();

        registerForOnItemClickEvents();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The manager is assigned in doCreate; the null check covers onPause running when doCreate
        // has not assigned it.
        if(localBroadcastManager !=null)
            localBroadcastManager.unregisterReceiver(helpCentreMenuClickedListener);
    }

    /**
     * Returns true when the back press was consumed here; the return value is handed back to the
     * base class. The PDF check comes first because the PDF is shown over the list without
     * changing the list's contents.
     */
    @Override
    protected boolean doOnBackPressed() {

        boolean handled = false;

        // If PDF view is visible then navigate away from this.
        if (pdfView.getVisibility() == View.VISIBLE) {
            // The list still holds the entries it had when the PDF was opened, so only visibility
            // is restored.
            pdfView.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
            helpCentreListView.setVisibility(View.VISIBLE);

            handled = true;
        }
        // Otherwise deal with all the menu shenanigans.
        else {
            // handle if on the top level menu
            if (help_centre_menu.get(0).equals(faqs_top_6_questions[0])) {
                // With an answer showing, only the buttons are restored here; the final block
                // below hides the answer and shows the list. With no answer showing, the activity
                // finishes.
                if(helpCentreTextContainer.getVisibility()==View.VISIBLE)
                {
                    buttonContainer.setVisibility(View.VISIBLE);
                }
                else
                    finish();

                handled = true;
            }
            // handle if on the headings level menu
            else if (help_centre_menu.get(0).equals(faqs_main_headings[0])) {
                // From headings, back returns to the top six questions and restores the buttons
                // that showHeadings hid.
                setToTopLevelMenu();

                buttonContainer.setVisibility(View.VISIBLE);

                handled = true;
            }
            // handle if on the lower level menu from the headings menus
            else if (help_centre_menu.get(0).equals(faqs_install_setup_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_your_account_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_emergency_and_assistance_calling_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_sail_plan_mode_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_track_only_mode_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_group_activity_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_smart_alert_network_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_trip_sharing_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_divers_down_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_incident_photos_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_technical_information_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_troubleshooting_gps_issues_questions[0]) ||
                    help_centre_menu.get(0).equals(faqs_useful_tips_questions[0]))
            {
                // On a lower-level list with no answer showing, back goes up to headings. With an
                // answer showing nothing happens here, and the final block returns to the same
                // lower-level list.
                if(helpCentreTextContainer.getVisibility()==View.GONE)
                {
                    setToHeadingLevelMenu();
                    handled = true;
                }
            }

            // If an answer is showing, go back to the list.
            if (helpCentreTextContainer.getVisibility() == View.VISIBLE) {
                // This block runs after every level branch above, so one back press with an answer
                // showing always returns to the list the answer came from.
                helpCentreTextContainer.setVisibility(View.GONE);
                helpCentreListView.setVisibility(View.VISIBLE);

                handled = true;
            }
        }

        return handled;
    }

    /**
     * Chooses one of three targets in order: a non-empty faqLink, then the headings menu if any
     * headings exist, then the bundled PDF.
     */
    public void showHeadings(View view)
    {
        FlurryAgentUtils.logEvent(HelpCentreActivity.this,
                "MoreFAQsButton", ImmutableMap.<String, String>builder()
                        .put("Action","Pressed")
                        .put("CurrentScreen","HelpCentreListScreen")
                        .build());

        if( !faqLink.equals("") ) {
            launchWebIntent(faqLink);
        }
        else {
            // An empty headings array would make every index-0 level check fail, so this case
            // shows the PDF instead of an empty heading list.
            if( faqs_main_headings.length!=0 ) {
                buttonContainer.setVisibility(View.GONE);

                setToHeadingLevelMenu();
            }
            else {
                // The list and buttons are hidden so the PDF view is the only content;
                // doOnBackPressed restores both.
                helpCentreListView.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);

                loadPdf("faq");
            }
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it; this activity's state is left
     * unchanged.
     */
    private void launchWebIntent(String url)
    {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        startActivity(intent);
    }

    /**
     * Builds the asset name from the base name and the app locale's language code, for example
     * "faq" with language "en" gives "faq_en.pdf".
     */
    private void loadPdf(String baseName)
    {
        DelphinusApplication app = DelphinusApplication.getInstance(this);
        String userLanguage = app.getLocale().getLanguage();
        String pdfFileName = baseName + "_" + userLanguage + ".pdf";

        // Loads from the assets folder and starts at page index 1, as passed to defaultPage.
        pdfView.fromAsset(pdfFileName).defaultPage(1).load();
        pdfView.useBestQuality(true);
        pdfView.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing is restored, so after the activity is recreated doCreate's setToTopLevelMenu leaves
     * it at the top six questions.
     */
    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public boolean ignoreNullUser(){
        return false;
    }

    @Override
    protected boolean doInitialiseHelpScreen(){
        return false;
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) { return true;  }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) { return false; }
}
