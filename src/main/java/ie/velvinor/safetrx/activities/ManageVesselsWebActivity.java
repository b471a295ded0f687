/*
 * Hosts the server's vessel registration web form in a WebView, prepares it with cookies and an
 * Authorization header, and links the page's image uploads and save results back to native code.
 * doCreate first asks the service for a one-time vessel token. loadWebForm then sets the cookies
 * (token or Basic credentials, user id, role, language, optional vessel id) and loads the page,
 * optionally at the checklist anchor. An upload request from the page parks its ValueCallback in
 * mUploadMessage or mFilePathCallback and opens a gallery/camera chooser, and onActivityResult
 * answers and clears that callback. A save reported through the JavaScript bridge starts a fresh
 * login to reload the user's vessels before finishing with RESULT_OK.
 */
package ie.velvinor.safetrx.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.BitmapUtils;
import ie.velvinor.safetrx.annotation.Nullable;
import ie.velvinor.safetrx.widget.SafeTrxJSInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpStatus;
import org.springframework.util.FileCopyUtils;

import safetrx.R;

public class ManageVesselsWebActivity extends DelphinusRoboSherlockActivity implements Assistable
{

	/**
	 * Key of this screen's assistant help page, used by doCreate, displayHelp and initHelpScreen.
	 */
	public static final String HELP_SCREEN_MANAGE_VESSELS = "HELP_SCREEN_MANAGE_VESSELS";
	/**
	 * Set in initializeResources. safetrxServerUrl is the page base, the cookie URL and the
	 * reference that isServerUrl compares against.
	 */
	private String safetrxServerUrl, baseMobileServicesUrl;
	/**
	 * The language sent to the page is either this value or "en".
	 */
	public String defaultLanguage;
	private static final String CAMERA_DIR = "/dcim/";
	private static final int INPUT_FILE_REQUEST_CODE = 1;
	private Uri mCapturedImageURI;
	private File photoFile;
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Null means a new vessel is being added; otherwise it is sent to the server for the token and
	 * as the safetrxVesselId cookie.
	 */
	@Nullable
	private String vesselId;
	/**
	 * True opens the form straight at CHECKLIST_PAGE and stops doOnBackPressed from sending the
	 * page back to the details view.
	 */
	@Nullable
	private boolean showChecklistPage;
	/**
	 * URL fragment appended to the form URL, and also searched for in loaded URLs to detect the
	 * checklist view.
	 */
	public static final String CHECKLIST_PAGE = "#ChecklistPage";
	private String capturedImageFilePath;

	/**
	 * Returns true when back is handled here. The TRACK_ME extra is re-read on every press. If the
	 * user reached the checklist from the details view, the page's own vesselDetailsPage script is
	 * run instead of leaving. For example, opened without the checklist extra, the user moves to
	 * the checklist, onPageFinished clears onBasePage, and the first back runs the script and
	 * returns true.
	 */
	@Override
	protected boolean doOnBackPressed() {

		boolean returnValue = false;
		if(getIntent().hasExtra("safetrx.TRACK_ME_EXTRA")){
			returnToTrackMe = getIntent().getBooleanExtra("safetrx.TRACK_ME_EXTRA", false);
		}

		if(webView.getUrl() != null && webView.getUrl().contains(CHECKLIST_PAGE) && (!showChecklistPage ) && (!onBasePage)) {

			webView.loadUrl("javascript:vesselDetailsPage()");

			// Without resetting the flag, each later back press would run the script again while
			// the URL still carries the anchor.
			onBasePage = true;
			returnValue = true;
		}
		if(returnToTrackMe){
			// refreshUserDetails ends the activity itself, so true stops the default back
			// handling.
			refreshUserDetails();
			returnValue = true;
		}
		return returnValue;
	}
	/**
	 * The upload callback waiting for a chooser result. mUploadMessage is used on KITKAT and
	 * below, mFilePathCallback on LOLLIPOP and above. Each is set to null once answered.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mFilePathCallback;
	private String mCameraPhotoPath;
	/**
	 * Boxed Boolean, filled from the TRACK_ME extra inside doOnBackPressed.
	 */
	private Boolean returnToTrackMe = false;
	/**
	 * False only after a page whose URL contains the checklist anchor has finished loading.
	 */
	private boolean onBasePage = true;
	/**
	 * Cleared after the first permission request in onResume, so a refusal is not asked again on
	 * every resume.
	 */
	private boolean showChooser = true;
	/**
	 * Request code of the chooser. onActivityResult handles only this code.
	 */
	private static final int FILECHOOSER_RESULTCODE = 2;

