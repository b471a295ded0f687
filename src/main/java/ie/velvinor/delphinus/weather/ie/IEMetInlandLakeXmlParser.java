/*
 * Turns an inland-lake-forecast XML stream into an IEMetInlandLakeReport. parse builds a new
 * report and a UTF-8 pull parser that ignores namespaces, then readFeed walks the root's children.
 * title is stored directly. issued supplies the issued-time attribute. lake-met-sit supplies a
 * time attribute plus head and text children, all set on the report itself. Each lake element
 * becomes one IEMetInlandLake added to the report. Unknown elements are skipped whole. All helpers
 * write into the instance field that parse resets.
 */
package ie.velvinor.delphinus.weather.ie;

import android.util.Xml;

import ie.velvinor.delphinus.weather.AbstractSafeTrxXmlPullParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IEMetInlandLakeXmlParser extends AbstractSafeTrxXmlPullParser<IEMetInlandLakeReport> {

    public static final String INLAND_LAKE_FORECAST = "inland-lake-forecast";
    public static final String ISSUED = "issued";
    public static final String ISSUED_TIME = "issued-time";
    public static final String LAKE_MET_SIT = "lake-met-sit";
    public static final String TIME = "time";
    public static final String HEAD = "head";
    public static final String TEXT = "text";
    public static final String LAKE = "lake";
    public static final String AREA = "area";
    public static final String WIND = "wind";
    public static final String WEATHER = "weather";
    public static final String VISIBILITY = "visibility";
    public static final String WINDSOVERNIGHT = "windsovernight";
    public static final String OUTLOOK = "outlook";

    /**
     * Shared by every read method during one parse call and replaced at the start of each parse.
     */
    private IEMetInlandLakeReport ieMetInlandLakeReport;

    @Override
    protected IEMetInlandLakeReport parse(InputStream inputStream) throws XmlPullParserException, IOException {
        ieMetInlandLakeReport = new IEMetInlandLakeReport();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(inputStream, "UTF-8");
        // Moves to the root start tag. readFeed requires it to be inland-lake-forecast, or
        // XmlPullParserException is thrown.
        parser.nextTag();
        return readFeed(parser);
    }

    private IEMetInlandLakeReport readFeed(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, INLAND_LAKE_FORECAST);
        // Each child is consumed up to its own end tag, so the first END_TAG seen here closes the
        // root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Matched against a literal because this class has no constant for title.
            if(name.equals("title")){
                ieMetInlandLakeReport.setTitle(readTagText(parser,"title"));
            } else if (name.equals(ISSUED)){
                readIssued(parser);
            } else if (name.equals(LAKE_MET_SIT)){
                readLakeMetSit(parser);
            } else if (name.equals(LAKE)){
                readLake(parser);
            } else {
                skip(parser);
            }
        }

        return ieMetInlandLakeReport;
    }

    private void readLake(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, LAKE);

        // A new lake object for each lake element. Children that are absent leave its fields
        // unset.
        IEMetInlandLake lake = new IEMetInlandLake();

        // For example, a lake element with area and wind children but no outlook gets area and
        // wind set, while outlook is never set.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals(AREA)){
                lake.setArea(readTagText(parser,AREA));
            } else if (name.equals(WIND)){
                lake.setWind(readTagText(parser,WIND));
            } else if (name.equals(WEATHER)){
                lake.setWeather(readTagText(parser, WEATHER));
            } else if (name.equals(VISIBILITY)){
                lake.setVisibility(readTagText(parser,VISIBILITY));
            } else if (name.equals(WINDSOVERNIGHT)){
                lake.setWindsOvernight(readTagText(parser,WINDSOVERNIGHT));
            } else if (name.equals(OUTLOOK)){
                lake.setOutlook(readTagText(parser,OUTLOOK));
            } else {
                skip(parser);
            }
        }
        // Appended in document order once the lake's end tag has been reached.
        ieMetInlandLakeReport.add(lake);
    }

    private void readIssued(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, ISSUED);
        // Null if the attribute is absent.
        String issuedTime = parser.getAttributeValue(null, ISSUED_TIME);
        ieMetInlandLakeReport.setIssuedTime(issuedTime);
        // issued must be empty or hold only whitespace. A child element or text makes nextTag or
        // require throw.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, ISSUED);
    }

    /**
     * The time attribute is read before the children, while the parser still sits on the start
     * tag.
     */
    private void readLakeMetSit(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, LAKE_MET_SIT);
        String time = parser.getAttributeValue(null, TIME);
        ieMetInlandLakeReport.setTime(time);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // head and text land on the report itself. A second lake-met-sit element would
            // overwrite the first one's values.
            if(name.equals(HEAD)){
                ieMetInlandLakeReport.setHead(readTagText(parser,HEAD));
            } else if (name.equals(TEXT)){
                ieMetInlandLakeReport.setText(readTagText(parser,TEXT));
            } else {
                skip(parser);
            }
        }
    }
}
