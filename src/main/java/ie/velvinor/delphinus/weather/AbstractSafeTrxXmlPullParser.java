/*
 * Base for parsers that fetch one XML file over an already connected FTPClient and turn it into a
 * result of type T. read asks the client for the file stream and hands it to parseFileStream,
 * which runs the subclass's parse and closes the stream. read then completes the pending FTP
 * transfer when a result came back, or aborts it when it did not. The protected helpers walk an
 * XmlPullParser: readTagText checks the start and end tag around one text value, and skip steps
 * over a whole element with its children.
 */
package ie.velvinor.delphinus.weather;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SafeTrx's abstract xml helper.
 */
public abstract class AbstractSafeTrxXmlPullParser<T> {

    /**
     * A null namespace makes require match tags by name alone, in any namespace.
     */
    protected static final String ns = null;

    protected String readTagText(XmlPullParser parser, final String tag) throws IOException, XmlPullParserException {
        String text = "";
        parser.require(XmlPullParser.START_TAG, ns, tag);
        text = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return text;
    }

    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element such as <a/>, next returns END_TAG and the empty string comes back
        // with the parser already on the end tag. Otherwise nextTag moves past the text to the end
        // tag, so the closing require in readTagText holds.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Nesting is counted from depth 1 inside the current element: for <a><b/></a>, <b> takes
        // it to 2, </b> back to 1 and </a> to 0, leaving the parser on the element's own end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Any exception is printed and leaves the result null, as does a missing stream or a parse
     * that returns null. On a null result the transfer is aborted. On a non-null result
     * completePendingCommand finishes the retrieve, which must happen before the client can send
     * another command.
     */
    public T read(final String fileName, final FTPClient ftpClient) {
        T result = null;
        try {
            result = parseFileStream(ftpClient.retrieveFileStream(fileName));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (result == null) {
                try {
                    ftpClient.abort();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ftpClient.completePendingCommand();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return result;
    }

    /**
     * Returns null without parsing when the server gave no stream. Parse and IO errors are printed
     * and also yield null, and the stream is closed in every case.
     */
    private T parseFileStream(final InputStream inputStream) {
        T result = null;
        if (inputStream == null) {
            return result;
        }
        try {
            result = parse(inputStream);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Implementations consume the document from the stream and need not close it, since
     * parseFileStream does.
     */
    protected abstract T parse(final InputStream inputStream) throws XmlPullParserException, IOException;

}
