package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Parses a response, and calls listeners for
 *  start tag, end tag, tag attribute & tag text events.
 */
public final class ResponseParser
{

//-------------------------------------------------------
// Fields
//

    /**
     *  configuration settings to be
     *  used in parsing
     */
    private MarkupNames config;

//-------------------------------------------------------
// Methods
//

    // constructor - - - - - - - - - - - - - - - - - - - -

    /**
     *  Constructor
     */
    public ResponseParser(MarkupNames config)
    {
        this.config = config;
    }

    // public - - - - - - - - - - - - - - - - - - - - - - -

    /**
     *  Parses a response, and calls listeners for
     *  tag start & end, attribute and text events.
     */
    public final void parse(InputStream is,
                            DownloadCallback tagListener,
                            ResponseHandler lineListener)
        throws IOException
    {
        int result;
        int headerCount;
        BinaryXmlParser parser;
        String line;
        AttributeList header;

        try
        {
            // create the parser
            parser = new BinaryXmlParser();
            // configure the parser
            parser.setAttributeTable(0, MarkupNames.getAttributeNames());
            // Only table page 0 is configured. The tag table comes from ParserConfig, the other
            // two from this instance.
            parser.setTagTable(0, config.tagNames);
            parser.setValueTable(0, config.valueNames);
            // set the input stream
            parser.setInput(is, null);

            // Parse the response and trigger callbacks
            while ( (result = parser.next()) != 1)
            {
                switch (result)
                {
                    // - - - - - - - - - - - - - - - - - -
                    // start tag
                    // - - - - - - - - - - - - - - - - - -
                    case 2:
                        // send tagStart event
                        if (tagListener != null)
                        {
                            tagListener.onError(parser.tagId, parser.tagName);
                        }
                        // The tag id is captured once and given to startElement, after the
                        // attributes are read.
                        int tagId = parser.tagId;
                        // get attributes -- build attribute list
                        headerCount = parser.attributeCount;
                        header = new AttributeList();
                        for (int i = 0; i < headerCount; i++)
                        {
                            int prefixIndex = parser.getAttributeId(i);
                            String localName = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            // The full attribute goes into the list for startElement; tagListener
                            // receives only the id and the value.
                            header.addAttribute(prefixIndex, localName, value);
                            // send attributes
                            if (tagListener != null)
                            {
                                tagListener.onWarning(prefixIndex, value);
                            }
                        }
                        // send element start event
                        if (lineListener != null)
                        {
                            lineListener.openElement(tagId, parser.tagName, header);
                        }
                        break;
                    // - - - - - - - - - - - - - - - - - -
                    // end tag
                    // - - - - - - - - - - - - - - - - - -
                    case 3:
                        // send tagEnd event
                        if (tagListener != null)
                        {
                            tagListener.onFinish();
                        }
                        // send element end event
                        if (lineListener != null)
                        {
                            lineListener.closeElement(parser.tagId, parser.tagName);
                        }
                        break;
                    // - - - - - - - - - - - - - - - - - -
                    // text
                    //  - trim leading and trailing spaces
                    //  - don't send empty text events
                    // - - - - - - - - - - - - - - - - - -
                    case 4:
                        // get the text
                        line = parser.text;
                        // trim whitespace -- don't send text events that
                        //  are full of whitespace, but are otherwise empty
                        line = line.trim();
                        // Text that is only whitespace is dropped. tagListener never receives
                        // text.
                        if (lineListener != null  &&
                            line.length() > 0)
                        {
                            lineListener.text(line);
                        }
                        break;
                }
            }
        }
        catch (DocumentParseException x)
        {
            // Parse errors become ResponseFormatException(2); IOExceptions from the stream pass
            // through unchanged.
            throw new ErrorCodeException(2);
        }
    }

}
