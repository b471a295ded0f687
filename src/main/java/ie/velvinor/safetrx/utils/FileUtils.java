/*
 * Copies a file from the app's assets into the cache directory and returns it. It relies on copy,
 * a stream-to-file transfer that closes both streams when it ends.
 */
package ie.velvinor.safetrx.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File utility methods
 */
public class FileUtils {
    private FileUtils() {}

    /**
     * The asset is copied again on every call, and the cache file is overwritten each time, even
     * when it already exists.
     */
    public static File fileFromAsset(Context context, String filename) throws IOException {
        File file = new File(context.getCacheDir(), filename);
        if (!file.exists()) {
            file.createNewFile();
        }
        InputStream in = context.getAssets().open(filename);
        FileUtils.copy(in, file);
        return file;
    }

    public static void copy(InputStream in, File dest) throws IOException {
        OutputStream out = null;
        try {
            // FileOutputStream truncates the destination, so any earlier contents are replaced
            // rather than appended to.
            out = new FileOutputStream(dest);
            // Transfer bytes from in to out:
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            // The nested finally means the input stream is closed even if the output stream failed
            // to open. The output stream is still closed even if closing the input stream throws.
            try {
                if (in != null) {
                    in.close();
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

}
