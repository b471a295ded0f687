/*
 * Turns report XML text into a UkMetOfficeReport using Android's XmlPullParser. parse stores a
 * fresh report in a field and places the parser on the root rpt tag. readFeed then dispatches on
 * child names: b goes to readBlocks, which hands bk and b60 to their readers, and those read f and
 * o through readBlockItem. Each reader first requires its start tag and returns with the parser on
 * its matching end tag, so the caller's loop carries on from there. Unknown elements are skipped
 * whole by depth counting.
 */
package ie.velvinor.delphinus.weather.uk;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UkMetOfficeXmlParser {

    /**
     * A null namespace in require matches any namespace, and namespace processing is off in parse
     * anyway.
     */
    private static final String ns = null;

    /**
     * Shared by all the read methods during one parse, and replaced at the start of the next, so
     * one instance should parse one document at a time.
     */
    private UkMetOfficeReport ukMetOfficeReport;

    public UkMetOfficeXmlParser() {

    }

    public UkMetOfficeReport parse(String input) throws XmlPullParserException, IOException {
        ukMetOfficeReport = new UkMetOfficeReport();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(input));
        // Moves past the prolog and any whitespace to the first tag, which readFeed then requires
        // to be rpt.
        parser.nextTag();
        return readFeed(parser);
    }

    private UkMetOfficeReport readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name;
        parser.require(XmlPullParser.START_TAG, ns, "rpt");
        // Each nested element is consumed by a helper, so the first END_TAG this loop sees is the
        // one closing rpt. Text and whitespace events are passed over by the continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            name = parser.getName();
            if (name.equals("t")) {
                ukMetOfficeReport.setTitle(readTagText(parser, "t"));
            }
            else if (name.equals("v")) {
                // At this level v carries its values as attributes, unlike the v text tag inside f
                // and o items.
                readValidity(parser);
            }
            else if (name.equals("c")) {
                ukMetOfficeReport.setCopyright(readTagText(parser, "c"));
            }
            else if (name.equals("gst")) {
                ukMetOfficeReport.setGeneralSituation(readTagText(parser, "gst"));
            }
            else if (name.equals("b")) {
                readBlocks(parser);
            }
            else {
                skip(parser);
            }
        }
        return ukMetOfficeReport;
    }

    private void readValidity(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "v");
        // Attribute names are matched case-sensitively, and a missing attribute yields null, which
        // the layout shows as "".
        ukMetOfficeReport.setValidFrom(parser.getAttributeValue(null, "fm"));
        ukMetOfficeReport.setValidTo(parser.getAttributeValue(null, "To"));

        // v must be empty or hold only whitespace; text or a child element here makes require
        // throw.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, "v");
    }

    private void readBlocks(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name;
        parser.require(XmlPullParser.START_TAG, ns, "b");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            name = parser.getName();
            if (name.equals("bk")) {
                // Each bk is appended, keeping document order.
                ukMetOfficeReport.addBlock(readBlock(parser));
            }
            else if (name.equals("b60")) {
                // If several b60 elements appear, the last one read wins.
                ukMetOfficeReport.setB60ReportBlock(readB60Block(parser));
            }
            else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "b");
    }

    private UkMetOfficeReportBlock readBlock(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name;
        parser.require(XmlPullParser.START_TAG, ns, "bk");

        UkMetOfficeReportBlock block = new UkMetOfficeReportBlock();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            name = parser.getName();
            if (name.equals("h")) {
                block.setH(readTagText(parser, "h"));
            }
            else if (name.equals("sw")) {
                block.setSw(readTagText(parser, "sw"));
            }
            else if (name.equals("f")) {
                // A bk lacking f or o leaves that item null.
                block.setForecast(readBlockItem(parser, "f"));
            }
            else if (name.equals("o")) {
                block.setOutlook(readBlockItem(parser, "o"));
            }
            else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "bk");
        return block;
    }

    private UkMetOfficeB60ReportBlock readB60Block(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name;
        parser.require(XmlPullParser.START_TAG, ns, "b60");

        UkMetOfficeB60ReportBlock block = new UkMetOfficeB60ReportBlock();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            name = parser.getName();
            if (name.equals("h")) {
                block.setH(readTagText(parser, "h"));
            }
            else if (name.equals("vu")) {
                block.setVu(readTagText(parser, "vu"));
            }
            else if (name.equals("gl")) {
                block.setGl(readTagText(parser, "gl"));
            }
            else if (name.equals("gn")) {
                block.setGn(readTagText(parser, "gn"));
            }
            else if (name.equals("sw")) {
                block.setSw(readTagText(parser, "sw"));
            }
            else if (name.equals("validity")) {
                // Here validity is a child text tag, not the attribute pair used at report level.
                block.setValidity(readTagText(parser, "validity"));
            }
            else if (name.equals("f")) {
                block.setForecast(readBlockItem(parser, "f"));
            }
            else if (name.equals("o")) {
                block.setOutlook(readBlockItem(parser, "o"));
            }
            else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "b60");
        return block;
    }

    /**
     * Reads both f and o items; the tag argument decides which start and end tags are required.
     */
    private UkMetOfficeReportBlockItem readBlockItem(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        String name;
        parser.require(XmlPullParser.START_TAG, ns, tag);

        UkMetOfficeReportBlockItem blockItem = new UkMetOfficeReportBlockItem();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            name = parser.getName();
            if (name.equals("tx")) {
                blockItem.setTitle(readTagText(parser, "tx"));
            }
            else if (name.equals("w")) {
                blockItem.setW(readTagText(parser, "w"));
            }
            else if (name.equals("ss")) {
                blockItem.setSs(readTagText(parser, "ss"));
            }
            else if (name.equals("wt")) {
                blockItem.setWt(readTagText(parser, "wt"));
            }
            else if (name.equals("v")) {
                blockItem.setV(readTagText(parser, "v"));
            }
            else {
                skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, ns, tag);

        return blockItem;
    }

    /**
     * Reads an element that holds only text. An element with child elements makes the END_TAG
     * require throw; an empty one yields "".
     */
    private String readTagText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        String title;
        parser.require(XmlPullParser.START_TAG, ns, tag);
        title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return title;
    }


    /**
     * Performs the same steps as readTagText with the tag h.
     */
    private String readBlockH(XmlPullParser parser) throws IOException, XmlPullParserException {
        String markerName;
        parser.require(XmlPullParser.START_TAG, ns, "h");
        markerName = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "h");
        return markerName;
    }

    /**
     * Consumes a whole element, including nested ones, by counting depth. For <x><y/></x>: x
     * starts at 1, y's start raises it to 2, y's end drops it to 1, and x's end drops it to 0. The
     * parser is left on x's END_TAG, which the caller's next() moves past. Calling it anywhere
     * other than a start tag throws IllegalStateException.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        if (parser.getEventType() != XmlPullParser.START_TAG) {
           throw new IllegalStateException();
        }

        int descendingLevel = 1;
        while (descendingLevel != 0) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
               descendingLevel++;
            }
            else if (eventType == XmlPullParser.END_TAG) {
               descendingLevel--;
            }
        }
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // If the element is empty, next lands directly on END_TAG and "" is returned. Otherwise
        // the text is read and nextTag moves on to the closing tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
