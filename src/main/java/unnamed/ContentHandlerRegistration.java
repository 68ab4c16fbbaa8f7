/*
 * Connects the running MIDlet, identified by its class name, to the content handler registry. It
 * registers content types and actions, hands URLs to other handlers, and drains the invocation
 * requests sent to it. A LocalLibActionHandler resolves the URL of each pending request. The
 * result goes to a BrowserController when dispatch has installed this object as request listener,
 * or to a one-slot RingQueue returned by findHandler. requestProcessor and target are written and
 * read as a pair under this object's lock.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.content.ActionNameMap;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connection;

public final class ContentHandlerRegistration extends ContentRegistry implements RequestListener {
	private final Registry registry;
	private LocalLibActionHandler requestProcessor = null;
	private Object target = null;

	public ContentHandlerRegistration() throws Exception {
		registry = Registry.getRegistry(BaseMidlet.getInstance().getClass().getName());
	}

	/**
	 * Returns true whenever the invocation was submitted without throwing, whether or not a
	 * handler accepted it. When invoke returns true, the platform wants this application to exit
	 * first, so exitIfConfirmed is called.
	 */
	public boolean isAvailable(String url) {
		try {
			Invocation invok = new Invocation(url);
			invok.setAction("open");
			if (registry.invoke(invok)) {
				BaseMidlet.getInstance().exitIfConfirmed();
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns null when no server can be obtained. Otherwise it drains the requests pending right
	 * now into a new queue of capacity one.
	 */
	public RingQueue findHandler(LocalLibActionHandler target) {
		RingQueue out = null;
		ContentHandlerServer server = getServer();
		if (server != null) {
			out = new RingQueue(1);
			dispatchRequests(server, target, out);
		}
		return out;
	}

	/**
	 * Register to receive Content Handler events from the System.
	 * @param id
	 * @param types
	 * @param suffixes
	 * @param actions
	 * @param locales One locale per entry of names; must be null exactly when names is null.
	 * @param names Action names for each locale.
	 */
	public void registerHandler(String id, String types[], String suffixes[], String actions[], String locales[], String names[][]) {
		ActionNameMap namemaps[];
		// locales and names must both be null, or both be present with equal lengths; any other
		// combination throws IllegalArgumentException. For example, two locales and two name
		// arrays give two maps, each pairing actions with names[i] in locales[i].
		if (names != null && locales != null) {
			if (locales.length != names.length) {
				throw new IllegalArgumentException();
			}
			namemaps = new ActionNameMap[names.length];
			for (int i = 0; i < namemaps.length; i++) {
				namemaps[i] = new ActionNameMap(actions, names[i], locales[i]);
			}
		} else if (names == null && locales == null) {
			namemaps = null;
		} else {
			throw new IllegalArgumentException();
		}

		try {
			// Any failure to register is swallowed, so the caller cannot tell whether registration
			// took effect.
			registry.register(BaseMidlet.getInstance().getClass().getName(), types, suffixes, actions, namemaps, id, null);
		} catch (Throwable t) {
			// Ignore
		}

	}

	public void invocationRequestNotify(ContentHandlerServer server) {
		LocalLibActionHandler target;
		Object dest;
		// Both fields are copied in one locked block, so a concurrent dispatch cannot produce a
		// processor paired with another call's target.
		synchronized (this) {
			target = requestProcessor;
			dest = this.target;
		}

		if (target != null && dest != null) {
			dispatchRequests(server, target, dest);
		}
	}

	private static ContentHandlerServer getServer() {
		ContentHandlerServer out = null;
		try {
			out = Registry.getServer(BaseMidlet.getInstance().getClass().getName());
		} catch (ContentHandlerException e) {
			;
		}
		return out;
	}

	private static int dispatchRequests(ContentHandlerServer server, LocalLibActionHandler target, Object responseTarget) {
		int out = 0;
		Invocation request;

		// getRequest(false) does not block, so the loop ends as soon as no request is pending.
		// Every request taken is passed to finish exactly once.
		while ((request = server.getRequest(false)) != null) {
			// Status reported for requests that are not handled
			int response = 6;
			try {
				String url = request.getURL();
				String action = request.getAction();
				String type = request.getType();

				String newURL;
				if ((newURL = target.resolveUrl(url, request)) != null) {
					if (responseTarget instanceof BrowserController) {
						BaseMidlet.getInstance().activate();
						((BrowserController) responseTarget).loadUrl(newURL, null);
					} else if (responseTarget instanceof RingQueue) {
						((RingQueue) responseTarget).enqueue(newURL);
					}

					// Reached only when resolveUrl returned a URL and delivery did not throw. A
					// response target of neither type still counts as handled.
					response = 5;
					out++;
				}
			} catch (Exception e) {
			}

			// Acknowledge the request is finished:
			server.finish(request, response);
		}

		return out;
	}

	public boolean dispatch(LocalLibActionHandler requestProcessor, BrowserController delivery) {
		synchronized (this) {
			this.requestProcessor = requestProcessor;
			this.target = delivery;
		}

		ContentHandlerServer server = getServer();
		// The fields are updated even when no server exists and false is returned. A null
		// processor removes the listener instead of installing it.
		if (server != null) {
			// Set this as the request listener, or clear it when the
			// request processor is null:
			server.setListener((requestProcessor == null) ? null : (RequestListener) this);
			return true;
		}
		return false;
	}

	public Connection openConnection(Object arg) throws IOException {
		// arg must be an Invocation, otherwise a ClassCastException is thrown.
		return ((Invocation) arg).open(true);
	}

}
