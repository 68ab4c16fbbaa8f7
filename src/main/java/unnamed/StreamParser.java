/*
 * Drives a BinaryXmlParser set up with the TagTable's attribute, value and tag tables, and
 * forwards each start tag, text and end tag to two optional callbacks. A DocumentParseException
 * during parsing becomes an ErrorCodeException with code 2.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class StreamParser {
  private TagTable source;

  public StreamParser(TagTable tags) {
    source = tags;
  }

  public final void parse(InputStream xmlInput, DownloadCallback xmlHandler,
      Listener watcher) throws IOException {
    try {
      BinaryXmlParser parser = new BinaryXmlParser();
      parser.setAttributeTable(0, TagTable.getConstants());
      parser.setValueTable(0, source.values);

      for (int i = 0; i < source.getTableCount(); i++) {
        parser.setTagTable(i, source.getTable(i));
      }

      parser.setInput(xmlInput, null);

      int eventType;
      // 1 ends the document, 2 starts a tag, 3 ends a tag, 4 is text
      while ((eventType = parser.next()) != 1) {
        switch (eventType) {
          case 2: {
            if (xmlHandler != null) {
              xmlHandler.onError(
                parser.tagId, parser.tagName);
            }

            // Packs tagFlags into the high 16 bits over the low 16 bits of tagId; flags 1 and id 5
            // give 0x10005.
            int tagId = parser.tagFlags << 16 | parser.tagId & 0xffff;

            StringPairList attrs = new StringPairList();
            // Each attribute is both collected for watcher and passed to xmlHandler one at a time.
            for (int i = 0; i < parser.attributeCount; i++) {
              int k = parser.getAttributeId(i);
              String n = parser.getAttributeName(i);
              String v = parser.getAttributeValue(i);
              attrs.add(k, n, v);

              if (xmlHandler != null) {
                xmlHandler.onWarning(k, v);
              }
            }

            if (watcher != null) {
              watcher.itemChanged(tagId, attrs);
            }

            break;
          }

          case 4:
            // Whitespace-only text is dropped.
            String text = parser.text.trim();
            if (watcher != null && text.length() > 0) {
              watcher.textChanged(text);
            }
            break;

          case 3:
            if (xmlHandler != null) {
              xmlHandler.onFinish();
            }

            if (watcher != null) {
              // Unlike itemChanged, this passes the bare tagId without the flags.
              watcher.indexChanged(parser.tagId);
            }

            break;
        }
      }
    } catch (DocumentParseException e) {
      throw new ErrorCodeException(2);
    }
  }
}
