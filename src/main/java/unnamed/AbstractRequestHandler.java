package unnamed;

import java.io.UnsupportedEncodingException;

public abstract class AbstractRequestHandler implements DataBinder
{

	public AbstractRequestHandler(ViewManager viewManager)
	{
		this.owner = viewManager;
	}

	public ViewManager owner;


	/**
	 * Returns the value of a query parameter in a query string.
	 */
	public static String getQueryParam(String query, String param)
	{
		
		int firstParamIndex;
		if ((firstParamIndex = query.indexOf('&')) <= 0) { return null; }
		int paramIndex = firstParamIndex + 1;
		int equalMarkIndex = paramIndex + param.length();
		if (query.charAt(equalMarkIndex) != '=' || !query.substring(paramIndex, equalMarkIndex).equals(param))
			throw new ErrorCodeException(19899);
		
		int nextParamIndex = query.indexOf('&', equalMarkIndex + 1);
		if (nextParamIndex == -1) nextParamIndex = query.length();
		String valueEncoded = query.substring(equalMarkIndex + 1, nextParamIndex);
		try
		{
			return Encoder.decode(valueEncoded, "UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			return null;
		}
	}


	/**
	 * Utility method that uses a routing table to dispatch a name-value pair
	 * to the data binder whose prefix matches the key.
	 * 
	 * @param prefixes
	 *            Prefixes that may appear at the start of the key; a null
	 *            entry ends the table.
	 * @param dataBinders
	 *            The binders (in same order as corresponding prefixes).
	 * @param key
	 *            The key; the rest after the prefix is the field name.
	 * @param value
	 *            The value of the field to set.
	 * @param transition
	 *            Value to pass to {@link DataBinder#setField}
	 */
	public static boolean dispatchByPrefix(String[] prefixes,
			DataBinder[] dataBinders, String key, Object value,
			PageTransition transition)
	{
		int count = prefixes.length;
		String columnName;
		for (int i = 0; i < count && (columnName = prefixes[i]) != null; ++i)
		{
			if (key.startsWith(columnName))
			{
				String fieldName = key.substring(columnName.length());
				dataBinders[i].setField(fieldName, value, transition);
				return true;
			}
		}

		
		return false;
	}

	/**
	 * Broadcast value to all data binders. Errors are passed to the view
	 * manager and do not stop the broadcast.
	 */
	public final void broadcast(String name, Object value,
			final DataBinder[] binders)
	{
		if (name == null || binders == null) return;
		for (int i = 0; i < binders.length; ++i)
		{
			try
			{
				// leave some of them null
				if (binders[i] != null) binders[i].setField(name, value, null);
			}
			catch (AbortException e)
			{
				owner.handleError(e);
			}
		}
	}

	public abstract void bindData(String elementId, PageStack pages,
			PopupMenu menu, boolean andHighlight);

	public abstract void setField(String name, Object value,
			PageTransition transition);
}
