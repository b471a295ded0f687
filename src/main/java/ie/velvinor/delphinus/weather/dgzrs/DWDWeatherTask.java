/*
 * Background task that fetches the newest DWD forecast file from an FTP server and parses it with
 * Gson. The constructor reads the server host and the file-name prefix from resources. doCall
 * connects, logs in, switches to passive mode and calls read. read picks the newest file matching
 * the prefix, streams it into parseFileStream, then completes or aborts the transfer. Exceptions
 * are rethrown as WeatherServiceException, and the connection is logged out and closed however
 * doCall ends.
 */
package ie.velvinor.delphinus.weather.dgzrs;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.task.WeatherServiceException;
import ie.velvinor.delphinus.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import safetrx.R;

/**
 * Returns the latest DWD meteorology report.
 */
public class DWDWeatherTask extends DelphinusRoboAsyncTask<DWDForecast> {

    /**
     * Host name passed to FTPClient.connect.
     */
    private String serviceUrl;

    /**
     * getLatestForecast considers only files whose names start with this prefix.
     */
    private String weatherServiceFilePrefix;

    private void initializeResources(final Context context) {
        serviceUrl = context.getResources().getString(R.string.weatherServiceUrl);
        weatherServiceFilePrefix = context.getResources().getString(R.string.weatherServiceFilePrefix);
    }

    /**
     * Set up weather task.
     *
     * @param context
     * @param command
     * @param progressDialog
     */
    public DWDWeatherTask(final Context context, final PostActionCommand command, final ProgressDialog progressDialog) {
        super(context, command, progressDialog);
        this.initializeResources(context);
    }

    @Override
    public DWDForecast doCall() {
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(serviceUrl);
            // connect can succeed at the socket level while the server replies with a refusal
            // code, so the reply code is checked explicitly.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                throw new IOException("FTP connect refused: " + ftpClient.getReplyString());
            }
            // User name and password are decoded from Base64 literals. The boolean returned by
            // login is ignored in favour of the reply-code check below.
            ftpClient.login(new String(Base64.decode("ZGd6cnM=", 0)), new String(Base64.decode("N0NoZXJjZW8=", 0)));
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                throw new IOException("FTP login failed: " + ftpClient.getReplyString());
            }
            // Passive mode has the client open the data connections used by listFiles and
            // retrieveFileStream.
            ftpClient.enterLocalPassiveMode();
            // The return value is computed before finally runs, so logout and disconnect happen
            // only after the read has finished.
            return read(ftpClient);
        } catch (Exception e) {
            e.printStackTrace();
            throw new WeatherServiceException(e.getMessage());
        } finally {
            // Logout and disconnect each have their own try, so a failed logout still disconnects;
            // both also run when connect itself failed.
            try {
                ftpClient.logout();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-null result completes the pending retrieve. A null result, from a missing stream or a
     * parse of empty input, aborts it. If no file matches the prefix, latestForecast is null and
     * getName throws, which surfaces as WeatherServiceException.
     */
    public DWDForecast read(final FTPClient ftpClient) {
        DWDForecast result = null;
        try {
            FTPFile latestForecast = getLatestForecast(ftpClient.listFiles());
            result = parseFileStream(ftpClient.retrieveFileStream(latestForecast.getName()));
        } catch (Exception e) {
            e.printStackTrace();
            throw new WeatherServiceException(e.getMessage());
        } finally {
            if (result == null) {
                try {
                    ftpClient.abort();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ftpClient.completePendingCommand();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Get the latest forecast related file.
     *
     * @param ftpFiles
     * @return the newest file whose name starts with the forecast prefix, or null
     */
    private FTPFile getLatestForecast(final FTPFile[] ftpFiles) {
        FTPFile latestForecast = null;
        for (int i = 0; i < ftpFiles.length; ++i) {
            FTPFile file = ftpFiles[i];
            // A file replaces the current pick when it matches the prefix and is either the first
            // match or strictly newer. For example, matching files stamped 10:00, 12:00 and 11:00
            // leave the 12:00 one, and equal timestamps keep the file listed earlier.
            if ((latestForecast == null || file.getTimestamp().after(latestForecast.getTimestamp()))
                    && file.getName().startsWith(weatherServiceFilePrefix)
                    ) {
                latestForecast = file;
            }
        }
        return latestForecast;
    }

    private DWDForecast parseFileStream(final InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            // Decoded as ISO-8859-1, so each byte maps to one character. Gson errors propagate to
            // read, and the stream is closed either way.
            return new Gson().fromJson(new InputStreamReader(inputStream, Charset.forName("ISO-8859-1")), DWDForecast.class);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
