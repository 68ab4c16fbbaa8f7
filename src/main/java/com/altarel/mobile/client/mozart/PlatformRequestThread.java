/*
 * Calls platformRequest for a URL on its own thread and, when that returns true or mayFail is set,
 * queues the navigator's destroy on the UI thread.
 */
package com.altarel.mobile.client.mozart;

public final class PlatformRequestThread extends Thread
{
  private final MozartMidlet midlet;
  private final String url;
  private final boolean mayFail;

  public PlatformRequestThread(MozartMidlet midlet, String url, boolean mayFail)
  {
    this.midlet = midlet;
    this.url = url;
    this.mayFail = mayFail;
  }

  public final void run()
  {
    // Stays false if platformRequest throws, because the exception is swallowed.
    boolean result = false;

    try
    {
      result = midlet.platformRequest(url);
    }
    catch (Exception e)
    {
    }

    // With mayFail set, destroy still runs after a false result or an exception.
    if (result || mayFail)
    {
      MozartMidlet.getNavigator(midlet).runOnUiThread(new Runnable()
      {
        private final PlatformRequestThread thread;

        {
          thread = PlatformRequestThread.this;
        }

        public final void run()
        {
          MozartMidlet.getNavigator(thread.midlet).destroy();
        }
      });
    }
  }
}
