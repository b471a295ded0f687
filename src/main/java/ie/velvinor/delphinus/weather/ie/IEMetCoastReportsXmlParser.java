/*
 * Turns a coastal-reports XML stream into an IEMetCoastalReport. parse builds a new report and a
 * UTF-8 pull parser that ignores namespaces. readFeed then walks the children of the root. It
 * stores the title, reads the valid-time attribute from coastalvalid, and hands each report
 * element to readReport, which appends one Report. Any other element is skipped whole. All helpers
 * write into the instance field that parse resets.
 */
package ie.velvinor.delphinus.weather.ie;

import android.util.Xml;

import ie.velvinor.delphinus.weather.AbstractSafeTrxXmlPullParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IEMetCoastReportsXmlParser extends AbstractSafeTrxXmlPullParser<IEMetCoastalReport> {
    public static final String COASTAL_REPORTS = "coastal-reports";
    public static final String LABEL = "label";
    public static final String TEXT = "text";
    public static final String VALID_TIME = "valid-time";
    public static final String COASTALVALID = "coastalvalid";
    public static final String TITLE = "title";
    public static final String REPORT = "report";

    /**
     * Shared by readFeed, readReport and readValidTime during one parse call.
     */
    private IEMetCoastalReport ieMetCoastalReport;

    @Override
    protected IEMetCoastalReport parse(InputStream inputStream) throws XmlPullParserException, IOException {
        ieMetCoastalReport = new IEMetCoastalReport();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(inputStream, "UTF-8");
        // Moves to the first start tag. readFeed then requires it to be coastal-reports, or
        // XmlPullParserException is thrown.
        parser.nextTag();
        return readFeed(parser);
    }

    private IEMetCoastalReport readFeed(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, COASTAL_REPORTS);
        // Each child is consumed up to its own end tag, so the first END_TAG met here is the
        // root's, which ends the loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals(TITLE)){
                ieMetCoastalReport.setTitle(readTagText(parser,TITLE));
            } else if (name.equals(COASTALVALID)){
                readValidTime(parser);
            } else if (name.equals(REPORT)){
                readReport(parser);
            } else {
                skip(parser);
            }
        }
        return ieMetCoastalReport;
    }

    private void readReport(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Report is an inner class, so it needs the enclosing report as its outer instance.
        IEMetCoastalReport.Report report = ieMetCoastalReport.new Report();

        parser.require(XmlPullParser.START_TAG, ns, REPORT);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals(LABEL)){
                report.setLabel(readTagText(parser,LABEL));
            } else if (name.equals(TEXT)){
                report.setText(readTagText(parser,TEXT));
            } else {
                skip(parser);
            }
        }
        // Added after its end tag. A missing label or text leaves that setter uncalled.
        ieMetCoastalReport.add(report);
    }

    private void readValidTime(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, COASTALVALID);
        // Null if the attribute is absent.
        String validTime = parser.getAttributeValue(null, VALID_TIME);
        ieMetCoastalReport.setValidTime(validTime);
        // coastalvalid must be empty or hold only whitespace. Any child element or text makes
        // nextTag or require throw.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, COASTALVALID);
    }
}
