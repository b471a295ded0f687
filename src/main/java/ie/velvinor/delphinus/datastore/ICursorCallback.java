/*
 * Single-method callback that is handed an Android Cursor to read values from.
 */
package ie.velvinor.delphinus.datastore;

import android.database.Cursor;

public interface ICursorCallback {
	void map(Cursor cursor);
}
