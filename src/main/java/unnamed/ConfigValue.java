/*
 * Wraps one raw configuration string and a level. The typed getters parse the string on each call;
 * when it is null or does not parse, they return null or the caller's fallback.
 */
package unnamed;

public final class ConfigValue
{
	public String rawValue;
	public int level;

	public ConfigValue(String key, String raw, int level)
	{
		this.rawValue = raw;
		this.level = level;
	}

	/**
	 * Byte.parseByte accepts only -128..127, so "300" yields null, just like "abc" does.
	 */
	public final Byte asByte()
	{
		if (rawValue != null)
		{
			try
			{
				return new Byte(Byte.parseByte(rawValue));
			}
			catch (NumberFormatException ex) { }
		}

		return null;
	}

	public final Integer asInteger()
	{
		if (rawValue != null)
		{
			try
			{
				return Integer.valueOf(rawValue);
			}
			catch (NumberFormatException ex) { }
		}

		return null;
	}

	/**
	 * "12" gives 12, while null, "" or "1.5" give f.
	 */
	public final int asIntOr(int f)
	{
		if (rawValue != null)
		{
			try
			{
				return Integer.parseInt(rawValue);
			}
			catch (NumberFormatException ex) { }
		}

		return f;
	}

	public final long asLongOr(long f)
	{
		if (rawValue != null)
		{
			try
			{
				return Long.parseLong(rawValue);
			}
			catch (NumberFormatException ex) { }
		}

		return f;
	}

	public final float asFloatOr(float f)
	{
		if (rawValue != null)
		{
			try
			{
				return Float.parseFloat(rawValue);
			}
			catch (NumberFormatException ex) { }
		}

		return f;
	}

}
