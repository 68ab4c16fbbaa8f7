/*
 * Holds one media entry's required space, title, URL, a boolean flag and an int array. It is built
 * either from separate arguments or by parsing one key=value string that must contain
 * requiredSpace=, title= and url=.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class MediaInfo
{
  public long requiredSpace;

  public int[] values;

  public String url;

  public String title;
  
  public boolean ayceContext = false;

  public MediaInfo(long p_requiredSpace, boolean isOnDemand, String p_title, String p_values, String p_url)
  {
    requiredSpace = p_requiredSpace;
    ayceContext = isOnDemand;
    title = p_title;

    // Every comma-separated token must parse as an int, or NumberFormatException leaves the
    // constructor.
    Vector v = TextUtils.splitTrimmed(p_values, ',');
    values = new int[v.size()];

    for (int i = 0; i < values.length; i++)
    {
      String token = (String) v.elementAt(i);
      values[i] = Integer.parseInt(token);
    }

    url = p_url;
  }

  public MediaInfo(String argument)
  {
    int idx;
    long requiredSpace;
    boolean ayceContext = false;
    String title = null;
    String url = null;

    if ((idx = argument.indexOf("requiredSpace=")) == -1)
    {
      throw new IllegalArgumentException();
    }

    int start = idx + "requiredSpace=".length();
    int end = start;

    // Only the digit run after the key is read: "requiredSpace=120&title=..." yields 120. With no
    // digits the string is empty and parseLong throws.
    while(end < argument.length() && Character.isDigit(argument.charAt(end)))
    {
      end++;
    }

    String spaceString = argument.substring(start, end);
    requiredSpace = Long.parseLong(spaceString);
    // Only a match after index 0 sets the flag.
    if ((idx = argument.indexOf("context=ayce")) > 0)
      ayceContext = true;

    if ((idx = argument.indexOf("title=")) == -1)
    {
      throw new IllegalArgumentException();
    }

    if ((end = argument.indexOf("url=")) == -1)
    {
      throw new IllegalArgumentException();
    }

    // The title ends one character before url=, so it must come before url: "title=Song&url=x"
    // gives "Song".
    title = argument.substring(idx + "title=".length(), end - 1);

    try
    {
      // If decoding fails, the raw text is kept.
      title = Encoder.decode(title);
    }
    catch(UnsupportedEncodingException e)
    {

    }

    url = argument.substring(end + "url=".length());

    try
    {
      url = Encoder.decode(url);
    }
    catch(UnsupportedEncodingException e)
    {

    }

    this.requiredSpace = requiredSpace;
    this.ayceContext = ayceContext;
    this.title = title;
    // This form carries no values.
    this.values = new int[0];
    this.url = url;
  }
}
