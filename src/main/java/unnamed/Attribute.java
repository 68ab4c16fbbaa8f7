/*
 * Holds one name/value pair with an integer kind tag, and parses the string value into numbers on
 * request. Each getter returns null or the caller's fallback when the value is null or does not
 * parse, so callers never see a NumberFormatException.
 */
package unnamed;

/**
 * Attribute.java
 * 
 */
public final class Attribute
{
	public String name;
	public String value;

	public int kind;

	public Attribute(final String name, final String value)
	{
		this.name = name;
		this.value = value;
		// Kind -1 marks an attribute built without a kind; none of ResourceLoader's switches on
		// kind match it, so such attributes are skipped there.
		this.kind = -1;
	}

	public Attribute(final String name, final String value, final int kind)
	{
		this.name = name;
		this.value = value;
		this.kind = kind;
	}

	public final Byte getByte()
	{
		Byte b;
		if (value == null)
		{
			b = null;
		}
		else
		{
			try
			{
				b = new Byte(Byte.parseByte(value));
			}
			catch (final NumberFormatException e)
			{
				b = null;
			}
		}

		return b;
	}

	public final Integer getInteger()
	{
		Integer i;
		if (value == null)
		{
			i = null;
		}
		else
		{
			try
			{
				i = Integer.valueOf(value);
			}
			catch (final NumberFormatException e)
			{
				i = null;
			}
		}

		return i;
	}

	/**
	 * The parameter is the fallback: for a value of "12" this returns 12, and for "12x" or null it
	 * returns the argument.
	 */
	public final int getInt(final int value)
	{
		int i;
		if (this.value == null)
		{
			i = value;
		}
		else
		{
			try
			{
				i = Integer.parseInt(this.value);
			}
			catch (final NumberFormatException e)
			{
				i = value;
			}
		}

		return i;
	}

	public final long getLong(final long value)
	{
		long l;
		if (this.value == null)
		{
			l = value;
		}
		else
		{
			try
			{
				l = Long.parseLong(this.value);
			}
			catch (final NumberFormatException e)
			{
				l = value;
			}
		}

		return l;
	}

	public final float getFloat(final float value)
	{
		float f;
		if (this.value == null)
		{
			f = value;
		}
		else
		{
			try
			{
				f = Float.parseFloat(this.value);
			}
			catch (final NumberFormatException e)
			{
				f = value;
			}
		}

		return f;
	}
}
