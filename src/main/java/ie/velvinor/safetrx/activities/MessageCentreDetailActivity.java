/*
 * Shows one message centre broadcast passed in the intent and lets the user delete it from local
 * storage. doCreate reads the serialized broadcast extra and fills the date, title and body views
 * only when it is present. onResume lowers the displayed badge count and clears delivered push
 * notifications. deleteMessage logs an analytics event, deletes the broadcast by id in a
 * background task and finishes once that succeeds.
 */
package ie.velvinor.safetrx.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.onesignal.OneSignal;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.internal.DelphinusActionBar;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.safetrx.annotation.Nullable;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;

import java.util.Map;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class MessageCentreDetailActivity extends DelphinusRoboSherlockActivity implements Assistable
{

	private TextView dateTime;
	private TextView message;
	private TextView title;
	private TripDAO tripDAO;
	/**
	 * Null when the intent has no extras or no message extra. The views then keep their layout
	 * text, and no screen event name is set.
	 */
	@Nullable
	private SafeTrxBroadcast safeTrxBroadcast;

	private void initializeView() {

		dateTime = (TextView) findViewById(R.id.dateTime);
		title = (TextView) findViewById(R.id.title);
		message = (TextView) findViewById(R.id.message);
	}

	@Override
	public void doSetContentView() {

		setContentView(R.layout.activity_message_centre_detail);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {

		initializeView();

		tripDAO = TripDAO.getInstance(this);

		if (getIntent().getExtras() != null) {

			// The extra must hold a SafeTrxBroadcast, or the cast fails.
			safeTrxBroadcast = (SafeTrxBroadcast) getIntent().getSerializableExtra("safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE");
		}

		if (safeTrxBroadcast != null) {

			// The body text sits one level down, inside the broadcast's message object.
			dateTime.setText(DateTimeFormatter.formatForMessageCentre(safeTrxBroadcast.getCreatedDateTime()));
			title.setText(safeTrxBroadcast.getTitle());
			message.setText(safeTrxBroadcast.getMessage().getMessage());

			flurryEvent = "MessageCentreDetailScreen";
		}
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return false;
	}

	@Override
	protected boolean doOnBackPressed() {
		return false;
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The stored count is only read, never written back. For example, 3 shows a badge of 2,
		// and 0 leaves the badge as it is.
		int count = PreferenceManager.getDefaultSharedPreferences(this).getInt("NOTIFICATION_COUNT", 0);

		if(count > 0) {

			delphinusActionBar.setNotificationCount(count - 1); // Do not show the badge count for the notification for this open screen
		}

		OneSignal.clearOneSignalNotifications();
		updateNavigationMenuBadge();
	}

	/**
	 * Its public void (View) signature lets a layout click handler call it. The activity closes
	 * only after the delete task reports success.
	 */
	public void deleteMessage(View view) {

		Map<String, String> eventParams = ImmutableMap.<String, String>builder()
				.put("Action", "Pressed")
				.put("CurrentScreen", flurryEvent)
				.build();
		FlurryAgentUtils.logEvent(this, "DeleteMessageButton", eventParams);

		// Both error callbacks are empty, so a failed delete leaves the screen open with no
		// message.
		new DelphinusRoboAsyncTask<Void>(getApplicationContext(), new PostActionCommand() {

			@Override
			public void onError(String message) {

			}

			@Override
			public void onError(HttpStatus httpStatusCode, String message) {

			}

			@Override
			public void executeAction(Object result) {

				finish();
			}
		}){

			@Override
			public Void doCall() {
				// Runs off the main thread and deletes the row by the broadcast's _id.
				tripDAO.deleteBroadcast(safeTrxBroadcast.get_id());
				return null;
			}
		}.execute();
	}

	@Override
	protected void clearAppAssistant() {

		/*
		 * Intentionally does nothing
		 */
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {

		return false;
	}

	@Override
	public boolean ignoreNullUser() {

		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {

		/*
		 * Intentionally do nothing.
		 *
		 * In this case, the DelphinusRoboSherlockActivity parent
		 * implementation should never be called
		 */
	}
}
