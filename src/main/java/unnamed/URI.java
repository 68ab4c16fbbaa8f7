package unnamed;

public final class URI 
{

	private String scheme;
	public String authority, path, query, fragment, host;  
	public int port = -1;

	public URI(String url) 
	{
		if (url == null || (url.length() == 0)) 
		{
			// Empty URI component, cannot parse.
			return;
		}

		int start = 0;
		int length = url.length();
		
		// Possible scheme?
		int schemeIndex = url.indexOf(':');

		if (schemeIndex != (-1)) 
		{
			if (schemeIndex == (length-1)) 
			{
				// Scheme only.
				this.scheme = url.substring(0, schemeIndex);
				return;
			}

			// Without "//", the scheme is not split off. "mailto:x" is parsed from index 0 and
			// becomes the path "mailto:x", which toString gives back unchanged.
			if (schemeIndex < (length-2)) 
			{
				char c1 = url.charAt(schemeIndex+1);

				if ((c1 == '/') && (url.charAt(schemeIndex+2) == '/')) 
				{
					// The scheme is followed by "//", so let's
					// store the scheme part of the URL.
					this.scheme = url.substring(0, schemeIndex);
					// start points at the first '/', which parseRemainder skips together with the
					// second one.
					start = schemeIndex + 1;
				}
			}
		}

		parseRemainder(url, start, length);
	}

	private void parseRemainder(String url, int authorityIndex, int pathLength) 
	{
		if (url.indexOf(' ') != (-1)) 
		{
			// No spaces allowed in URI.
			throw new IllegalArgumentException();
		}

		int index, pathIndex, queryIndex, fragmentIndex;

		pathIndex = queryIndex = fragmentIndex = pathLength;

		if (url.startsWith("//", authorityIndex)) 
		{
			// Move beyond "//" if present (authority present).
			authorityIndex += 2;
		}

		// The fragment bounds the query and the path. A '#' at the end cuts them off but leaves
		// the fragment null.
		fragmentIndex = url.indexOf('#', authorityIndex);

		if (fragmentIndex != (-1)) 
		{
			// Fragment present.
			pathIndex = fragmentIndex;
			queryIndex = fragmentIndex;
			
			fragmentIndex++;

			if (fragmentIndex < pathLength) 
			{
				this.fragment = url.substring(fragmentIndex, pathLength);
			}
		}

		index = url.indexOf('?', authorityIndex);

		if ((index != (-1)) && (index < queryIndex)) 
		{
			// Query present (ignore '?' beyond '#').
			int queryEnd = queryIndex;

			pathIndex = index;
			queryIndex = index;
			
			index++;

			if (index < queryEnd) 
			{
				this.query = url.substring(index, queryEnd);
			}
		}

		int slashIndex;

		// An index of 0 means that no "//" was found. The text before any '?' or '#' then becomes
		// the path, and queryIndex drops to 0, so no authority is parsed. For example, "a/b?c"
		// gives path "a/b" and query "c".
		if (authorityIndex == 0) 
		{
			slashIndex = authorityIndex;
		}
		else 
		{
			slashIndex = url.indexOf('/', authorityIndex);
		}

		// queryIndex is reused as the end of the authority: the first '/' after it, or else the
		// start of the query or fragment.
		if ((slashIndex != (-1)) && (slashIndex < pathIndex)) 
		{
			// Absolute path given.
			queryIndex = slashIndex;
			
			this.path = url.substring(slashIndex, pathIndex);
		}

		if (authorityIndex >= queryIndex) 
		{
			// Nothing more, return!
			return;
		}

		this.authority = url.substring(authorityIndex, queryIndex);
		int authorityLength = this.authority.length();

		// Parse host and port.
		int start = 0;
		int end = authorityLength;

		int endIP6Index = this.authority.indexOf(']');
		int portIndex = -1;

		// When the host is a bracketed IPv6 address, the colon search starts after ']', so colons
		// inside the address are not taken as a port.
		if (endIP6Index == (-1)) 
		{
			portIndex = this.authority.indexOf(':');
		}
		else 
		{
			portIndex = this.authority.indexOf(':', endIP6Index);
		}

		if (portIndex != (-1)) 
		{
			// end becomes the colon's position and portIndex moves past it. A trailing colon such
			// as "h:" leaves the port at -1.
			end = portIndex++;

			if (portIndex < authorityLength) 
			{
				// Port number given, check range afterwards.
				try 
				{
					this.port = Integer.parseInt(this.authority.substring(portIndex, authorityLength));

					if (this.port <= 0 || this.port > 0xffff) 
					{
						throw new IllegalArgumentException();
					}
				}
				catch(NumberFormatException nfe) 
				{
					throw new IllegalArgumentException();
				}
			}
		}

		// An authority that starts with ':' such as ":80" gives end 0 and no host.
		if (end < 1) 
		{
			// No host.
			return;
		}

		this.host = this.authority.substring(start, end);

		// Numeric and IPv6 hosts are not validated further.
		char first = this.host.charAt(0);

		if (!Character.isDigit(first) && (first != '[')) 
		{
			return;
		}
	}

	/**
	 * Returns a string representation of the URI.
	 */
	public final String toString() 
	{
		// The "//" is added only when an authority was parsed, so strings parsed without it do not
		// gain it.
		StringBuffer buffer = new StringBuffer();

		if (this.scheme != null) 
		{
			buffer.append(this.scheme);
			buffer.append(':');
		}

		if (this.authority != null) 
		{
			buffer.append('/');
			buffer.append('/');
			buffer.append(this.authority);
		}

		if (this.path != null) 
		{
			buffer.append(this.path);
		}

		if (this.query != null) 
		{
			buffer.append('?');
			buffer.append(this.query);
		}

		if (this.fragment != null) 
		{
			buffer.append('#');
			buffer.append(this.fragment);
		}

		return buffer.toString();
	}
}
