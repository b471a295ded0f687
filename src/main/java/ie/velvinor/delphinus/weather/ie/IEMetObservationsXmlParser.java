/*
 * Turns an observations XML stream into IEMetObservations. parse builds a UTF-8 pull parser that
 * ignores namespaces. readFeed takes the time attribute from the root and passes each station
 * element to readStation. readStation reads the name attribute and the known children of the
 * station. Temperature, wind speed, humidity, rainfall and pressure go through readStationValue,
 * which appends the element's unit attribute. Weather text and wind direction are stored as plain
 * text. Unknown elements are skipped whole.
 */
package ie.velvinor.delphinus.weather.ie;

import android.util.Xml;

import ie.velvinor.delphinus.weather.AbstractSafeTrxXmlPullParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IEMetObservationsXmlParser extends AbstractSafeTrxXmlPullParser<IEMetObservations> {

    private static final String OBSERVATIONS = "observations";
    private static final String TIME = "time";
    public static final String STATION = "station";
    public static final String NAME = "name";
    public static final String TEMP = "temp";
    public static final String UNIT = "unit";
    public static final String WEATHER_TEXT = "weather_text";
    public static final String WIND_SPEED = "wind_speed";
    public static final String WIND_DIRECTION = "wind_direction";
    public static final String HUMIDITY = "humidity";
    public static final String RAINFALL = "rainfall";
    public static final String PRESSURE = "pressure";

    /**
     * Shared by readFeed and readStation and replaced at the start of each parse.
     */
    private IEMetObservations ieMetObservations;

    @Override
    protected IEMetObservations parse(InputStream inputStream) throws XmlPullParserException, IOException {
        ieMetObservations = new IEMetObservations();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(inputStream, "UTF-8");
        parser.nextTag();
        return readFeed(parser);
    }

    private IEMetObservations readFeed(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, OBSERVATIONS);
        // Read while the parser is on the root start tag. It is null if the attribute is absent.
        String time = parser.getAttributeValue(null,TIME);
        ieMetObservations.setTime(time);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals(STATION)){
                readStation(parser);
            } else {
                skip(parser);
            }
        }
        return ieMetObservations;
    }

    private void readStation(XmlPullParser parser) throws IOException, XmlPullParserException {
         IEMetObservationStation ieMetObservationStation = new IEMetObservationStation();

        parser.require(XmlPullParser.START_TAG, ns, STATION);
        // The station name comes from an attribute, not from a child element.
        String name = parser.getAttributeValue(null, NAME);
        ieMetObservationStation.setName(name);
        // Each child is consumed up to its own end tag, so the first END_TAG seen here is the
        // station's.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String element = parser.getName();
            if(element.equals(TEMP)){
                ieMetObservationStation.setTemp(readStationValue(parser,TEMP));
            } else if (element.equals(WEATHER_TEXT)){
                ieMetObservationStation.setWeatherText(readTagText(parser, WEATHER_TEXT));
            } else if (element.equals(WIND_SPEED)){
                ieMetObservationStation.setWindSpeed(readStationValue(parser, WIND_SPEED));
            } else if (element.equals(WIND_DIRECTION)){
                ieMetObservationStation.setWindDirection(readTagText(parser, WIND_DIRECTION));
            } else if (element.equals(HUMIDITY)){
                ieMetObservationStation.setHumidity(readStationValue(parser, HUMIDITY));
            } else if (element.equals(RAINFALL)){
                ieMetObservationStation.setRainfall(readStationValue(parser, RAINFALL));
            } else if (element.equals(PRESSURE)){
                ieMetObservationStation.setPressure(readStationValue(parser, PRESSURE));
            } else {
                skip(parser);
            }
        }

        // Added in document order, after the station's end tag.
        ieMetObservations.addStation(ieMetObservationStation);
    }

    /**
     * Only the text is trimmed, then one space and the unit are appended. For example, temp with
     * unit C and text " 12.5 " gives "12.5 C". If the unit attribute is missing, the null becomes
     * the text "null", giving "12.5 null".
     */
    private String readStationValue(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, elementName);
        String unit = parser.getAttributeValue(null, UNIT);
        String text = readText(parser);
        // Confirms that the parser ended on this element's own end tag; otherwise
        // XmlPullParserException is thrown.
        parser.require(XmlPullParser.END_TAG, ns, elementName);

        return text.trim() + " " + unit;
    }
}
