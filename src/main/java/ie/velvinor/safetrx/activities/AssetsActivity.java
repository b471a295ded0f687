/*
 * Runs the screen for adding an asset, either by hand or by scanning a QR code. The manual button
 * opens ManageSingleAssetActivity with no data. The scan button starts a barcode scan, and the
 * scan result comes back through onActivityResult. There the text is checked by isValidQRCode,
 * turned into an Asset, checked again by Asset.isValidAssetId, and then passed to the same
 * single-asset screen.
 */
package ie.velvinor.safetrx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.ui.assistant.Assistable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import safetrx.R;

public class AssetsActivity extends DelphinusRoboSherlockActivity implements Assistable {

	public static final String HELP_SCREEN_MANAGE_ASSETS = "HELP_SCREEN_MANAGE_ASSETS";

	/**
	 * Matches any character that is not an ASCII letter or digit, so a single find() is enough to
	 * reject a string.
	 */
	private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("[^a-zA-Z0-9]");
	
	private String invalidAssetIdMessage;	
	private String invalidQRCodeMessage;

	/**
	 * Resources are read here rather than in field initialisers because getResources() needs the
	 * activity to be created first; doCreate calls this.
	 */
	private void initializeResources() {
		invalidAssetIdMessage = getResources().getString(R.string.invalidAssetIdQRMessage);
		invalidQRCodeMessage = getResources().getString(R.string.invalidQRCodeMessage);
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_manage_assets);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeResources();

		this.helpScreenName = HELP_SCREEN_MANAGE_ASSETS;
		this.flurryEvent = "AssetScreen";
	}
	
	@SuppressWarnings("unused")
	public void addNewAssetUsingQRScan(View view) {
		new IntentIntegrator(this).initiateScan();
	}
	
	@SuppressWarnings("unused")
	public void addNewAssetManually(View view) {
		Intent intent = new Intent(this, ManageSingleAssetActivity.class);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The barcode helper returns null when the result did not come from its scan request, so
		// results from other requests fall through untouched.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			String qrSt = scanResult.getContents();
			// No contents means no code was read, and nothing happens in that case.
			if (qrSt != null) {
				if(isValidQRCode(qrSt)) {	
					Asset asset = new Asset(qrSt);
					
					if(Asset.isValidAssetId(asset.getAssetId())) {
						Intent i = new Intent(this, ManageSingleAssetActivity.class);
						i.putExtra("safetrx.EXTRA_ASSET", asset);
						startActivity(i);
					} else {
						Toast.makeText(this, String.format(invalidAssetIdMessage), Toast.LENGTH_LONG).show();
						startActivity(new Intent(this, ManageSingleAssetActivity.class));
					}
				} else {
					Toast.makeText(this, String.format(invalidQRCodeMessage), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Accepts exactly one dash with a 4 to 6 character prefix and only letters and digits on both
	 * sides. For example, "ABCD-12x9" gives prefix "ABCD", combined "ABCD12x9", and passes.
	 * "AB-123" fails on length, and "ABCD-12 9" fails on the space.
	 */
	private static boolean isValidQRCode(String s) {
		String[] codeParts = s.split("-");
		// split drops trailing empty parts, so "ABCD-12-" would split into two parts; the endsWith
		// test rejects that case.
		if(codeParts.length != 2 || s.endsWith("-")) {
			return false;
		}
		
		String prefix = codeParts[0];
		String suffix = codeParts[1];
		
		if(prefix.length() < 4 || prefix.length() > 6) {
			return false;
		}
		
		String combined = prefix + suffix;
		Matcher matcher = ALPHANUMERIC_PATTERN.matcher(combined);
		
		return !matcher.find();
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
		return false; // do not consume back press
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
