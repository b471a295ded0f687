/*
 * Configures an activity's toolbar as its support action bar, with the app logo and a navigation
 * icon that carries a notification count badge. setUp must run first: it stores the activity,
 * finds the toolbar, loads the strings and reads the saved count, and setNotificationCount and
 * createOptionsMenu rely on all of these. The badge is a bitmap snapshot of an inflated layout, so
 * every count change rebuilds the icon, and the count is kept in the default shared preferences
 * under NOTIFICATION_COUNT. createOptionsMenu adds a help item for Assistable activities, and the
 * remaining helpers open dialogs, email, the login screen or another app's launch screen.
 */
package ie.velvinor.delphinus.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.joanzapata.iconify.IconDrawable;

import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.EULAViewerActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.ActionBarHelper;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.fonts.IcoMoonIcons;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class DelphinusActionBar {

    private AppCompatActivity activity;

    /**
     * The initial 2 is replaced in setUp by the saved value, which defaults to 0 when none has
     * been stored.
     */
    private int notificationCount = 2;
    private View countTextPanel;
    private TextView countText;
    private Toolbar toolbar;

    //Strings
    private String helpActionItem;
    private String backActionItem;


    /**
     * The context is not used; nothing is ready until setUp is called.
     */
    public DelphinusActionBar(Context context) {
    }

    private void initializeView(Activity activity) {
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private void initializeResources(Activity activity) {
        helpActionItem = activity.getResources().getString(R.string.helpActionItem);
        backActionItem = activity.getResources().getString(R.string.backActionItem);

    }

    public void setUp(AppCompatActivity activity) {
        this.activity = activity;
        // The toolbar has to be found before setSupportActionBar below, and the count has to be
        // read before the badge is built from it.
        initializeView(activity);
        initializeResources(activity);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        notificationCount = prefs.getInt("NOTIFICATION_COUNT", 0);
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(buildBadgedNavigationIcon());
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayUseLogoEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setLogo(R.drawable.launch_logo);
    }

    private Drawable buildBadgedNavigationIcon() {
        // Each call inflates a fresh layout and points countText and countTextPanel at it, so
        // those fields refer to the most recently built badge view.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.counter_menuitem_layout, null);
        countText = (TextView) view.findViewById(R.id.notificationCount);
        countTextPanel = view.findViewById(R.id.counterValuePanel);
        displayNewBadgeCount(notificationCount);
        // UNSPECIFIED specs with size 0 let the view take its natural size, and layout gives it
        // those bounds; without a size, the drawing cache has nothing to capture.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The drawing cache must be enabled for getDrawingCache to render the view into a bitmap;
        // it is switched off again once the bitmap has been created.
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return new BitmapDrawable(this.activity.getResources(), bitmap);
    }

    /**
     * Updates, saves and redraws in one step: commit writes synchronously, so the next setUp reads
     * the new value, and the icon is rebuilt because the old bitmap does not follow later view
     * changes.
     */
    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
        displayNewBadgeCount(notificationCount);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NOTIFICATION_COUNT", notificationCount);
        editor.commit();
        toolbar.setNavigationIcon(buildBadgedNavigationIcon());
    }

    private void displayNewBadgeCount(int notificationCount) {
        // Zero hides the badge entirely; any other value, negatives included, is shown as text, so
        // 3 shows "3".
        if (notificationCount == 0) {
            countTextPanel.setVisibility(View.GONE);
        } else {
            countTextPanel.setVisibility(View.VISIBLE);
            countText.setText("" + notificationCount);
        }
        ActionBarHelper.refreshActionBarMenu(this.activity);
    }

    public void createOptionsMenu(Menu menu, final Activity activity) {
        // Only Assistable activities get a help item; other activities get no menu entry from this
        // method.
        if (activity instanceof Assistable) {
            IconDrawable helpDrawable = new IconDrawable(activity, IcoMoonIcons.icm_help);
            helpDrawable.colorRes(R.color.burger_menu_help_icon);
            helpDrawable.actionBarSize();
            menu.add(helpActionItem).setIcon(helpDrawable).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    FlurryAgentUtils.logEvent(activity, "HelpButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", ((DelphinusActivity) activity).getFlurryEvent()).build());
                    // Help is shown only when the activity either does not implement
                    // ActionBarItemOnTapListener or its onActionBarItemTap returns true, and
                    // neither the weather container nor the panPan view is visible. The tap is
                    // logged before any of these checks.
                    if ((!(activity instanceof ActionBarItemOnTapListener) || ((ActionBarItemOnTapListener) activity).onActionBarItemTap())) {
                        if (!weatherOrPanPanVisible(activity)) {
                            ((Assistable) activity).displayHelp();
                        }
                    }
                    // Returning true marks the click as handled whether or not help was shown.
                    return true;
                }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    private boolean weatherOrPanPanVisible(Activity activity) {
        View weatherContainer = activity.findViewById(R.id.weatherContainer);
        View panPanView = activity.findViewById(R.id.panPan);
        // A view whose id is absent from the layout counts as not visible, and only VISIBLE
        // counts, not INVISIBLE or GONE.
        return ((weatherContainer != null && weatherContainer.getVisibility() == View.VISIBLE) ||
                (panPanView != null && panPanView.getVisibility() == View.VISIBLE));

    }


    private void showVersionDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View versionDialogView = inflater.inflate(R.layout.version_dialog_layout, null);
        TextView endUserLicenceTextView = (TextView) versionDialogView.findViewById(R.id.endUserLicenceTextView);
        TextView versionTextView = (TextView) versionDialogView.findViewById(R.id.versionTextView);
        String versionTemplate = activity.getString(R.string.versionName);
        // Stays Unknown when the package manager cannot find this package; otherwise the version
        // is inserted into the versionName string.
        String versionName = "Unknown";
        try {
            versionName = String.format(versionTemplate, activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionTextView.setText(versionName);
        builder.setView(versionDialogView);
        // show returns the dialog it created, and keeping that reference lets the click listeners
        // below dismiss it.
        final AlertDialog theDialog = builder.show();
        endUserLicenceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theDialog.dismiss();
                final Intent eulaIntent = new Intent(activity.getApplicationContext(), EULAViewerActivity.class);
                activity.startActivity(eulaIntent);
            }
        });

        Button versionDialogCancel = (Button) versionDialogView.findViewById(R.id.versionDialogCancel);

        versionDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theDialog.dismiss();
            }
        });

        TextView monitoringStatement = (TextView) versionDialogView.findViewById(R.id.monitoringStatement);
        final String monitoringEmailLink = activity.getString(R.string.monitoringEmailLink);

        // The statement is only clickable when monitoringEmailLink is a non-empty string.
        if (monitoringEmailLink != null && monitoringEmailLink.length() > 0) {
            monitoringStatement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contactSafeTrxTeam(activity, monitoringEmailLink, activity.getString(R.string.app_name));
                }
            });
        }

        final TextView privacyStatement = (TextView) versionDialogView.findViewById(R.id.privacyStatement);
        final String privacyStatementText = privacyStatement.getText().toString();
        Spannable privacyStatementSpan = new SpannableString(privacyStatementText);

        // Colours the tail of the statement: for a 40-character text and a privacyPolicyLength of
        // 14, the span runs from 25 to 40 and covers the last 15 characters.
        privacyStatementSpan.setSpan(new ForegroundColorSpan(Color.parseColor(activity.getString(R.string.safeTrxBlue))),
                privacyStatementText.length() - 1 - activity.getResources().getInteger(R.integer.privacyPolicyLength),
                privacyStatementText.length( ), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyStatement.setText(privacyStatementSpan);

        privacyStatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The privacy link is opened with ACTION_VIEW, so any app that handles the URI can
                // show it.
                theDialog.dismiss();
                Uri privacyCharterUri = Uri.parse(activity.getString(R.string.privacyCharterLink));
                Intent privacyCharterActivity = new Intent(Intent.ACTION_VIEW, privacyCharterUri);
                activity.startActivity(privacyCharterActivity);
            }
        });

    }

    private void contactSafeTrxTeam(Activity activity, String monitoringEmailLink, String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type asks for apps that handle email messages, and EXTRA_EMAIL
        // expects an array of recipients.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{monitoringEmailLink});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.emailSafeTrxChooserTitle)));
    }

    private void goToLoginScreen(Activity activity) {
        // Stored preferences are cleared before the login screen starts, and then a local
        // broadcast with the action safetrx.ACTION_LOGOUT goes to receivers registered in this
        // process.
        AppPreferences.getInstance(activity).clearOnLogout();
        final Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        activity.startActivity(intent);
        Intent logoutIntent = new Intent();
        logoutIntent.setAction("safetrx.ACTION_LOGOUT");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(logoutIntent);
    }

    private void showDialog(String message, DialogInterface.OnClickListener onClickListener, Activity activity) {
        // OK is the neutral button and runs the caller's listener; Cancel only dismisses the
        // dialog.
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(R.string.OK, onClickListener).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    public void startParentActivity(Context context, String parentPackage) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(parentPackage);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + parentPackage));
        }
        // FLAG_ACTIVITY_CLEAR_TOP is added to either intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
