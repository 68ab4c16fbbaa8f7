/*
 * Dispatches internal command URLs given to setField by exact match or prefix, returning after
 * each handled command. The commands clear the tiered cache in ObjectCache slot 3, pop or clear
 * history, open a WAP browser, apply online or roaming answers, show the online dialog, pause all
 * requests, load a stream into the transition, and exit the application. On browserGoingOnline
 * with the keep-alive setting on, a background thread opens a server socket and accepts one
 * connection. The exiting flag and both socket fields are shared with that thread under the
 * handler's monitor, so exit closes whatever is open. URLs that match nothing have no effect.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Handles the browser's internal command urls (cache, history, online
 * authorization, roaming and application events).
 */
public final class UrlActionHandler extends AbstractRequestHandler
{
	/**
	 * Receives the follow-up URL after roaming is declined.
	 */
	private DataBinder handler;
    private ServerSocketConnection keepAliveServer;
    private SocketConnection keepAliveSocket;

    /**
     * Set once by appExit. It stops stream loading and makes the keep-alive thread close any
     * socket it opens afterwards.
     */
    private boolean exiting=false;

    public UrlActionHandler(ViewManager viewManager, DataBinder binder)
	{
		super(viewManager);
		handler=binder;
	}

    public final void setField(String url, Object data, PageTransition transition)
	{
        new StringBuffer().append("Browse URL: ").append(url).toString();

		// This check calls equals on url itself, so url must not be null.
		if(url.equals("cache/clear"))
		{
			((TieredCache) ObjectCache.get(3)).clear();
            return;
		}

		if("history/pop".equals(url))
		{
			owner.popHistory();
            return;
		}

		if("history/clear".equals(url))
		{
			owner.clearHistory();
            return;
		}

		// The "openWapAndClose:" prefix does not start with "openWap:", so this earlier check
		// cannot capture it.
		if(url.startsWith("openWap:"))
		{
			String wapUrl=
				url.substring("openWap:".length());

			owner.startWapBrowser(wapUrl,false);
            return;
		}

		if(url.startsWith("openWapAndClose:"))
		{
			String wapUrl=
				url.substring("openWapAndClose:".length());

			owner.startWapBrowser(wapUrl,true);
            return;
		}

		if(url.startsWith("authorizeOnline/"))
		{
			String answer=
				url.substring("authorizeOnline/".length());

			boolean flag;

			// "always" goes online and stores online.dialog as false. "true" goes online. Any
			// other answer, including "false", goes offline.
			if("always".equals(answer))
			{
				flag=true;
				Settings.getInstance().setValue("online.dialog","false");
			}
			else
			{
				flag="true".equals(answer);
			}

			owner.goOnline(flag);
            return;
		}

		if("dialog/online".equals(url))
		{
            showOnlineDialog();
			return;
		}

		if("freeze".equals(url))
		{
			ConnectionManager queue=(ConnectionManager)ObjectCache.get(1);

			queue.pauseAll();

            return;
		}

		// These URLs carry a follow-up URL after a '|', which is extracted by extractParameter.
		if(url.startsWith("authorizeRoaming/true"))
		{
            handleRoamingAuthorization(url,transition);
            return;
		}

		if(url.startsWith("authorizeRoaming/false"))
		{
            owner.goOnline(false);
			String nextUrl=extractParameter(url);
			if(Utils.isNonEmpty(nextUrl))
			{
                // The follow-up URL is forwarded to the binder with the same data and transition.
                handler.setField(nextUrl,data,transition);
			}
            return;
		}
		// While exiting, this command falls through the remaining checks and does nothing. data
		// must be a two-element Vector of an InputStream and a type string; any other size is
		// ignored.
		if("parsePageWithStream".equals(url) && !exiting)
		{
			Vector streamAndType=(Vector)data;
			if(streamAndType.size() != 2)
			{
				return;
			}
			transition.loadStream(
				(InputStream)streamAndType.elementAt(0),
				(String)streamAndType.elementAt(1));
            return;
		}

		if("event://appExit".equals(url))
		{
            // Holding the monitor makes the flag and the socket fields consistent with the
            // keep-alive thread. Close errors are only printed.
            synchronized(this)
			{
			exiting=true;
            try
			{
                if (keepAliveSocket != null) keepAliveSocket.close();
                if (keepAliveServer != null) keepAliveServer.close();
            }
            catch (Exception e)
			{
                System.out.println("error shutting down keep alive");
            }
			}
            return;
		}
        boolean val;

        // if "browserGoingOnline"
        if ("event://browserGoingOnline".equals(url) && (val = Settings.getInstance().getBoolean("connection.keep.alive", false)))
		{
            // A new thread starts each time this event arrives with keep-alive on (the setting
            // defaults to off). It listens on port 8888 and blocks until one client connects.
            new Thread()
			{
                public final void run()
				{
                    try
					{
                        ServerSocketConnection server = (ServerSocketConnection)Connector.open ("socket://:8888");
                        // Each socket is published before exiting is checked. An exit that came
                        // earlier is handled by closing here; an exit that comes later closes the
                        // socket through the field.
                        synchronized(UrlActionHandler.this)
						{
                            keepAliveServer = server;
                            if (exiting) { server.close(); return; }
                        }
                        SocketConnection socket = (SocketConnection)server.acceptAndOpen();
                        synchronized(UrlActionHandler.this)
						{
                            keepAliveSocket = socket;
                            if (exiting) { socket.close(); }
                        }
                    }
					catch(Exception e)
					{
                        System.out.println("error launching keep alive");
                    }
                }
            }.start();
        }
	}

