/*
 * Adds wave values to forecasts that an earlier parse already built, reading a second XML response
 * in the same forward-pass way. Each new time element looks up the existing forecast for that
 * time, and the parameter values that follow are written into it. The passed collection is changed
 * in place and also returned. It must already hold its map, since get is called for each new time.
 */
package ie.velvinor.delphinus.weather.flbi;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FMIWamXmlParser {

    private static final String BSWFS_PARAMETER_NAME = "BsWfs:ParameterName";
    private static final String BSWFS_TIME = "BsWfs:Time";

    private static final String ns = null;

    private FMIForecasts fmiForecasts;

    public FMIForecasts parse(String xml, FMIForecasts forecasts) throws XmlPullParserException, IOException {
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
                if (name.equals(BSWFS_PARAMETER_NAME)) {
                    // Uses the same three-step walk from the name element to the value element as
                    // the other parser, so the XML must keep that shape.
                    if (parser.next() == XmlPullParser.TEXT) {
                        parameter = parser.getText();
                        parser.next();
                        parser.next();
                        parser.next();
                        value = parser.nextText();
                        // Null when the time has no matching step in the collection or no time has
                        // been read yet; those values are dropped rather than creating new steps.
                        if (forecast != null) {
                            forecast.set(parameter, value);
                        }
                    }
                } else if (name.equals(BSWFS_TIME)) {
                    time = parser.nextText();
                    if (!time.equals(currentDate)) {
                        // The time string is parsed to a Date for the lookup, so strings in either
                        // response that parse to the same instant match.
                        forecast = forecasts.get(time);
                        currentDate = time;
                    }
                }
            }
            eventType = parser.next();
        }
        return forecasts;
    }
}
