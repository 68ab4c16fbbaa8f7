package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * This class implements a basic resource manager.
 */
public final class LocaleResources {

	////////////////////////////////////////////////////////////////////////
	// language selector

	private static LocalizedResources uiResources;
	private static LocalizedResources errorResources;
	private static String[] cachedStrings;
	private static final MenuEntry[] menuItems = new MenuEntry[12];

	private LocaleResources() {
		// nothing
	}

	public static String selectLocale(MIDlet midlet, String[] bundleIndex) {
		String locale = readLocale(midlet);
		int sepPos = locale.indexOf('-');
		if (sepPos >= 0) {
			// check that locale is supported
			if (!containsLocale(locale, bundleIndex)) {
				String lang = locale.substring(0, sepPos);
				if (!containsLocale(lang, bundleIndex)) {
					// revert to English
					locale = "en-GB";
				} else {
					// now we take the 'native' country for this language
					String country = countryForLanguage(lang);
					locale = (country != null) ? lang + "-" + country : lang;
				}
			}
		}
		return locale;
	}

	private static boolean containsLocale(String inLocale, String[] bundleIndex) {
		boolean contains = false;
		if (bundleIndex != null) {
			for (int i=0; i < bundleIndex.length; i++) {
				if (inLocale.equals(bundleIndex[i])) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	public static void setUiResources(LocalizedResources res){
		uiResources = res;
		cachedStrings = new String[100];
		new StringBuffer().append("Resource Locale : ").append(uiResources.locale).toString();
	}
	
	public static void setErrorResources(LocalizedResources errorRes){
		errorResources = errorRes;
		new StringBuffer().append("Error Resource Locale : ").append(errorResources.locale).toString();
	}

	public static String getString(int key) {
		if (uiResources != null) {
			if (key >= cachedStrings.length || cachedStrings[key] == null) {
				synchronized (uiResources) {
					String value = uiResources.getString(key);
					if (key < cachedStrings.length) {
						cachedStrings[key] = value;
					}
					return value;
				}
			} else {
				return cachedStrings[key];
			}
		} else {
			throw new ResourceException(-1, "No UI resource mamager");
		}
	}

	public static String getErrorString(int key) {
		if (errorResources != null) {
			synchronized (errorResources) {
				return errorResources.getString(key);
			}
		} else {
			throw new ResourceException(-1, "No error resource mamager");
		}
	}
 	
	private static String readLocale(MIDlet midlet) {
		// 1) the MIDlet property "Override-Locale"
		// 2) the locale stored from the server
		// 3) the system property "microedition.locale", completed with a country if needed
		// 4) the MIDlet property "Default-Locale"
		// 5) "en-GB"

		String locale = midlet.getAppProperty("Override-Locale");
		if (locale != null) {
			return locale;
		}

		AppConfig appconfig = AppConfig.getInstance();
		locale = appconfig.get("server.locale");
		if (locale != null) {
			return locale;
		}

		locale = System.getProperty("microedition.locale");
		if (locale != null) {
			// check if it's incomplete (might have language but no region)
			if (locale.indexOf('-') == -1) { // assume no more components behind the dash
				// language only
				String language = locale;
				String country = countryForLanguage(language);
				if (country == null) {
					// no known country -> try app default
					country = defaultCountry(midlet);
				}
				if (country == null) {
					country = "US"; // last guess
				}
				// append the country code
				locale = language + "-" + country;
			}
		}
		if (locale == null) {
			// still undefined? read MIDlets default if available
			locale = midlet.getAppProperty("Default-Locale");
			if (locale != null) {
				;
			} else {
				locale = "en-GB";
			}
		}
		return locale;
	}

	private static String countryForLanguage(String language)
	{
		if (language.equals("de"))
			return "DE";
		else if (language.equals("en"))
			return "GB";
		else if (language.equals("fr"))
			return "FR";
		else if (language.equals("pt"))
			return "PT";
		else if (language.equals("du"))
			return "DE";
		else if (language.equals("tu"))
			return "DE";
		else if (language.equals("ro"))
			return "RO";
		else if (language.equals("es"))
			return "ES";
		else if (language.equals("it"))
			return "IT";
		else if (language.equals("el"))
			return "GR";
		else
			return null;
	}

	private static String defaultCountry(MIDlet midlet)
	{
		String locale = midlet.getAppProperty("Default-Locale");
		String defaultCountry = null;
		if (locale != null && locale.indexOf('-') != -1)
			defaultCountry = locale.substring(locale.indexOf('-') + 1);
		return defaultCountry;
	}

	/**
	 * Format a plain text string using the supplied parameter values.
	 *
	 * @param sourceText the source text to format.
	 * @param params the parameter values to apply. Placeholders in the textStr can
	 *        reference these parameters using {0}, {1}, ... {n}.
	 * @return String The formatted text.
	 */
	public static String formatString(String sourceText, String[] params) {

		if (params == null) {
			return sourceText;
		}

		String target = sourceText;
		StringBuffer sb = new StringBuffer(); // target with all {n} substituted
		for (int i=0; i < params.length; i++) {
			String key = "{" + i + "}";
			int next = 0;
			for (int start = target.indexOf(key); start > -1; start = target.indexOf(key, next)) {
				sb.append(target.substring(0, start));
				sb.append(params[i]);
				next = sb.length();
				sb.append(target.substring(start + key.length()));
				target = sb.toString();
				sb.delete(0, sb.length());
			}
		}
		return target;
	}

	public static MenuEntry getMenuItem(int index) {
		return menuItems[index];
	}

	public static void initMenuItems() {
		// fixed slots of the menu entries
		menuItems[8] = new MenuEntry(getString(21), "rn1://localLib/cancelFilter", 14, false);
		menuItems[9] = new MenuEntry(getString(52), "rn1://localLib/nowDownloading", 10, false);		
		menuItems[0] = new MenuEntry(getString(68), "rn1://localLib/nowPlaying", 10, false);		
		menuItems[1] = new MenuEntry(getString(22), Theme.getExitDialogUrl(), 14, false);
		menuItems[2] = new MenuEntry(getString(31), null, 2, false);
		menuItems[3] = new MenuEntry(getString(17), "rn1://localLib/settings", 10, false);
		menuItems[4] = new MenuEntry(getString(9), AppConfig.getInstance().get("server.musicstore"), 10, false);
		menuItems[5] = new MenuEntry(getString(14), "rn1://localLib/myLibrary", 10, false);
		menuItems[6] = new MenuEntry(getString(19), AppConfig.getInstance().get("homepage.url"), 10, false);
		menuItems[10] = new MenuEntry(getString(30), null, 2, false);
		menuItems[7] = new MenuEntry(getString(20), "back", 14, false);
		menuItems[11] = new MenuEntry("", null, 2, false);
	}
}
