/*
 * Turns one sea-area forecast XML document into an IEMetSeaAreaReport by pull parsing. parse
 * builds a fresh report in the field ieMetSeaAreaReport, moves the parser onto the root element
 * and hands it to readFeed, which sends each direct child to a reader method chosen by tag name.
 * Every reader writes straight into that shared field, so the readers only work while a parse call
 * is running, and calls on one instance must not overlap. Flag-style elements carry their value in
 * an attribute, while met-sit, coast and outlook hold child elements with text.
 */
package ie.velvinor.delphinus.weather.ie;

import android.util.Xml;

import ie.velvinor.delphinus.weather.AbstractSafeTrxXmlPullParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IEMetSeaAreaXmlParser extends AbstractSafeTrxXmlPullParser<IEMetSeaAreaReport> {

  public static final String SEA_AREA_FORECAST = "sea-area-forecast";

  public static final String TITLE = "title";
  public static final String UNTIL = "until";
  public static final String UNTIL_TIME = "until-time";
  public static final String ISSUED = "issued";
  public static final String ISSUED_TIME = "issued-time";
  public static final String STATUS = "status";
  public static final String GALE = "gale";
  public static final String SMALL_CRAFT = "small-craft";
  /**
   * Names are compared with String.equals, so matching is case-sensitive: this constant only
   * matches an element spelled exactly Swell.
   */
  public static final String SWELL = "Swell";
  public static final String MET_SIT = "met-sit";
  public static final String TIME = "time";
  public static final String HEAD = "head";
  public static final String TEXT = "text";
  public static final String COAST = "coast";
  public static final String AREA = "area";
  public static final String WIND = "wind";
  public static final String WEATHER = "weather";
  public static final String VISIBILITY = "visibility";
  public static final String OUTLOOK = "outlook";
  public static final String OUTLOOK_TIME = "outlook-time";

  /**
   * Report under construction; replaced at the start of each parse and returned at the end of
   * readFeed.
   */
  private IEMetSeaAreaReport ieMetSeaAreaReport;

  @Override
  public IEMetSeaAreaReport parse(InputStream in)
    throws XmlPullParserException, IOException {

    ieMetSeaAreaReport = new IEMetSeaAreaReport();

    XmlPullParser parser = Xml.newPullParser();
    // With namespace processing off, getName returns the qualified name including any prefix, so a
    // prefixed element would not match these constants.
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    parser.setInput(in, "UTF-8");
    // Moves past the prolog and any whitespace to the root start tag that readFeed requires.
    parser.nextTag();

    return readFeed(parser);
  }

  private IEMetSeaAreaReport readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {

    parser.require(XmlPullParser.START_TAG, ns, SEA_AREA_FORECAST);

    // The loop ends on the first END_TAG seen at this level, which is the root's own end tag as
    // long as each branch leaves the parser on the end tag of the child it handled.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals(TITLE)) {
        ieMetSeaAreaReport.setTitle(readTagText(parser, TITLE));

      }
      else if (name.equals(UNTIL)) {
        readUntil(parser);

      }
      else if (name.equals(ISSUED)) {
        readIssued(parser);

      }
      else if (name.equals(GALE)) {
        readGale(parser);

      }
      else if (name.equals(SMALL_CRAFT)) {
        readSmallCraft(parser);

      }
      else if (name.equals(MET_SIT)) {
        readMetSit(parser);

      }
      else if (name.equals(COAST)) {
        readCoast(parser);

      }
      else if (name.equals(OUTLOOK)) {
        readOutlook(parser);

      }
      else if (name.equals(SWELL)) {
        readSwell(parser);

      }
      else {
        skip(parser);
      }
    }

    return ieMetSeaAreaReport;  
  }

  /**
   * until, issued, gale, small-craft and Swell share one shape, with the value in an attribute;
   * getAttributeValue returns null when the attribute is absent, so the report then holds null for
   * that field.
   */
  private void readUntil(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, ns, UNTIL);

    ieMetSeaAreaReport.setUntil(parser.getAttributeValue(null, UNTIL_TIME));

    // nextTag must land on the matching end tag, so these elements have to be empty or hold only
    // whitespace; any text or child element makes nextTag or require throw and aborts the whole
    // parse.
    parser.nextTag();
    parser.require(XmlPullParser.END_TAG, ns, UNTIL);
  }

  private void readIssued(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, ns, ISSUED);

    ieMetSeaAreaReport.setIssued(parser.getAttributeValue(null, ISSUED_TIME));

    parser.nextTag();
    parser.require(XmlPullParser.END_TAG, ns, ISSUED);
  }

  private void readGale(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, ns, GALE);

    ieMetSeaAreaReport.setGale(parser.getAttributeValue(null, STATUS));

    parser.nextTag();
    parser.require(XmlPullParser.END_TAG, ns, GALE);
  }

  private void readSmallCraft(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, ns, SMALL_CRAFT);

    ieMetSeaAreaReport.setSmallCraft(parser.getAttributeValue(null, STATUS));

    parser.nextTag();
    parser.require(XmlPullParser.END_TAG, ns, SMALL_CRAFT);
  }

  private void readSwell(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, ns, SWELL);

    ieMetSeaAreaReport.setSwell(parser.getAttributeValue(null, STATUS));

    parser.nextTag();
    parser.require(XmlPullParser.END_TAG, ns, SWELL);
  }

  private void readMetSit(XmlPullParser parser) throws IOException, XmlPullParserException {
    IEMetSituation situation = new IEMetSituation();
    parser.require(XmlPullParser.START_TAG, ns, MET_SIT);

    // The time attribute is read before stepping inside, because attributes are only available
    // while the parser sits on the start tag.
    situation.setTime(parser.getAttributeValue(null, TIME));

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals(HEAD)) {
        situation.setHead(readTagText(parser, HEAD));
      }

      else if (name.equals(TEXT)) {
        situation.setText(readTagText(parser, TEXT));

      }

      else {
        skip(parser);
      }
    }

    // The situation is stored only once its end tag is reached; a missing head or text child is
    // simply never set by this method.
    ieMetSeaAreaReport.setSituation(situation);

  }

  /**
   * Unlike met-sit and outlook, each coast element yields a new IEMetCoast passed to addCoast, so
   * several coasts can be collected in document order.
   */
  private void readCoast(XmlPullParser parser) throws IOException, XmlPullParserException {
    IEMetCoast coast = new IEMetCoast();

    parser.require(XmlPullParser.START_TAG, ns, COAST);

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals(AREA)) {
        coast.setArea(readTagText(parser, AREA));

      }
      else if (name.equals(WIND)) {
        coast.setWind(readTagText(parser, WIND));

      }
      else if (name.equals(WEATHER)) {
        coast.setWeather(readTagText(parser, WEATHER));

      }
      else if (name.equals(VISIBILITY)) {
        coast.setVisibility(readTagText(parser, VISIBILITY));

      }
      else {
        skip(parser);
      }
    }

    ieMetSeaAreaReport.addCoast(coast);
  }

  private void readOutlook(XmlPullParser parser) throws IOException, XmlPullParserException {
    IEMetOutlook outlook = new IEMetOutlook();
    parser.require(XmlPullParser.START_TAG, ns, OUTLOOK);

    // When outlook-time is absent this is null, which the layout's format turns into an empty
    // string.
    outlook.setTime(parser.getAttributeValue(null, OUTLOOK_TIME));

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals(HEAD)) {
        outlook.setHead(readTagText(parser, HEAD));
      }

      else if (name.equals(TEXT)) {
        outlook.setText(readTagText(parser, TEXT));
      }

      else {
        skip(parser);
      }
    }

    ieMetSeaAreaReport.setOutlook(outlook);
  }

}
