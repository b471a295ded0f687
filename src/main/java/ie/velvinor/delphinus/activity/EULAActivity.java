/*
 * Shows the licence agreement and, when the user accepts, records the accepted version and moves
 * on to the next screen. accept chains three tasks: LoginTask with the stored credentials,
 * HasActiveTripTask for the logged-in user, and DeterminePostStartupActionTask, whose result class
 * is started and this screen finished. Missing credentials and login errors lead to LoginActivity.
 * When the server's active trip differs from the one stored in TripDAO, the user chooses between
 * continuing with it and logging in again. A local logout broadcast finishes the screen at any
 * time.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DeterminePostStartupActionTask;
import ie.velvinor.delphinus.task.HasActiveTripTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class EULAActivity extends AppCompatActivity 
{
	private TextView txt_eulaTitle;

	private AppPreferences prefs;
	/**
	 * Version code of the installed package, read in onCreate; it falls back to 1 if the package
	 * lookup fails.
	 */
	private int currentVersion;

	private TripDAO tripDAO;

	/**
	 * Registered in onCreate through LocalBroadcastManager and released in onDestroy.
	 */
	private BroadcastReceiver logoutBroadcastReceiver;

	private void initializeView()
	{
		txt_eulaTitle = (TextView) findViewById(R.id.txt_eulaTitle);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);
		 
		initializeView();

		tripDAO = TripDAO.getInstance(this);
		
		FlurryAgentUtils.logEvent(this, "EULAScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").build());
		
		registerForLogoutBroadcast();

		// eulaTitle is a format string whose placeholder takes the client name; the result is
		// parsed as HTML, so markup in the resource shows as styled text.
		Spanned spanned = Html.fromHtml(String.format(getString(R.string.eulaTitle), getString(R.string.client)));
		txt_eulaTitle.setText(spanned);
		prefs = AppPreferences.getInstance(this);
		
        try {
        	// Only versionCode is read; the GET_ACTIVITIES flag adds the activity list, which is
        	// not used here.
        	PackageInfo manager = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        	currentVersion = manager.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e) {
        	// this should never happen
        	currentVersion = 1;
        }	
	}
	
	private void registerForLogoutBroadcast()
	{
		IntentFilter filter = new IntentFilter();
		// Any in-process sender of this action closes the EULA screen; LocalBroadcastManager never
		// delivers broadcasts from other apps.
		filter.addAction("safetrx.ACTION_LOGOUT");
		logoutBroadcastReceiver = new BroadcastReceiver()
		{				
			@Override
			public void onReceive(Context context, Intent intent) 
			{
		        finish();
			}
		};
		
		LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy()
	{
		// LocalBroadcastManager is app-wide, so without this the receiver, and the activity it
		// refers to, would stay registered after destruction.
		unregisterFromLogoutBroadcast();
		super.onDestroy();
	}

	private void unregisterFromLogoutBroadcast()
	{
		if (logoutBroadcastReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
		}
	}
	
	public void accept(View v)
	{
		// remember this version
		try {
			// Records the installed version code as accepted; only versionCode is read, so the
			// flag value passed does not change what is stored.
			prefs.setAcceptedEULA(getPackageManager().getPackageInfo(getPackageName(), 1).versionCode);
    	} 
    	catch (PackageManager.NameNotFoundException e) {
    		// own package should always be found
    		e.printStackTrace();
    	}
		
		// log in with the stored credentials
		final String username = prefs.getUsername();
		String passwordHashB64 = prefs.getPassword();
		
		// Silent login needs both a stored username and a stored password; if either is null, the
		// user is sent to LoginActivity to enter them.
		if (prefs.getUsername() != null && prefs.getPassword() != null)
		{
			// Each task is started only from the success or conflict callback of the one before
			// it: login, then the active-trip check for the returned user, then the choice of next
			// screen.
			LoginTask loginTask = new LoginTask(
				EULAActivity.this,
				username, 
				passwordHashB64,
				new PostActionCommand<User>() {

					@Override
					public void executeAction(final User user) {
						// The user is stored application-wide before the trip check runs.
						DelphinusApplication.getInstance(EULAActivity.this).setUser(user);

						new HasActiveTripTask(EULAActivity.this, user.getUserId(), new PostActionCommand<String>() {

							@Override
							public void executeAction(String tripId) {
								getDeterminePostStartupActionTask(tripId, user.getUserId()).execute();
							}

							@Override
							public void onError(String errorMessage) {
								showDialog(errorMessage, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										final Intent intent = new Intent(EULAActivity.this, LoginActivity.class);
										startActivity(intent);
										dialog.dismiss();
									}
									
								});
							}

							@Override
							public void onError(HttpStatus statusCode, final String activeTripId) {
								// On CONFLICT the second argument is used as the server's active
								// trip id and compared with the trip this device stored for the
								// user.
								if (HttpStatus.CONFLICT.equals(statusCode))
								{
									String currentTripId = tripDAO.getActiveTripIdByUserId(user.getUserId());

									// For example, server id T1 and local T1 continue silently; a
									// local null or T2 shows the choice dialog, and so does a null
									// server id.
									if (activeTripId != null && activeTripId.equals(currentTripId))
									{
										getDeterminePostStartupActionTask(activeTripId, user.getUserId()).execute();
									}
									else
									{
										showActiveTripErrorDialog(new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();

												// Clears preferences the way logout does, then
												// restarts at LoginActivity and closes this screen.
												prefs.clearOnLogout();

												final Intent intent = new Intent(EULAActivity.this, LoginActivity.class);
												startActivity(intent);
												finish();
											}

										},
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
												// Startup continues with the server's trip id, not
												// the locally stored one.
												getDeterminePostStartupActionTask(activeTripId, user.getUserId()).execute();
											}
										});
									}
								}
								else
								{
									// Any status other than CONFLICT shows the generic login
									// error, and OK just closes this screen.
									showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											finish();
										}

									});
								}
							}

						}, getString(R.string.hasActiveTripProgress)).execute();
					}

					@Override
					public void onError(String errorMessage) {
						showDialog(errorMessage, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK opens LoginActivity; this screen is not finished, so it stays
								// beneath it.
								final Intent intent = new Intent(EULAActivity.this, LoginActivity.class);
								startActivity(intent);
							}

						});
					}

					@Override
					public void onError(HttpStatus statusCode, String message) {
						showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								final Intent intent = new Intent(EULAActivity.this, LoginActivity.class);
								// Status errors from login open LoginActivity with
								// showEmergencyButton set, unlike the message-only error above.
								intent.putExtra("showEmergencyButton", true);

								startActivity(intent);
							}

						});
					}

				},
				getString(R.string.loginProgress));
			loginTask.execute();
		}
		else
		{
			// launch login
			final Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Builds the task that picks the next screen. A CONFLICT means the trip was already closed,
	 * and the message tells apart closure by the operator ("OPERATOR CLOSED") from any other
	 * closure, after which trip creation is opened. Other errors show the login error, and OK
	 * opens login.
	 */
	private DeterminePostStartupActionTask getDeterminePostStartupActionTask(String activeTripId, final String userId) {
		return new DeterminePostStartupActionTask(EULAActivity.this, activeTripId, userId, new PostActionCommand<Class>() {

			@Override
			public void executeAction(Class nextActivity) {
				startNextActivity(nextActivity);
			}

			@Override
			public void onError(String errorMessage) {
				showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						final Intent intent = new Intent(EULAActivity.this, LoginActivity.class);
						intent.putExtra("showEmergencyButton", true);
						startActivity(intent);
						dialog.dismiss();
					}

				});
			}

			@Override
			public void onError(HttpStatus statusCode, String message) {
				if (HttpStatus.CONFLICT.equals(statusCode))
				{
					String errorMessage;

					// The match is exact and case-sensitive; calling equals on the literal also
					// handles a null message, which takes the member-closed branch.
					if ("OPERATOR CLOSED".equals(message))
					{
						errorMessage = getString(R.string.operatorAlreadyClosedTripMessage);
					}
					else
					{
						errorMessage = getString(R.string.memberAlreadyClosedTripMessage);
					}

					showDialog(errorMessage, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							startNextActivity(TripCreationActivity.class);
							dialog.dismiss();
						}

					});
				}
				else
				{
					onError(message);
				}
			}

			private void startNextActivity(Class nextActivity)
			{
				Intent intent = new Intent(EULAActivity.this, nextActivity);
				// REORDER_TO_FRONT brings an existing instance of the target activity forward
				// instead of stacking a new one; finish then removes the EULA screen from the back
				// stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				startActivity(intent);
				finish();
			}

		}, getString(R.string.hasActiveTripProgress));
	}

	private void showDialog(String message, DialogInterface.OnClickListener positiveButton) {
		// Task callbacks can arrive after the activity has begun finishing, when showing a dialog
		// can fail for lack of a window, so the dialog is skipped then.
		if (!isFinishing())
		{
			// Every dialog here has the login error title and a single neutral OK button that runs
			// the given listener.
			new AlertDialog.Builder(EULAActivity.this)
				.setTitle(R.string.loginErrorTitle)
				.setMessage(message)
				.setNeutralButton(R.string.OK, positiveButton)
				.create().show();
		}
	}

	private void showActiveTripErrorDialog(
			DialogInterface.OnClickListener deletePreviousSessionButton,
			DialogInterface.OnClickListener confirmResumeButton) {
		// Not cancelable, so back or a touch outside cannot close it; the user must pick one of
		// the two buttons, whose actions the caller supplies.
		AlertDialog dialog = new AlertDialog.Builder(EULAActivity.this)
				.setMessage(R.string.activeTripErrorMessage)
				.setTitle(R.string.activeTripErrorTitle)
				.setNegativeButton(R.string.cancel, deletePreviousSessionButton)
				.setPositiveButton(R.string.endTrip, confirmResumeButton)
				.setCancelable(false).create();
		dialog.show();
	}
}
