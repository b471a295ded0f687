/*
 * Builds an FMIForecasts from an XML response in one forward pass with an XmlPullParser. Namespace
 * processing is off, so tags are matched by their prefixed names. Each time element that differs
 * from the previous one closes the forecast being filled and starts a new one, and each parameter
 * element writes its name and value into the current forecast. The response timestamp comes from
 * an attribute of the root collection. Steps must arrive grouped by time: a time seen again later
 * opens a fresh forecast that add then drops as a duplicate.
 */
package ie.velvinor.delphinus.weather.flbi;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FMIHirlamXmlParser {

    private static final String WFS_FEATURE_COLLECTION = "wfs:FeatureCollection";
    private static final String BSWFS_PARAMETER_NAME = "BsWfs:ParameterName";
    private static final String BSWFS_TIME = "BsWfs:Time";

    /**
     * Null namespace, so attributes are looked up by their plain name.
     */
    private static final String ns = null;

    private FMIForecasts fmiForecasts;

    public FMIForecasts parse(String xml) throws XmlPullParserException, IOException {
        // Recreated on each call, so results from an earlier parse are not mixed in.
        fmiForecasts = new FMIForecasts();
        XmlPullParser parser = Xml.newPullParser();
        String parameter;
        String value;
        String time = null;
        String currentDate = null;
        FMIForecast forecast = null;

        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if(name.equals(WFS_FEATURE_COLLECTION)) {
                    fmiForecasts.setTimestamp(parser.getAttributeValue(ns, "timeStamp"));
                } else if (name.equals(BSWFS_PARAMETER_NAME)) {
                    // The three next calls move past the end of the name element, then past one
                    // whitespace text node, onto the start of the value element, where nextText
                    // reads the value. This expects exactly one text node between the two
                    // elements.
                    if (parser.next() == XmlPullParser.TEXT) {
                        parameter = parser.getText();
                        parser.next();
                        parser.next();
                        parser.next();
                        value = parser.nextText();
                        // Relies on a time element having come before any parameter, so that
                        // forecast has been created.
                        forecast.set(parameter, value);
                    }
                } else if (name.equals(BSWFS_TIME)) {
                    time = parser.nextText();
                    // On the first time element currentDate is null, so this branch runs and opens
                    // the first forecast without adding anything.
                    if (!time.equals(currentDate)) {
                        if (currentDate != null) {
                            fmiForecasts.add(currentDate, forecast);
                        }
                        forecast = new FMIForecast();
                        currentDate = time;
                    }
                }
            }
            // After nextText the parser sits on the end tag, so this call moves past it to the
            // next event.
            eventType = parser.next();
        }
        // Add the last forecast
        if (currentDate == null) {
            throw new XmlPullParserException("No forecast time in the FMI response");
        }
        fmiForecasts.add(currentDate, forecast);
        return fmiForecasts;
    }
}
