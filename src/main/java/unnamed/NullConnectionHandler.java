/*
 * A ContentRegistry that handles nothing: no scheme is available, no handler is found, dispatch
 * declines, registrations are dropped, and opening any connection fails.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

public final class NullConnectionHandler extends ContentRegistry
{
	public final boolean isAvailable(String scheme)
	{
		return false;
	}

	public final RingQueue findHandler(LocalLibActionHandler uri)
	{
		return null;
	}

	public final boolean dispatch(LocalLibActionHandler uri, BrowserController data)
	{
		return false;
	}

	public final void registerHandler(String scheme, String[] hosts, String[] fields, String[] values, String[] patterns, String[][] stages)
	{ }

	/**
	 * Callers get the standard Generic Connection Framework not-found exception, as if no protocol
	 * matched.
	 */
	public final Connection openConnection(Object connectionInfo)
		throws IOException
	{
		throw new ConnectionNotFoundException();
	}

}
