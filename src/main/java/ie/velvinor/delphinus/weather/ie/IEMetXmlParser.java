/*
 * Contract for parsers that turn an input stream into a complete IEMetReport.
 */
package ie.velvinor.delphinus.weather.ie;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public interface IEMetXmlParser {

    public IEMetReport parse(InputStream inputStream) throws XmlPullParserException, IOException;
}
