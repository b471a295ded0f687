/*
 * Lets other apps read or write one fixed file through a content URI. openFile ignores the URI it
 * is given and opens tripImage.jpg in the app's files directory, in the mode the caller asks for.
 * getType reports JPEG, and the other provider operations do nothing.
 */
package ie.velvinor.delphinus.view;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera write a full-size picture into the app's private files: CONTENT_URI, given to
 * the camera as its output, opens files/tripImage.jpg, which the app then reads directly.
 */
public class HighResImageContentProvider extends ContentProvider {

    private static final String AUTHORITY = "ie.velvinor.safetrx.highresimage";
    private static final String IMAGE_FILE_NAME = "tripImage.jpg";

    /**
     * Any path under this authority opens the same file, because openFile never looks at the URI
     * it receives.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + IMAGE_FILE_NAME);

    /**
     * Returning true tells the platform the provider started; there is nothing to set up.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file lives in internal app storage. parseMode turns a mode string such as "r" or "w"
        // into flags, and opening a missing file in read-only mode throws FileNotFoundException.
        File imageFile = new File(getContext().getFilesDir(), IMAGE_FILE_NAME);
        return ParcelFileDescriptor.open(imageFile, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    /**
     * Query and insert return null, and delete and update report 0 rows, so only openFile and
     * getType do any work.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