	/**
	 * Accepting roaming turns on cookies, resumes the queue if idle, and sets the follow-up URL as
	 * the transition payload. Without a parameter, nothing further happens.
	 */
	private void handleRoamingAuthorization(String url,PageTransition transition)
	{
		ConnectionManager queue=(ConnectionManager)ObjectCache.get(1);

		queue.setAcceptCookies(true);

		queue.resumeIfIdle();

		String nextUrl=extractParameter(url);
		if(Utils.isNonEmpty(nextUrl))
		{
			transition.setPayload(nextUrl,null);
		}
		else
		{
            new StringBuffer().append("roaming url did not have parameter: ").append(url).toString();
		}
	}

	/**
	 * Splits on '|' and decodes the second part as UTF-8. For example, "a|b|c" yields the decoded
	 * "b". No second part, or a decoding failure, gives null.
	 */
	private static String extractParameter(String url)
	{
		Vector parts=Utils.splitTrimmed(url,'|');
		if(parts.size() > 1)
		{
			String encoded=(String)parts.elementAt(1);
			try
			{
				return Encoder.decode(encoded,"UTF-8");
			}
			catch(UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
                new StringBuffer().append("extractParameter :").append(url).toString();
			}
		}

		return null;
	}

	/**
	 * The text is locale string 5, or string 6 when charge.user is false. The choices are the
	 * accept entry twice, then "always", then an exit entry on first run or a decline entry
	 * otherwise. The progress display is dismissed before the form is shown.
	 */
	private void showOnlineDialog()
	{
		Settings settings=Settings.getInstance();
		int i=5;
		if(!settings.getBoolean("charge.user",true))
		{
			i=6;
		}

		DisplayManager displayManager=DisplayManager.getInstance();
		int width=((Displayable)owner).getWidth();
		CommandForm form=new CommandForm();
		ScrollText textBlock;

		textBlock=DisplayManager.createTextBox(LocaleResources.getString(i));
		textBlock.setWidth(width);
		form.addItem(textBlock);
		boolean firstTime=settings.getBoolean("first.time",true);

		form.onProgress(
			LocaleResources.getString(28),
			"rn1://browser/authorizeOnline/true",
			11);

		form.onProgress(
			LocaleResources.getString(28),
			"rn1://browser/authorizeOnline/true",
			2);

		form.onProgress(
			LocaleResources.getString(7),
			"rn1://browser/authorizeOnline/always",
			11);

		if (firstTime)
		{
			form.onProgress(
				LocaleResources.getString(22),
				Theme.getExitDialogUrl(),
				13);
		}
		else
		{
			form.onProgress(
				LocaleResources.getString(20),
				"rn1://browser/authorizeOnline/false",
				13);
		}

		displayManager.dismissProgress();
		displayManager.appendElement(form);
	}

    public final void bindData(String url, PageStack stack, PopupMenu menu, boolean flag) { }

    /**
     * Each static accessor assigns or reads the named field of target directly.
     */
    public static ServerSocketConnection setKeepAliveServer(UrlActionHandler target, ServerSocketConnection server) { return target.keepAliveServer = server; }

    public static SocketConnection setKeepAliveSocket(UrlActionHandler target, SocketConnection socket) { return target.keepAliveSocket = socket; }

    public static ServerSocketConnection getKeepAliveServer(UrlActionHandler target) { return target.keepAliveServer; }
}
