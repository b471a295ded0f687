package ie.velvinor.delphinus.util;

import android.os.Environment;

import java.io.File;

/**
 * Where photo albums live on external storage: a folder per album under /dcim/.
 */
public class AlbumDirStorageFactory {

    private static final String CAMERA_DIR = "/dcim/";

    public static File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
    }
}
