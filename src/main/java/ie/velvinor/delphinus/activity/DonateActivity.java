/*
 * Lets the user donate by sending a fixed SMS, taken from string resources, to a donation number,
 * then reacts to the send result. donate builds a broadcast PendingIntent limited to this package,
 * registers sentReceiver for the same action and hands both to SmsManager. The receiver shows a
 * thank-you fade on success, or one failure dialog per attempt on the listed errors. When the
 * device's SIM operator is not supported, doCreate shows a message linking to an alternative
 * donation site and makes the button close the screen instead. onPause unregisters the receiver,
 * so a result is handled only if it arrives before the screen is paused.
 */
package ie.velvinor.delphinus.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.util.SpannableUtils;

import safetrx.R;

public class DonateActivity extends DelphinusRoboSherlockActivity
{
	/**
	 * Action name shared by the PendingIntent built in donate and the IntentFilter of
	 * sentReceiver; both must use this exact string or the send result never reaches the receiver.
	 */
	public static final String SAFETRX_DONATION_SENT = "safetrx.donation_sent";

	private Button donateBtn;
	private TextView donateText;
	
	private String donateNumber;
	private String donateSmsMessage;
	
	private String altDonationUrl;

	private String donateNotAvailableMessage;
	
	/**
	 * Reset at the start of each donate call and set when a failure dialog opens, so one attempt
	 * shows at most one failure dialog even if several error results arrive.
	 */
	private boolean dialogShown;

	/**
	 * Created by donate only when null and registered on every donate call; onPause unregisters it
	 * and sets it back to null, so the next donate builds a new one.
	 */
	private BroadcastReceiver sentReceiver;

	private void initializeResources()
	{
		donateNumber = getResources().getString(R.string.donateNumber);
		donateSmsMessage = getResources().getString(R.string.donateSmsMessage);
		altDonationUrl = getResources().getString(R.string.altDonationUrl);
		donateNotAvailableMessage = getResources().getString(R.string.donateNotAvailable);
	}
	
	private void initializeView()
	{
		donateBtn = (Button) findViewById(R.id.donatebtn);
		donateText = (TextView) findViewById(R.id.donateText);		
	}
	
	@Override
	public void doSetContentView() {
		setContentView(R.layout.donate_layout);
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) { }

	@Override
	public void doCreate(Bundle savedInstanceState)
	{
		initializeView();
		initializeResources();
		flurryEvent = "DonateScreen";
		
		// do we support this operator/sim card/device?
		if (!DelphinusApplication.getInstance(this).deviceSimOperatorSupported())
		{
			// no, so show the message with a link to the alternative donation site
			donateText.setAutoLinkMask(Linkify.WEB_URLS);
			// The link colour comes from a string resource, so it must parse as a colour such as
			// #RRGGBB, or parseColor throws IllegalArgumentException.
			donateText.setLinkTextColor(Color.parseColor(this.getResources().getString(R.string.safeTrxBlue)));
			// donateNotAvailable is a format string whose placeholder takes the alternative
			// donation URL, which the WEB_URLS mask then turns into a link.
			donateText.setText(String.format(donateNotAvailableMessage, altDonationUrl));
			SpannableUtils.removeUnderlines((Spannable) donateText.getText());
			// On an unsupported operator the button only closes the screen, so no SMS is sent from
			// this path.
			donateBtn.setText(R.string.okBtnLabel);
			donateBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The null check skips the call when donate was never pressed, because unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		if (sentReceiver != null)
		{
			unregisterReceiver(sentReceiver);
			sentReceiver = null;
		}
	}

	@Override
	protected void clearAppAssistant() 
	{ }

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected boolean doOnBackPressed() { 
		return false;
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}
	
	@Override
	public boolean ignoreNullUser()
	{
		return true;
	}
	
	public void donate(View v)
	{
		dialogShown = false;
		PendingIntent pi;
		Intent intent = new Intent(SAFETRX_DONATION_SENT);
		// Limits the broadcast to this app's package, so only its own receiver gets the send
		// result.
		intent.setPackage(getPackageName());
		// Android 12 and later require every PendingIntent to state its mutability; with request
		// code 0 and FLAG_UPDATE_CURRENT, every send reuses the same PendingIntent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else {
			pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		if (sentReceiver == null)
		{
			sentReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context arg0, Intent arg1)
				{
					// SmsManager sets this result code on the sent broadcast; any code not listed
					// here is ignored and shows no dialog.
					switch (getResultCode())
					{
						case Activity.RESULT_OK:
							showThankYou();
							break;
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							showSmsNotSentDialog();
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:
							showSmsNotSentDialog();
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:
							showSmsNotSentDialog();
							break;
						case SmsManager.RESULT_ERROR_NO_SERVICE:
							showSmsNotSentDialog();
							break;
					}
				}
			};
		}
		registerReceiver(sentReceiver, new IntentFilter(SAFETRX_DONATION_SENT));

		SmsManager sms = SmsManager.getDefault();
		// A null service centre uses the default one; the null delivery intent means only the sent
		// status is reported, not delivery to the recipient.
		sms.sendTextMessage(donateNumber, null, donateSmsMessage, pi, null);
	}

	private void showSmsNotSentDialog() {
		if (!dialogShown)
		{
			dialogShown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.failedToDonateMessage).setTitle(R.string.failedToDonateTitle)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}



	private void showThankYou() {
		// Each view fades out, swaps its content in onAnimationEnd, then fades back in; clearing
		// the listener before the fade-in stops onAnimationEnd from running again when alpha
		// returns to 1.
		donateText.animate().alpha(0).setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) { }
			
			@Override
			public void onAnimationRepeat(Animator animation) { }
			
			@Override
			public void onAnimationEnd(Animator animation) {
				donateText.setText(R.string.donateThankYouMessage);				
				SpannableUtils.removeUnderlines((Spannable) donateText.getText());
				donateText.animate().setListener(null).alpha(1);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) { }

		});
		
		donateBtn.animate().alpha(0).setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) { }
			
			@Override
			public void onAnimationRepeat(Animator animation) { }
			
			@Override
			public void onAnimationEnd(Animator animation) {
				donateBtn.setText(R.string.closeBtnLabel);
				donateBtn.animate().setListener(null).alpha(1);
				// After the thank-you, the button no longer sends anything and only closes the
				// screen.
				donateBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {					
						finish();
					}
				});
			}
			
			@Override
			public void onAnimationCancel(Animator animation) { }

		});	
	}
}