	@Override
	protected boolean doInitialiseHelpScreen() {

		return true;
	}

	private void initializeView() {

		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);

	}

	private void initializeResources() {

		safetrxServerUrl = getResources().getString(R.string.safetrxServerUrl);
		baseMobileServicesUrl = getResources().getString(R.string.baseUrl);
        defaultLanguage = getResources().getString(R.string.defaultLanguage);

	}

	@Override
	public void doSetContentView() {

		setContentView(R.layout.activity_manage_vessels_layout);
	}

	/**
	 * The view and resources must be ready before the token task runs, because its callbacks reach
	 * loadWebForm, which uses webView and the URLs.
	 */
	@Override
	public void doCreate(Bundle savedInstanceState) {

		initializeView();
		initializeResources();

		helpScreenName = HELP_SCREEN_MANAGE_VESSELS;
		vesselId = null;
		vesselId = getIntent().getStringExtra("safetrx.EXTRA_VESSEL_ID");
		showChecklistPage = getIntent().getBooleanExtra("safetrx.EXTRA_CHECKLIST_PAGE", false);
		final AppPreferences appPreferences = AppPreferences.getInstance(this);
		//Need to get the one time vessel token for where update or add
		new DelphinusRoboAsyncTask<String>(this, new PostActionCommand<String>() {
			@Override
			public void onError(String message) {

				showGenericErrorMessage();
			}

			@Override
			public void onError(HttpStatus httpStatusCode, String message) {

				loadWebForm(appPreferences, null);
			}

			@Override
			public void executeAction(String result) {

				loadWebForm(appPreferences, result);
			}
		}, progressBar) {

			@Override
			public String doCall() {

				// Runs off the main thread. vesselId is null when adding.
				return serviceClient.getVesselToken(vesselId);
			}

		}.execute();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebForm(AppPreferences appPreferences, String vesselToken) {

		User user = DelphinusApplication.getInstance(this).getUser();

		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);

		// Clearing first means no cookie from an earlier session, such as a previous
		// safetrxVesselId, survives into an add. removeAllCookies only exists from API 21.
		if (Build.VERSION.SDK_INT >= 21) {

			cm.removeAllCookies(null);
		} else {

			cm.removeAllCookie();
		}

		cm.setCookie(safetrxServerUrl, "safetrxServer=" + baseMobileServicesUrl + "mobile/");
		cm.setCookie(safetrxServerUrl, "safetrxUserId=" + user.getUserId());
		cm.setCookie(safetrxServerUrl, "safetrxUserRole=" + user.getType());
		
		// Only one auth cookie is set. Without a token, the credentials are sent with the scheme
		// word removed, so "Basic abc" becomes "abc".
		if (vesselToken == null) {

			cm.setCookie(safetrxServerUrl, "safetrxAuth=" + getAuthentication(appPreferences).replace("Basic", "").trim());
		} else {

			cm.setCookie(safetrxServerUrl, "safetrxVesselAuth=" + vesselToken);
		}

		if (vesselId != null) {

			cm.setCookie(safetrxServerUrl, "safetrxVesselId=" + vesselId);
			flurryEvent = "EditVesselScreen";
		} else {

			flurryEvent = "AddVesselScreen";
		}

        Locale locale = DelphinusApplication.getInstance(this).getLocale();
        String clientLanguage = locale.getLanguage();

        // Example: with defaultLanguage "es", a "fr" locale sends "en" and an "es" locale sends
        // "es".
        if (!clientLanguage.equals(defaultLanguage)) {
            // Language not translated in the UI so set to default: 'en'
            clientLanguage = "en";
        }

        cm.setCookie(safetrxServerUrl, "clientlanguage=" + clientLanguage);

		// These headers go only with the first load and with later navigations that isServerUrl
		// accepts.
		final Map<String, String> headers = new HashMap<String, String>();

		headers.put("Authorization", getAuthentication(appPreferences));

		webView.setWebChromeClient(new WebChromeClient() {
            

			// These openFileChooser overloads are not overrides. Older platform WebViews find them
			// by signature, while LOLLIPOP and above use onShowFileChooser.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {

				mUploadMessage = uploadMsg;
				launchIntentChooser();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

				mUploadMessage = uploadMsg;

				launchIntentChooser();
			}

			// The capture hint is ignored and the call is passed to the two-argument form.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

				openFileChooser(uploadMsg, acceptType);
			}

			// The permission set depends on the API level: READ_MEDIA_IMAGES from TIRAMISU,
			// READ_EXTERNAL_STORAGE below it. When permissions are missing nothing is launched
			// here; onResume is where they are requested.
			public void launchIntentChooser() {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					if (permissionGranted(new String[]{
							Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES})) {

						Intent intent = gallaryIntent();

						// Create the chooser
						Intent chooser = null;
						chooser = Intent.createChooser(intent, getString(R.string.addImage));
						// The camera intent is offered next to the gallery intent in the same
						// chooser.
						Intent[] intentArray = {cameraIntent()};
						chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
						// On select image call onActivityResult method of activity
						startActivityForResult(chooser, FILECHOOSER_RESULTCODE);
					}
				}else{
					if (permissionGranted(new String[]{
							Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})) {

						Intent intent = gallaryIntent();

						// Create the chooser
						Intent chooser = null;
						chooser = Intent.createChooser(intent, getString(R.string.addImage));
						Intent[] intentArray = {cameraIntent()};
						chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
						// On select image call onActivityResult method of activity
						startActivityForResult(chooser, FILECHOOSER_RESULTCODE);
					}
				}
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override

			public boolean onShowFileChooser(WebView webView,
											 ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

				// An earlier pending request is answered with null before being replaced, so the
				// page sees it end as cancelled rather than dropped.
				if (mFilePathCallback != null) {

					mFilePathCallback.onReceiveValue(null);
				}

				mFilePathCallback = filePathCallback;
				launchIntentChooser();

				// True tells the WebView that this code will deliver the result through
				// filePathCallback.
				return true;
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			// Every load is issued here, so the Authorization header is attached only for the
			// server's own origin. Returning true stops the WebView's own load.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (isServerUrl(url)) {

					view.loadUrl(url, headers);
				} else {

					view.loadUrl(url);
				}

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				progressBar.setVisibility(View.VISIBLE);

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				progressBar.setVisibility(View.GONE);
				// Read by doOnBackPressed to decide whether back should return the page to the
				// details view.
				if(url.contains("#ChecklistPage")) onBasePage = false;
				super.onPageFinished(view, url);
			}
		});

		WebSettings webSettings = webView.getSettings();//gets the settings from the webview
		webSettings.setJavaScriptEnabled(true);//enables javascript

		// The page calls into this bridge as "safetrx". Each callback is posted with runOnUiThread
		// because the bridge may call it off the main thread.
		webView.addJavascriptInterface(new SafeTrxJSInterface(new SafeTrxJSInterface.IVesselWebActivityCallback()
		{

			@Override
			public void onVesselSavedSuccess() {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshUserDetails();
					}
				});
			}

			@Override
			public void onVesselSavedError() {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showVesselSaveErrorMessage();
					}
				});
			}
		}), "safetrx");

		// Example: with showChecklistPage true, safetrxServerUrl +
		// "vesselregistration.html#ChecklistPage" is loaded.
		webView.loadUrl(safetrxServerUrl + "vesselregistration.html" + (showChecklistPage ? CHECKLIST_PAGE : ""), headers);
	}

	/**
	 * Scheme and host are compared case-insensitively and the port exactly. Uri.getPort gives -1
	 * when no port is written, so a URL with an explicit ":443" does not match a server URL
	 * without one. A null url is false.
	 */
	private boolean isServerUrl(String url) {

		if (url == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri server = Uri.parse(safetrxServerUrl);
		return server.getHost() != null
				&& server.getHost().equalsIgnoreCase(target.getHost())
				&& server.getScheme() != null
				&& server.getScheme().equalsIgnoreCase(target.getScheme())
				&& server.getPort() == target.getPort();
	}

	/**
	 * The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp, and createTempFile adds random
	 * characters. If getAlbumDir returns null, createTempFile uses the default temporary
	 * directory.
	 */
	private File createImageFile() throws IOException {

		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";

		File albumDir = getAlbumDir();

		return File.createTempFile(imageFileName, /* prefix */
								   ".jpg", /* suffix */
								   albumDir /* directory */
		);
	}

	/**
	 * Returns null when external storage is not mounted or the directory cannot be created. When
	 * mkdirs returns false but the directory already exists, that is accepted.
	 */
	private File getAlbumDir() {

		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = getAlbumStorageDir(getString(R.string.app_name));

			if (storageDir != null) {
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						return null;
					}
				}
			}
		} else {
			Bugfender.e(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
			Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	public File getAlbumStorageDir(String albumName) {

		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
	}

	/**
	 * Other request codes, and a chooser result with no pending callback for this API level, go to
	 * the superclass untouched.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != FILECHOOSER_RESULTCODE || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mFilePathCallback == null)
				|| (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && mUploadMessage == null)) {

			super.onActivityResult(requestCode, resultCode, data);

			return;
		}

		if (resultCode == RESULT_OK) {

			ContentResolver cR = getContentResolver();
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String[] imagePath = new String[1];
			// A result with a data URI comes from the gallery. Its MIME type is mapped to an
			// extension, and only jpg or png is accepted. For example "image/jpeg" gives "jpg" and
			// is delivered, while "image/gif" gives "gif" and the callback gets null.
			if(data != null && data.getData() != null) {
				Uri uri = data.getData();
				String type = mime.getExtensionFromMimeType(cR.getType(uri));
				if (type != null && (type.toLowerCase().contains("jpg") || type.toLowerCase().contains("png"))) {

					procesImage(uri);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
				} else {

					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			}else{
				// Without data the camera result is used. tripImage.jpg in the app files directory
				// is copied to a "<millis>_tripImage.jpg" file off the main thread, so each upload
				// has its own name. The copy's URI is delivered on the main thread in
				// onPostExecute, and its path is returned even if the copy failed.
				new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... strings) {

						File oldFile = new File(getFilesDir(), "tripImage.jpg");
						File newFile = new File(getFilesDir(), System.currentTimeMillis()+"_"+"tripImage.jpg");
						try {
							FileCopyUtils.copy(oldFile, newFile);
							capturedImageFilePath = newFile.getAbsolutePath();
						} catch (IOException e) {
							e.printStackTrace();
						}
						imagePath[0] = newFile.getAbsolutePath();
						return imagePath[0];
					}

					@Override
					protected void onPostExecute(String s) {
						Uri uri = Uri.fromFile(new File(s));
						procesImage(uri);

					}
				}.execute();

			}
		} else if (resultCode == RESULT_CANCELED) {

			// Handle cancel
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				// Null tells the page the selection was cancelled, and clearing the field lets a
				// new request be stored.
				mFilePathCallback.onReceiveValue(null);
				mFilePathCallback = null;
			} else {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
		}
	}

	/**
	 * Delivers one URI and clears the callback, so a later chooser result without a new request
	 * falls through to the superclass.
	 */
	private void procesImage(Uri uri) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mFilePathCallback.onReceiveValue(new Uri[]{uri});
			mFilePathCallback = null;

		} else {

			mUploadMessage.onReceiveValue(uri);
			mUploadMessage = null;
		}
	}

	private Uri resample(Uri imageUri) {

		Bitmap bmp = null;

		try {

			bmp = BitmapUtils.decodeUri(getApplicationContext(), imageUri);
		} catch (Exception e) {

			e.printStackTrace();
		}

		try {

			OutputStream fOut = new BufferedOutputStream(new FileOutputStream(mCameraPhotoPath));
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

			fOut.flush();
			fOut.close();
			bmp.recycle();
		} catch (Exception e) {

		}

		return Uri.fromFile(new File(mCameraPhotoPath));
	}

	private Uri resample(Bitmap bmp) {

		try {

			OutputStream fOut = new BufferedOutputStream(new FileOutputStream(photoFile));
			bmp.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
			fOut.flush();
			fOut.close();
			bmp.recycle();
		} catch (Exception e) {

		}

		return Uri.fromFile(photoFile);
	}

	/**
	 * HttpBasicAuthentication's header value with the "Authorization: " prefix removed, leaving
	 * "Basic " plus the encoded credentials. It is used as the header and, in trimmed form, as a
	 * cookie.
	 */
	private String getAuthentication(AppPreferences appPreferences) {



		return new HttpBasicAuthentication(appPreferences.getUsername(), appPreferences.getPassword()).getHeaderValue().replace("Authorization: ", "");
	}

	/**
	 * Logs in again with the stored credentials to refresh the vessel list. On success it updates
	 * the app-wide vessels, sets RESULT_OK and finishes. Missing credentials lead through a dialog
	 * to LoginActivity. Login errors show a dialog and finish without a result.
	 */
	private void refreshUserDetails() {

		AppPreferences appPreferences = AppPreferences.getInstance(this);

		String username = appPreferences.getUsername();
		String password = appPreferences.getPassword();

		if (appPreferences.getUsername() == null || appPreferences.getPassword() == null) {

			showDialog(getString(R.string.noValidUserCredentialsFound), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent goToLogin = new Intent(ManageVesselsWebActivity.this, LoginActivity.class);
					startActivity(goToLogin);

					finish();
					dialog.dismiss();
				}
			});
		} else {

			LoginTask loginTask = new LoginTask(this, username, password, new PostActionCommand<User>() {

				@Override
				public void onError(String message) {
					showDialog(getString(R.string.retrievingVesselsError), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							finish();
						}
					});
				}

				@Override
				public void onError(HttpStatus httpStatusCode, String message) {
					showDialog(getString(R.string.retrievingVesselsError), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							finish();
						}
					});

				}

				@Override
				public void executeAction(User result) {

					DelphinusApplication.updateVessels(result.getVessels());

					setResult(RESULT_OK);
					finish();
				}
			}, getString(R.string.retrievingVessels));
			loginTask.execute();
		}
	}

	/**
	 * Nothing is shown once the activity has started finishing.
	 */
	public void showDialog(String message, DialogInterface.OnClickListener listener) {

		if (!isFinishing()) {

			new AlertDialog.Builder(this)
					.setMessage(message)
					.setNeutralButton(R.string.OK, listener)
					.create().show();

		}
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

	/**
	 * The help screen is built and shown only when it is not already showing.
	 */
	@Override
	public void displayHelp() {

		if (!assistant.isScreenShowing(HELP_SCREEN_MANAGE_VESSELS)) {

			initHelpScreen(false);
			assistant.show(HELP_SCREEN_MANAGE_VESSELS);
		}
	}

	private void initHelpScreen(boolean autoShow) {

		// The help screen is attached to rootLayout, or to viewContainer when rootLayout is null.
		assistant.newScreen(HELP_SCREEN_MANAGE_VESSELS, this, helpBackground, (rootLayout != null ? rootLayout : viewContainer), autoShow).addSectionString(null, R.string.vessel_info);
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

	/**
	 * Requests camera and image-read permissions at most once per instance, so the chooser can
	 * open later. The permission names follow the same API split as launchIntentChooser.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (showChooser && !permissionGranted(new String[]{
					Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES})) {
				requestPermissions(6, new String[]{"android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES"});
				showChooser = false;
			}
		}else if(showChooser && !permissionGranted(new String[]{
				Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})){
			requestPermissions(6, new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"});
			showChooser = false;
		}

	}

	/**
	 * Pressing OK also calls refreshUserDetails, so the activity ends whether or not the reload
	 * works.
	 */
	public void showVesselSaveErrorMessage() {

		new AlertDialog.Builder(this)
				.setTitle(R.string.unableToCompleteOperationTitle)
				.setMessage(R.string.unableToCompleteOperationMessage)
				.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						refreshUserDetails();
						dialog.dismiss();
					}
				}).create().show();
	}
}
