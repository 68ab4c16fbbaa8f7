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
	private DataBinder handler;
    private ServerSocketConnection keepAliveServer;
    private SocketConnection keepAliveSocket;

    private boolean exiting=false;

    public UrlActionHandler(ViewManager viewManager, DataBinder binder)
	{
		super(viewManager);
		handler=binder;
	}

    public final void setField(String str, Object obj, PageTransition transition)
	{
        new StringBuffer().append("Browse URL: ").append(str).toString();

		if(str.equals("cache/clear"))
		{
			((TieredCache) ObjectCache.get(3)).clear();
            return;
		}

		if("history/pop".equals(str))
		{
			owner.popHistory();
            return;
		}

		if("history/clear".equals(str))
		{
			owner.clearHistory();
            return;
		}

		if(str.startsWith("openWap:"))
		{
			String str2=
				str.substring("openWap:".length());

			owner.startWapBrowser(str2,false);
            return;
		}

		if(str.startsWith("openWapAndClose:"))
		{
			String str2=
				str.substring("openWapAndClose:".length());

			owner.startWapBrowser(str2,true);
            return;
		}

		if(str.startsWith("authorizeOnline/"))
		{
			String str2=
				str.substring("authorizeOnline/".length());

			boolean flag;

			if("always".equals(str2))
			{
				flag=true;
				Settings.getInstance().setValue("online.dialog","false");
			}
			else
			{
				flag="true".equals(str2);
			}

			owner.goOnline(flag);
            return;
		}

		if("dialog/online".equals(str))
		{
            showOnlineDialog();
			return;
		}

		if("freeze".equals(str))
		{
			ConnectionManager queue=(ConnectionManager)ObjectCache.get(1);

			queue.pauseAll();

            return;
		}

		if(str.startsWith("authorizeRoaming/true"))
		{
            handleRoamingAuthorization(str,transition);
            return;
		}

		if(str.startsWith("authorizeRoaming/false"))
		{
            owner.goOnline(false);
			String str2=extractParameter(str);
			if(Utils.isNonEmpty(str2))
			{
                handler.setField(str2,obj,transition);
			}
            return;
		}
		if("parsePageWithStream".equals(str) && !exiting)
		{
			Vector vector=(Vector)obj;
			if(vector.size() != 2)
			{
				return;
			}
			transition.loadStream(
				(InputStream)vector.elementAt(0),
				(String)vector.elementAt(1));
            return;
		}

		if("event://appExit".equals(str))
		{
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
        if ("event://browserGoingOnline".equals(str) && (val = Settings.getInstance().getBoolean("connection.keep.alive", false)))
		{
            new Thread()
			{
                public final void run()
				{
                    try
					{
                        ServerSocketConnection server = (ServerSocketConnection)Connector.open ("socket://:8888");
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

	private void handleRoamingAuthorization(String str,PageTransition transition)
	{
		ConnectionManager queue=(ConnectionManager)ObjectCache.get(1);

		queue.setAcceptCookies(true);

		queue.resumeIfIdle();

		String str2=extractParameter(str);
		if(Utils.isNonEmpty(str2))
		{
			transition.setPayload(str2,null);
		}
		else
		{
            new StringBuffer().append("roaming url did not have parameter: ").append(str).toString();
		}
	}

	private static String extractParameter(String str)
	{
		Vector vector=Utils.splitTrimmed(str,'|');
		if(vector.size() > 1)
		{
			String str2=(String)vector.elementAt(1);
			try
			{
				return Encoder.decode(str2,"UTF-8");
			}
			catch(UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
                new StringBuffer().append("extractParameter :").append(str).toString();
			}
		}

		return null;
	}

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
		boolean flag=settings.getBoolean("first.time",true);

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

		if (flag)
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

    public static ServerSocketConnection setKeepAliveServer(UrlActionHandler target, ServerSocketConnection server) { return target.keepAliveServer = server; }

    public static SocketConnection setKeepAliveSocket(UrlActionHandler target, SocketConnection socket) { return target.keepAliveSocket = socket; }

    public static ServerSocketConnection getKeepAliveServer(UrlActionHandler target) { return target.keepAliveServer; }
}
