/*
 * Turns a weather-warning XML document into an IEMetWeatherWarningReport. readFeed walks the
 * WebWarning root, and each WarnType child becomes one IEMetWeatherWarning named from its name
 * attribute. Each Warning-type inside it goes to readWarningType, which fills in level, issue
 * time, header and text. The report lives in a field that each parse call replaces.
 */
package ie.velvinor.delphinus.weather.ie;

import android.util.Xml;

import ie.velvinor.delphinus.weather.AbstractSafeTrxXmlPullParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IEMetWeatherWarningXmlParser extends AbstractSafeTrxXmlPullParser<IEMetWeatherWarningReport> {

  public static final String WEB_WARNING = "WebWarning";
  public static final String WARN_TYPE = "WarnType";
  public static final String NAME = "name";
  public static final String WARNING_TYPE = "Warning-type";
  public static final String AWARENESS_LEVEL = "awareness-level";
  public static final String ISSUE_TIME = "IssueTime";
  public static final String HEADER = "Header";
  public static final String WARN_TEXT = "WarnText";

  private IEMetWeatherWarningReport ieMetWeatherWarningReport;

  @Override
  public IEMetWeatherWarningReport parse(InputStream in)
    throws XmlPullParserException, IOException {

    ieMetWeatherWarningReport = new IEMetWeatherWarningReport();

    XmlPullParser parser = Xml.newPullParser();
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    parser.setInput(in, "UTF-8");
    parser.nextTag();

    return readFeed(parser);
  }


  private IEMetWeatherWarningReport readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, ns, WEB_WARNING);

    // Children other than WarnType are skipped; the loop ends at the root's end tag.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals(WARN_TYPE)) {

        parser.require(XmlPullParser.START_TAG, ns, WARN_TYPE);
        IEMetWeatherWarning ieMetWeatherWarning = new IEMetWeatherWarning();
        ieMetWeatherWarning.setName(parser.getAttributeValue(null, NAME));

        // The inner loop stops at WarnType's own end tag, so the outer loop resumes with the next
        // sibling.
        while (parser.next() != XmlPullParser.END_TAG) {
          if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
          }
          name = parser.getName();
          if (name.equals(WARNING_TYPE)) {
            readWarningType(parser, ieMetWeatherWarning);

          }
          else {
            skip(parser);
          }
        }

        // Added once per WarnType even without any Warning-type child, in which case only the name
        // has been set.
        ieMetWeatherWarningReport.add(ieMetWeatherWarning);
      }
      else {
        skip(parser);
      }
    }

    return ieMetWeatherWarningReport;  
  }

  /**
   * When a WarnType holds several Warning-type elements, each call writes into the same warning,
   * so later values replace earlier ones for any child they contain.
   */
  private void readWarningType(XmlPullParser parser, IEMetWeatherWarning ieMetWeatherWarning) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, ns, WARNING_TYPE);

    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      if (name.equals(AWARENESS_LEVEL)) {
        ieMetWeatherWarning.setLevel(readTagText(parser, AWARENESS_LEVEL));

      }

      else if (name.equals(ISSUE_TIME)) {
        ieMetWeatherWarning.setIssuedAt(readTagText(parser, ISSUE_TIME));

      }

      else if (name.equals(HEADER)) {
        ieMetWeatherWarning.setHeader(readTagText(parser, HEADER));
      }
      else if (name.equals(WARN_TEXT)) {
        ieMetWeatherWarning.setText(readTagText(parser, WARN_TEXT));
      }

      else {
        skip(parser);
      }

    }
  }
}
