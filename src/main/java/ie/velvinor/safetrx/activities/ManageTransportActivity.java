/*
 * Lets the user edit a transport's safety-equipment fields and photo, then refreshes the stored
 * vessel list. doCreate looks up the fragment and views that every click handler relies on, so no
 * handler works before it runs. A photo from the camera or gallery is compressed into imageData.
 * imageData is handed to the fragment on save or update, or uploaded at once when an existing
 * transport is shown. After a save or delete, refreshUserDetails logs in again with the stored
 * credentials, replaces the vessel list and finishes with RESULT_OK.
 */
package ie.velvinor.safetrx.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.GeneralException;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class ManageTransportActivity extends DelphinusRoboSherlockActivity implements Assistable {
	
	private static final String CAMERA_DIR = "/dcim/";

	
	private ManageTransportFragment manageTransportFragment;
	
	private TextView vhfInputContainer, 
					 plbInputContainer, 
					 epirbInputContainer,
					 satNumberInputContainer,
					 aisRecieverInputContainer;
	
	private CheckBox vhfCheckbox, 
					 vhfDscCheckbox, 
					 vhfHandheldCheckbox, 
					 vhfHandheldDscCheckbox;
	
	private EditText vhfInput,
					 plbInput,
					 epirbInput,
					 satNumberInput;
	
	private ImageView vehicleImageView;
	
	private Button updateTransportBtn;
	
	private RelativeLayout vehicleImageContainer;
	
	private LinearLayout vehicleImageButtonContainer;

	// image functionality
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mFilePathCallback;
	private String mCameraPhotoPath;
	
	/**
	 * Must differ from REQUEST_IMAGE_CAPTURE, because onActivityResult chooses its branch by
	 * request code alone.
	 */
	private static final int GET_FROM_GALLERY = 3; // For retrieving images from the phones photo gallery
	
	private static final int REQUEST_IMAGE_CAPTURE = 1; // For capturing photo using the phones camera
	private String capturedImageFilePath;
	private File photoFile;
	private Uri mCapturedImageURI;
	
	/**
	 * Last compressed JPEG chosen on this screen. It stays null until a photo is picked, so saving
	 * without a photo passes null to the fragment.
	 */
	byte[] imageData;
	

	/**
	 * Back handling is left entirely to the fragment, and its answer is returned unchanged.
	 */
	@Override
	protected boolean doOnBackPressed() {
		return manageTransportFragment.doOnBackPressed();
	}

	@Override
	protected void clearAppAssistant() {
		
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_manage_transport_layout);
	}

	/**
	 * Every handler below reads these fields, so they are null until this runs.
	 */
	@Override
	public void doCreate(Bundle savedInstanceState) {
		manageTransportFragment = (ManageTransportFragment) getSupportFragmentManager().findFragmentById(R.id.manageVesselsFragment);
		
		vhfInputContainer = (TextView) findViewById(R.id.vhfInputContainer);
		plbInputContainer = (TextView) findViewById(R.id.plbInputContainer);
		epirbInputContainer = (TextView) findViewById(R.id.epirbInputContainer);
		satNumberInputContainer = (TextView) findViewById(R.id.satNumberInputContainer);
		
		vhfCheckbox = (CheckBox) findViewById(R.id.vhfCheckbox);
		vhfDscCheckbox = (CheckBox) findViewById(R.id.vhfDscCheckbox);
		vhfHandheldCheckbox = (CheckBox) findViewById(R.id.vhfHandheldCheckbox);
		vhfHandheldDscCheckbox = (CheckBox) findViewById(R.id.vhfHandheldDscCheckbox);
		
		vhfInput = (EditText) findViewById(R.id.vhfInput);
		plbInput = (EditText) findViewById(R.id.plbInput);
		epirbInput = (EditText) findViewById(R.id.epirbInput);
		satNumberInput = (EditText) findViewById(R.id.satNumberReceiverInput);
		
		vehicleImageView = (ImageView) findViewById(R.id.vehicleImageView);
		updateTransportBtn = (Button) findViewById(R.id.updateVehicleBtn);
		
		vehicleImageContainer = (RelativeLayout) findViewById(R.id.vehicleImageContainer);
		vehicleImageButtonContainer = (LinearLayout) findViewById(R.id.vehicleImageButtonContainer);
	}
	
	/**
	 * Unlike the other toggles, a visible VHF input only hides when none of the four VHF
	 * checkboxes is checked. For example, unchecking vhfCheckbox while vhfDscCheckbox is still
	 * checked leaves the input visible. Hiding also clears the text, so an old number is not kept
	 * behind a hidden field.
	 */
	public void showHideVhf(View view) {
		if (vhfInputContainer.getVisibility() == View.GONE) {
			vhfInputContainer.setVisibility(View.VISIBLE);
			vhfInput.setVisibility(View.VISIBLE);
		} else if (vhfCheckbox.isChecked() || 
				   vhfDscCheckbox.isChecked() || 
				   vhfHandheldCheckbox.isChecked() || 
				   vhfHandheldDscCheckbox.isChecked()) {
			vhfInputContainer.setVisibility(View.VISIBLE);
			vhfInput.setVisibility(View.VISIBLE);
		} else {
			vhfInputContainer.setVisibility(View.GONE);
			vhfInput.setVisibility(View.GONE);
			vhfInput.setText("");
		}

	}
	
	/**
	 * Plain toggle: the label and input show or hide together, and hiding clears the entered text.
	 */
	public void showHidePlb(View view) {
		if (plbInputContainer.getVisibility() == View.GONE) {
			plbInputContainer.setVisibility(View.VISIBLE);
			plbInput.setVisibility(View.VISIBLE);
		} else {
			plbInputContainer.setVisibility(View.GONE);
			plbInput.setVisibility(View.GONE);
			plbInput.setText("");
		}
	}
	
	public void showHideEpirb(View view) {
		if (epirbInputContainer.getVisibility() == View.GONE) {
			epirbInputContainer.setVisibility(View.VISIBLE);
			epirbInput.setVisibility(View.VISIBLE);
		} else {
			epirbInputContainer.setVisibility(View.GONE);
			epirbInput.setVisibility(View.GONE);
			epirbInput.setText("");
		}
	}
	
	public void showHideSatNumber(View view) {
		if (satNumberInputContainer.getVisibility() == View.GONE) {
			satNumberInputContainer.setVisibility(View.VISIBLE);
			satNumberInput.setVisibility(View.VISIBLE);
		} else {
			satNumberInputContainer.setVisibility(View.GONE);
			satNumberInput.setVisibility(View.GONE);
			satNumberInput.setText("");
		}
	}
	
	/**
	 * Offers camera or gallery. The tapped row is matched by comparing its label with the same
	 * string resources used to build the list.
	 */
	public void showVehiclePhotoDialog(View view) {

		final CharSequence[] items = {
				getString(R.string.camera), 
				getString(R.string.photoLibrary)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(ManageTransportActivity.this);

		// Not cancelable, so the dialog closes only through a choice or the Cancel button.
		builder.setCancelable(false).setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (items[which].equals(getString(R.string.camera))) {
					// Without permission only a request is made and no picker opens in this pass,
					// so the user has to choose again.
					if (permissionGranted(Manifest.permission.CAMERA)) {
						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The capture intent is started only if some activity can handle it;
						// otherwise the tap does nothing.
						if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
							startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
						}
					} else {
						requestIncidentPhotoCameraPermissions();
					}
				} else if (items[which].equals(getString(R.string.photoLibrary))) {
					if (permissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, GET_FROM_GALLERY);
					} else {
						requestIncidentPhotoLibraryPermissions();
					}
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	/**
	 * Results that are not RESULT_OK, such as a cancelled capture, fall through both branches,
	 * leaving imageData and the views unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If camera is used to capture image
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			// With no output location given, the camera returns a small bitmap in the "data" extra
			// rather than a file.
			Bitmap imageBitmap = (Bitmap) extras.get("data");
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// Quality 10 of 100 keeps the byte array small. The same setting is used for gallery
			// images.
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream);

			imageData = stream.toByteArray();
			
			// A hidden update button is treated as a new transport: the photo is only previewed
			// and kept for saveVehicle. A visible button means an existing transport, so the photo
			// is uploaded straight away.
			if (updateTransportBtn.getVisibility() != View.VISIBLE) {
				Bitmap scaledBitmap = ManageTransportFragment.getScaledBitmap(imageBitmap);
	
				vehicleImageView.setImageBitmap(scaledBitmap);
				vehicleImageView.setVisibility(View.VISIBLE);
				vehicleImageContainer.setVisibility(View.VISIBLE);
				vehicleImageButtonContainer.setVisibility(View.GONE);	
			} else {
				updateTransportImage(imageData);
			}
			
			// If picture is taken from photo library
		} else if (requestCode == GET_FROM_GALLERY && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			Bitmap imageBitmap;
			try {
				// Loads the full-size image through the content resolver. If it cannot be read,
				// the exception is printed and nothing on screen changes.
				imageBitmap = MediaStore.Images.Media.getBitmap(
						getContentResolver(),
						uri);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();

				imageBitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream);
				
				imageData = stream.toByteArray();
				
				if (updateTransportBtn.getVisibility() != View.VISIBLE) {
					Bitmap scaledBitmap = ManageTransportFragment.getScaledBitmap(imageBitmap);
		
					vehicleImageView.setImageBitmap(scaledBitmap);
					vehicleImageView.setVisibility(View.VISIBLE);
					vehicleImageContainer.setVisibility(View.VISIBLE);
					vehicleImageButtonContainer.setVisibility(View.GONE);	
				} else {
					updateTransportImage(imageData);
				}
				
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Passes false as the second argument, while updateVehicle passes true. The vessel list is
	 * only refreshed when the fragment reports success.
	 */
	public void saveVehicle(View view) {
		if (manageTransportFragment.saveVehicle(view, false, imageData)) {
			refreshUserDetails();
		}
	}
	
	public void updateVehicle(View view) {
		if (manageTransportFragment.saveVehicle(view, true, imageData)) {
			refreshUserDetails();
		}
	}
	
	/**
	 * Asks for confirmation first. On OK the refresh follows deleteTransport without any check on
	 * its outcome.
	 */
	public void deleteVehicle(View view) {
		new AlertDialog.Builder(this)
			.setMessage(R.string.deleteTransportDialogMessage)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.okBtnLabel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					manageTransportFragment.deleteTransport();
					dialog.dismiss();
					refreshUserDetails();
				}
			})
			.create().show();
	}

	
	/**
	 * Refreshes the vessel list by logging in again instead of fetching vessels directly. Missing
	 * credentials lead to the login screen instead.
	 */
	public void refreshUserDetails() {
		final ManageTransportActivity currentActivity = this;

		AppPreferences preferences = AppPreferences.getInstance(this);

		String username = preferences.getUsername();
		String password = preferences.getPassword();
		
		// If either stored value is null, the dialog sends the user to LoginActivity and closes
		// this screen.
		if (preferences.getUsername() == null || preferences.getPassword() == null) {
			showDialog(getString(R.string.noValidUserCredentialsFound), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(currentActivity, LoginActivity.class);
					startActivity(intent);
					finish();
					dialog.dismiss();
				}
			});
			return;
		}
		
		// Both error callbacks show the same message and close the screen once it is dismissed. On
		// success the user's vessels replace the application's list, and RESULT_OK tells the
		// caller that data changed.
		new LoginTask(currentActivity, username, password, new PostActionCommand<User>() {

			@Override
			public void onError(String errorMessage) {
				showDialog(getString(R.string.retrievingVesselsError), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
			}

			@Override
			public void onError(HttpStatus unauthorized, String description) {
				showDialog(getString(R.string.retrievingVesselsError), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
			}

			@Override
			public void executeAction(User user) {
				DelphinusApplication.updateVessels(user.getVessels());
				
				setResult(RESULT_OK);
				finish();
			}
		}, getString(R.string.retrievingVessels)).execute();
		
	}


	/**
	 * When the activity is already finishing nothing is shown, so the listener never runs either.
	 */
	public void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
		if (!isFinishing()) { // Check finishing() before showing dialog as possible to finish before this is run
			new AlertDialog.Builder(this).setMessage(message).setNeutralButton(R.string.OK, onClickListener).create().show();
		}
	}
	
	
	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {

	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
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
	 * Uploads the bytes against the fragment's reference id on the task's worker path. On failure
	 * a generic message is shown and the screen stays as it was.
	 */
	public void updateTransportImage(final byte[] imageData) {
		DelphinusRoboAsyncTask<Void> updateImageTask = new DelphinusRoboAsyncTask<Void>(this, new PostActionCommand<Void>() {

			@Override
			public void onError(String errorMessage) {
				showGenericErrorMessage();
			}

			@Override
			public void onError(HttpStatus errorCode, String errorMessage) {
				showGenericErrorMessage();
			}

			@Override
			public void executeAction(Void result) {
				// On success this instance closes and a new one opens for the same reference id,
				// so the screen reloads with the new image. The id is read again here, after the
				// upload has finished.
				finish();
				Intent intent = new Intent(ManageTransportActivity.this, ManageTransportActivity.class);
				intent.putExtra("safetrx.EXTRA_VESSEL_ID", manageTransportFragment.getReferenceId());
				startActivity(intent);
			}
		}) {

			@Override
			public Void doCall() throws GeneralException {
				serviceClient.updateTransportImage(imageData, manageTransportFragment.getReferenceId());
				return null;
			}
		};
		
		updateImageTask.execute();
		
	}

}
