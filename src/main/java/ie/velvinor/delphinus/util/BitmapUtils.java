package ie.velvinor.delphinus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images at a reduced size so large camera pictures fit in memory and uploads stay small.
 */
public class BitmapUtils {

    /**
     * Longest side, in pixels, an uploaded picture is decoded to at least.
     */
    private static final int UPLOAD_SIZE = 1024;

    /**
     * JPEG quality (0-100) of an uploaded picture.
     */
    private static final int UPLOAD_QUALITY = 80;

    /**
     * Decodes the file at the largest power-of-two reduction that keeps both sides at least as big
     * as those asked for.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The picture at path, reduced for upload and compressed as JPEG; null if it cannot be decoded.
     */
    public static byte[] decodeAndCompressSampledBitmapFromFile(String path) {
        Bitmap bitmap = decodeSampledBitmapFromFile(path, UPLOAD_SIZE, UPLOAD_SIZE);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Decodes the picture behind a content or file URI, reduced as for upload.
     */
    public static Bitmap decodeUri(Context context, Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(context, uri, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, UPLOAD_SIZE, UPLOAD_SIZE);
        options.inJustDecodeBounds = false;
        return decodeStream(context, uri, options);
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while ((width / (inSampleSize * 2)) >= reqWidth && (height / (inSampleSize * 2)) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
