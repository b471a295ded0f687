/*
 * Serves map tiles to Google Maps by downloading each tile image over HTTP with OkHttp, optionally
 * through an on-disk response cache kept in a private app directory. The constructor reads the
 * tile URL template, the zoom bounds and the cache settings from resources. If caching is on, it
 * clears the cache when remote tileset metadata reports a newer modification time, or, without a
 * metadata URL, once on a configured day and month. getTile filters by zoom, builds the URL
 * through getTileUrl and wraps the response bytes in a Tile, returning NO_TILE on a non-success
 * response or a thrown exception.
 */
package ie.velvinor.delphinus.tiles;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.safetrx.mapbox.TilesetMetadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class SafeTrxMapTileProvider implements TileProvider
{

    private int width;
    private int height;
    private String tileServerUrl;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes of disk space for cached tile responses.
     */
    private static final int CACHE_SIZE = 10 * 1024 * 1024;
    private static final String SAFETRX_TILE_RESPONSE_CACHE = "SafetrxTileResponseCache";
    /**
     * Static, so the client built by the most recent constructor serves getTile for every
     * instance.
     */
    private static OkHttpClient okHttpClient;
    /**
     * Inclusive lower and upper zoom bounds; getTile requests tiles only for z within them.
     */
    private int minZoomLevelTileActivation;
    private int maxZoomLevelTileActivation;

    public SafeTrxMapTileProvider(final Context context, int width, int height)
    {
        this.width = width;
        this.height = height;
        this.tileServerUrl = context.getString(R.string.altMapTileServerUrl);
        this.minZoomLevelTileActivation = context.getResources().getInteger(R.integer.minZoomLevelTileActivation);
        this.maxZoomLevelTileActivation = context.getResources().getInteger(R.integer.maxZoomLevelTileActivation);
        final String mapboxTilesetMetaDataUrl = context.getString(R.string.mapboxTilesetMetaDataUrl);

        okHttpClient = new OkHttpClient();

        if (context.getResources().getBoolean(R.bool.mapCacheEnabled)) {
            // MODE_PRIVATE makes getDir create or reuse a directory visible only to this app.
            final Cache cache = new Cache(context.getDir(SAFETRX_TILE_RESPONSE_CACHE, Context.MODE_PRIVATE),
                    CACHE_SIZE);
            okHttpClient.setCache(cache);

            // The metadata check runs asynchronously, so tiles requested before it completes may
            // still be served from the old cache.
            if (!TextUtils.isEmpty(mapboxTilesetMetaDataUrl))
            {
                // Fetch the tileset metadata to decide whether the cache is stale
                new DelphinusRoboAsyncTask<TilesetMetadata>(context, new PostActionCommand<TilesetMetadata>()
                {
                    @Override
                    public void executeAction(TilesetMetadata tileSetMetadata)
                    {
                        if (tileSetMetadata != null) {
                            // Clear the cache if the tileset was modified after the stored date
                            AppPreferences appPreferences = AppPreferences.getInstance(context);
                            // Example: stored 1500 and fetched 1700 means the cache is cleared and
                            // 1700 stored; an equal or older value leaves it alone.
                            if (tileSetMetadata.getModified() > appPreferences.getTilesetModified())
                            {
                                try
                                {
                                    cache.evictAll();
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The new time is stored even if evictAll failed, so a later start
                                // does not retry that eviction.
                                appPreferences.setTilesetModified(tileSetMetadata.getModified());
                            }
                        }
                    }

                    // Metadata errors are ignored, leaving the cache and the stored time
                    // unchanged.
                    @Override
                    public void onError(String msg)
                    {
                    }

                    @Override
                    public void onError(HttpStatus httpStatus, String msg)
                    {
                    }
                })
                {
                    @Override
                    public TilesetMetadata doCall()
                    {
                        return serviceClient.getTilesetMetadata(mapboxTilesetMetaDataUrl);
                    }
                }.execute();
            } else
            {
                // Otherwise clear the cache on the configured refresh date, given as "dd-MM"
                final String refreshDateString = context.getString(R.string.mapCacheRefreshDate);
                AppPreferences appPreferences = AppPreferences.getInstance(context);

                if (!TextUtils.isEmpty(refreshDateString))
                {
                    // A "dd-MM" pattern gives no year, so only the day and month of the parsed
                    // date are compared below.
                    SimpleDateFormat refreshDateStringFormat = new SimpleDateFormat("dd-MM");
                    SimpleDateFormat sdfCompareDates = new SimpleDateFormat("dd-MM-yyyy");
                    try {

                        Date refreshConfigDate = refreshDateStringFormat.parse(refreshDateString);
                        Calendar refreshCal = Calendar.getInstance();
                        refreshCal.setTime(refreshConfigDate);

                        Date now = new Date();
                        Calendar todayCal = Calendar.getInstance();
                        todayCal.setTime(now);


                        // Matches the same day and month in any year, e.g. "15-03" matches every
                        // 15 March.
                        if (refreshCal.get(Calendar.DAY_OF_MONTH) == todayCal.get(Calendar.DAY_OF_MONTH) &&
                                refreshCal.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH))
                        {
                            // flush cache unless it was already flushed today
                            if (!sdfCompareDates.format(now).equals(appPreferences.getString("safetrx.MAP_CACHE_REFRESH_DATE")))
                            {
                                cache.evictAll();
                                appPreferences.put("safetrx.MAP_CACHE_REFRESH_DATE", sdfCompareDates.format(now));
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
}

    public URL getTileUrl(int x, int y, int z)
    {
        String formattedUrl = null;
        try
        {
            // The template takes zoom, x and y in that order, e.g. x=3, y=5, z=4 fill "%d/%d/%d"
            // as "4/3/5"; a format failure is only printed and leaves formattedUrl null.
            formattedUrl = String.format(tileServerUrl, z, x, y);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            return new URL(formattedUrl);
        }
        catch (MalformedURLException e)
        {
            // A malformed result is rethrown as an AssertionError rather than returned.
            throw new AssertionError(e);
        }
    }

    @Override
    public final Tile getTile(int x, int y, int z)
    {
        Tile tile;
        // Example with bounds 5 and 15: z=4 or z=16 returns NO_TILE without a request, while z=5
        // and z=15 are fetched.
        if ((z < minZoomLevelTileActivation) || (z > maxZoomLevelTileActivation))
        {
            return NO_TILE;
        } else if (getTileUrl(x, y, z) == null)
        {
            return NO_TILE;
        }
        try
        {
            Request request = new Request.Builder()
                    .url(getTileUrl(x, y, z))
                    .build();
            // Blocking call that goes through the disk cache when one was installed in the
            // constructor.
            Response response = okHttpClient.newCall(request).execute();
            if (!response.isSuccessful())
            {
                // The body is closed before giving up so the connection is released.
                response.body().close();
                return NO_TILE;
            }
            // The whole response body becomes the tile image, with the width and height given to
            // the constructor.
            tile = new Tile(this.width, this.height, toByteArray(response.body().byteStream()));
        }
        catch (Exception e)
        {
            // Any exception from the request or the stream read yields NO_TILE instead of
            // propagating to the map.
            tile = NO_TILE;
        }
        return tile;
    }

    /**
     * Buffers the whole stream in memory, since Tile takes a complete byte array.
     */
    private static byte[] toByteArray(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeOutTileStream(inputStream, buffer);
        return buffer.toByteArray();
    }

    /**
     * Copies up to 4096 bytes per read until read returns -1, e.g. a 10,000-byte body in reads of
     * 4096, 4096 and 1808, and returns the total copied.
     */
    private static long writeOutTileStream(InputStream inputStream, OutputStream outputStream) throws IOException
    {
        byte[] buffer = new byte[4096];
        long size = 0;
        int n;
        while ((n = inputStream.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, n);
            size += n;
        }
        return size;
    }
}
