/*
 * Prepares uniquely named JPEG files in an album directory on external storage and registers saved
 * pictures with the media scanner. One lazily created instance keeps the absolute path of the most
 * recently prepared file. setUpPhotoFile sets that path, and galleryAddPic reads it back to build
 * its scan broadcast. galleryAddPic writes a reduced copy of a source image into a fresh file and
 * announces that copy, not the source.
 */
package ie.velvinor.delphinus.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.bugfender.sdk.Bugfender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates image files in the application's photo album and adds pictures to the gallery.
 */
public class PhotoHelper {
	
	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	private static final String SAFETRX_ALBUM_NAME = "SafeTrx";
	
	private AlbumDirStorageFactory mAlbumStorageDirFactory = null;
	
	private static PhotoHelper photoHelper;
	
	/**
	 * Absolute path of the last file made by setUpPhotoFile; it is null until a first call
	 * succeeds.
	 */
	private String currentPhotoPath;

	public static PhotoHelper getInstance() {
		if (photoHelper  == null) {
			photoHelper  = new PhotoHelper();
		}
		return photoHelper;
	}
	
	/* Photo album for this application */
	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = AlbumDirStorageFactory.getAlbumStorageDir(getAlbumName());

			if (storageDir != null) {
				// mkdirs returns false when the directory already exists, so a failure is only a
				// false result with no directory present, and that case yields null.
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						Bugfender.d("CameraSample", "failed to create directory");
						return null;
					}
				}
			}

		} else {
			Bugfender.e(SAFETRX_ALBUM_NAME, "External storage is not mounted READ/WRITE.");
			Log.v(SAFETRX_ALBUM_NAME, "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir();
		// createTempFile puts generated characters between the prefix and ".jpg", so names stay
		// unique within the same second; if the album directory is null, it uses the default
		// temporary-file directory.
		File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
		return imageF;
	}

	public File setUpPhotoFile() throws IOException {
		File f = createImageFile();
		currentPhotoPath = f.getAbsolutePath();
		return f;
	}
	
	public void galleryAddPic(Context context, String pathToTheRawFile) {
		FileOutputStream outputStream = null;
		Bitmap bitmap = null;
		BitmapFactory.Options option = null;
		try {
			//Compress the picture
		    option = new BitmapFactory.Options();
		    // A sample size of 2 halves each dimension, so a 4000x3000 source decodes to
		    // 2000x1500, about a quarter of the pixels.
		    option.inSampleSize = 2;
		    bitmap = BitmapFactory.decodeFile(pathToTheRawFile, option);
		    if (bitmap == null) {
		        throw new IOException("Cannot decode image: " + pathToTheRawFile);
		    }
			// setUpPhotoFile replaces currentPhotoPath here, so the scan below announces the new
			// copy.
			outputStream = new FileOutputStream(this.setUpPhotoFile());
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File f = new File(currentPhotoPath);
			Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);
			context.sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
			// Any failure, including an undecodable source, is logged and not rethrown, so callers
			// get no signal of it.
			Bugfender.e("PhotoHelper", "Error occurred in adding picture to gallery. Cause: " + e.getMessage());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
	}
	
	public String getCurrentPhotoPath() {
		return currentPhotoPath;
	}
	
	private String getAlbumName() {
		return SAFETRX_ALBUM_NAME;
	}

}
