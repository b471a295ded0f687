/*
 * Fetches four XML resources from an FTP server, parses each with its own parser and fills one
 * IEMetReport, running as a DelphinusRoboAsyncTask. The server host comes from a string resource.
 * doCall connects, checks the reply code, logs in and switches to passive mode. The four parsers
 * then read over the same client in a fixed order: sea area, warnings, inland lake, coastal. Any
 * IOException becomes a WeatherServiceException, and the client is logged out and disconnected
 * whether or not the reads succeed.
 */
package ie.velvinor.delphinus.task.meteireann;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.task.WeatherServiceException;
import ie.velvinor.delphinus.weather.ie.IEMetCoastReportsXmlParser;
import ie.velvinor.delphinus.weather.ie.IEMetInlandLakeXmlParser;
import ie.velvinor.delphinus.weather.ie.IEMetReport;
import ie.velvinor.delphinus.weather.ie.IEMetSeaAreaXmlParser;
import ie.velvinor.delphinus.weather.ie.IEMetWeatherWarningXmlParser;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import safetrx.R;

public class IEMetWeatherTask extends DelphinusRoboAsyncTask<IEMetReport>
{
	
    /**
     * Host name for FTPClient.connect, loaded from the weatherServiceUrl string resource in the
     * constructor.
     */
    private String serviceUrl;
    private final String SEA_AREA_RESOURCE = "xml/Met-Sea-area.xml";
    private final String WEATHER_WARNING_RESOURCE = "xml/xWarningPage.xml";
    private final String INLAND_LAKE_RESOURCE = "xml/xInland_Lake_Forecast.xml";
    private final String COASTAL_RESOURCE = "xml/xcoastal.xml";

    private final IEMetSeaAreaXmlParser ieMetSeaAreaXmlParser;
    private final IEMetWeatherWarningXmlParser ieMetWeatherWarningXmlParser;
    private final IEMetInlandLakeXmlParser ieMetInlandLakeXmlParser;
    private final IEMetCoastReportsXmlParser ieMetCoastReportsXmlParser;

    public IEMetWeatherTask(Context context, PostActionCommand command, ProgressDialog progressDialog)
    {
        super(context, command, progressDialog);
        initializeResources(context);
        ieMetSeaAreaXmlParser = new IEMetSeaAreaXmlParser();
        ieMetWeatherWarningXmlParser = new IEMetWeatherWarningXmlParser();
        ieMetInlandLakeXmlParser = new IEMetInlandLakeXmlParser();
        ieMetCoastReportsXmlParser = new IEMetCoastReportsXmlParser();
    }

    private void initializeResources(Context context)
    {
        serviceUrl = context.getResources().getString(R.string.weatherServiceUrl);
    }

    @Override
    public IEMetReport doCall()
    {
        FTPClient ftp = new FTPClient();
        IEMetReport ieMetReport = new IEMetReport();
        try
        {
            ftp.connect(serviceUrl);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
            {
                throw new IOException("FTP connect refused: " + ftp.getReplyString());
            }
            if (!ftp.login("YOUR_FTP_USER", "YOUR_FTP_PASSWORD"))
            {
                throw new IOException("FTP login failed: " + ftp.getReplyString());
            }
            ftp.enterLocalPassiveMode();
            // Every parser reads through the one logged-in client, so an IOException in any of
            // them skips the parsers after it.
            ieMetReport.setSeaAreaReport(ieMetSeaAreaXmlParser.read(SEA_AREA_RESOURCE, ftp));
            ieMetReport.setWeatherWarningsReport(ieMetWeatherWarningXmlParser.read(WEATHER_WARNING_RESOURCE, ftp));
            ieMetReport.setInlandLakeReport(ieMetInlandLakeXmlParser.read(INLAND_LAKE_RESOURCE, ftp));
            ieMetReport.setCoastalReport(ieMetCoastReportsXmlParser.read(COASTAL_RESOURCE, ftp));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // doCall declares no checked exceptions, so WeatherServiceException must be unchecked
            // and carries only the IOException message.
            throw new WeatherServiceException(e.getMessage());
        }
        finally
        {
            // Logout and disconnect each have their own try, so a failed logout, for example on a
            // connection that never opened, still lets disconnect run.
            try {
                ftp.logout();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                ftp.disconnect();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached only when all four reads succeed, so the returned report has all four parts set
        // by their parsers.
        return ieMetReport;
    }
}
