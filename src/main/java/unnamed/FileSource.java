/*
 * Reads a file through a FileConnection and builds a MediaNode tree from the parsed markup,
 * returning null if anything fails. parseFile resets the parse state, hands this object to
 * ResponseParser as its handler, then validates the finished tree. The callbacks share state:
 * started stays false until a message 17 element creates the root, each message 46 adds a list
 * node kept in current, each message 26 adds an item kept in pending, and message 7 adds fields to
 * that item and, on close, the last text as attribute 44.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileSource
  implements ResponseHandler
{
  private boolean started;
  private int messageCount;
  private String sessionKey;
  private MediaNode result;

  private MediaNode current;
  private MediaNode pending;

  /**
   * Any exception, including the ErrorCodeException from validation or the callbacks, makes the
   * result null; the stream and connection are closed either way.
   */
  public final MediaNode parseFile(final String url)
  {
    Connection connection = null;
    InputStream is = null;

    try {
      FileConnection fileConnection = (FileConnection) Connector.open(url);
      connection = fileConnection;
      is = fileConnection.openInputStream();
      // Reset before parsing so state from an earlier call does not carry into this one.
      messageCount = 0;
      started = false;
      result = null;

      ResponseParser parser = new ResponseParser(new MarkupNames());
      parser.parse(is, null, this);

      // Runs only if parsing returned normally; with no message 17 element result is still null,
      // so this call throws and the method returns null.
      processEntryLists(result);
    }
    catch (Exception ex) {
      result = null;
    }
    finally {
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException e) { }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (IOException e) { }
      }
      // Cleared so the last item built is not held after the call.
      pending = null;
    }

    return result;
  }

  private void processEntryLists(final MediaNode synchInfo)
  {
    // both entry lists must exist and be non-empty
    MediaNode favoriteEntries = synchInfo.findChildByType(20000);
    MediaNode newEntries =   synchInfo.findChildByType(20001);

    if (favoriteEntries == null ||
        newEntries == null)
      throw new ErrorCodeException(45555);
    if (favoriteEntries.childCount() == 0 ||
        newEntries.childCount() == 0)
      throw new ErrorCodeException(45555);

    // Every child of both lists is checked, and the first entry that fails aborts the whole parse.
    for (int i = 0; i < favoriteEntries.childCount(); i++) {
      readEntry(favoriteEntries.childAt(i));
    }
    for (int i = 0; i < newEntries.childCount(); i++) {
      readEntry(newEntries.childAt(i));
    }
  }

  /**
   * Reads the values only to check them; nothing is stored.
   */
  private void readEntry(MediaNode entry)
  {
    String artist = (String) entry.getAttribute(24);
    String album  = (String) entry.getAttribute(14);
    String title  = (String) entry.getAttribute(44);

    Integer track = entry.parseInt(28);
    Integer genre = entry.parseInt(27);

    checkNonEmpty(artist);
    checkNonEmpty(album);
    checkNonEmpty(title);
    checkNonNegative(track);
    checkNonNegative(genre);
  }

  private static void checkNonEmpty(final String s)
  {
	if (!Utils.isNonEmpty(s)) {
      throw new ErrorCodeException(45555);
	}
  }

  /**
   * Null fails too, so a missing number is rejected the same as a negative one.
   */
  private static void checkNonNegative(final Integer v)
  {
    if (v == null || v.intValue() < 0) {
      throw new ErrorCodeException(45555);
	}
  }

  /**
   * Accepts at most two message 46 elements: the first creates the 20000 list and needs a kind 48
   * total size stored as a Long, the second creates the 20001 list. Example: kinds 48 "1200" and
   * 14 "p1" on the first call give a 20000 node with attribute 48 = 1200 named p1.
   */
  private void handleRequest(final AttributeList params)
  {
    long totalSize = 0;
    boolean hasTotalSize = false;
    String pageTag = null;

    if (!started)
      throw new ErrorCodeException(45555);

    messageCount ++;
    if (messageCount > 2)
      throw new ErrorCodeException(45555);

    if (params != null) {
      Attribute entry;
      for (int i = 0; i < params.count; i++) {
        entry = params.get(i);
        switch (entry.kind) {
        case 14: {
          pageTag = entry.value;
        }
        break;
        case 48: {
          hasTotalSize = true;
          // A non-numeric value makes Long.parseLong throw, which parseFile turns into a null
          // result.
          totalSize = Long.parseLong(entry.value);
        }
        break;
        }
      }
    }

    switch (messageCount) {
    case 1:
      if (!hasTotalSize)
        throw new ErrorCodeException(45555);
      current = new MediaNode(20000);
      current.setAttribute(48, new Long(totalSize));
      result.addChild(current);
      break;

    case 2:
      current = new MediaNode(20001);
      result.addChild(current);
      break;
    }
    if (pageTag != null) {
      current.name = pageTag;
    }
  }

  /**
   * Adds an item to the current list, of type 11 under the first list and 20002 under the second,
   * copying only kinds 14, 24 and 46.
   */
  private void handleItems(final AttributeList params)
  {
    int expectedType = -1;

    if (!started)
      throw new ErrorCodeException(45555);

    switch (messageCount) {
    case 1:
      expectedType = 11;
      break;
    case 2:
      expectedType = 20002;
      break;
    }

    if (params == null)
      throw new ErrorCodeException(45555);

    pending = new MediaNode(expectedType);
    Attribute entry;
    for (int i = 0; i < params.count; i++) {
      entry = params.get(i);
      switch (entry.kind) {
      case 14:
      case 24:
      case 46:
        pending.setAttribute(entry.kind, entry.value);
        break;
      }
    }
    // Kept in pending so later update and close callbacks add to this item.
    current.addChild(pending);
  }

  /**
   * Fails if no item has been started by a message 26 element.
   */
  private void handleUpdate(final AttributeList params)
  {
    if (!started)
      throw new ErrorCodeException(45555);
    if (params == null || pending == null)
      throw new ErrorCodeException(45555);

    Attribute entry;
    for (int i = 0; i < params.count; i++) {
      entry = params.get(i);
      switch (entry.kind) {
      case 27:
      case 28:
        pending.setAttribute(entry.kind, entry.value);
        break;
      }
    }
  }

  /**
   * Clears the text after use so each value is attached once; a close with no text before it
   * fails.
   */
  private void appendSessionKey()
  {
    if (!started)
      throw new ErrorCodeException(45555);
    if (sessionKey == null)
      throw new ErrorCodeException(45555);

    pending.setAttribute(44, sessionKey);
    sessionKey = null;
  }


  public final void openElement(final int message,
                            final String msgBody,
                            final AttributeList params)
  {
    // Everything before the first message 17 element is ignored.
    if (!started) {
      if (message == 17) {
        result = new MediaNode(0);
        started = true;
      }
      return;
    }

    switch (message) {
    case 46:
      handleRequest(params);
      break;
    case 26:
      handleItems(params);
      break;
    case 7:
      handleUpdate(params);
      break;
    }
  }

  /**
   * Only the latest text is kept until a message 7 element closes.
   */
  public final void text(final String sessionKey) {
    this.sessionKey = sessionKey;
  }

  public final void closeElement(final int what, final String value)
  {
    switch (what) {
    case 7:
      appendSessionKey();
      break;
    }
  }
}
