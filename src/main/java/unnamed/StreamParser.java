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
      Location parser = new Location();
      parser.setConstants(0, TagTable.getConstants());
      parser.setValues(0, source.values);

      for (int i = 0; i < source.getTableCount(); i++) {
        parser.addTable(i, source.getTable(i));
      }

      parser.open(xmlInput);

      int eventType;
      // 1 ends the document, 2 starts a tag, 3 ends a tag, 4 is text
      while ((eventType = parser.next()) != 1) {
        switch (eventType) {
          case 2: {
            if (xmlHandler != null) {
              xmlHandler.onError(
                parser.idLow, parser.name);
            }

            int tagId = parser.idHigh << 16 | parser.idLow & 0xffff;

            StringPairList attrs = new StringPairList();
            for (int i = 0; i < parser.attrCount; i++) {
              int k = parser.getAttrId(i);
              String n = parser.getAttrName(i);
              String v = parser.getAttrValue(i);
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
              watcher.indexChanged(parser.idLow);
            }

            break;
        }
      }
    } catch (DocumentParseException e) {
      throw new ErrorCodeException(2);
    }
  }
}
