/*
 * Keeps process-wide localization state: a UI string table, an error string table, a 202-slot
 * cache of UI strings and a 14-slot menu array. setLocale checks a locale against the tokens of
 * the "ui" resource, opens both tables and passes the locale to UiTheme, while detectLocale picks
 * the locale to ask for. initMenus must follow setLocale, since it ends by labelling items through
 * getString, which throws while no UI table is loaded. Every method that indexes the menu array
 * needs initMenus first.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Utility methods for handling localized strings.
 */
public final class Localization {

	private static ConfigReader stringTable;
	private static ConfigReader fallbackTable;
	private static String[] stringCache;
	private static MenuItem[] menuItems;

	private Localization() {
	}

	/**
	 * Only locales with a dash are checked, so "de" is returned unchanged. An unlisted "fr-CA"
	 * becomes "fr-FR" when "fr" is listed, and "en-GB" otherwise.
	 */
	private static String resolveLocale(String locale, String[] valid) {

		int index;

		if ((index = locale.indexOf('-')) >= 0) {

			if (!containsLocale(locale, valid)) {

				String lang = locale.substring(0, index);

				if (!containsLocale(lang, valid)) {
					locale = "en-GB";
				} else {
					locale = lang + '-' + countryForLanguage(lang);
				}
			}
		}

		return locale;
	}

	public static void setLocale(String locale) {

		String[] valid = ConfigReader.loadResourceTokens("ui");
		locale = resolveLocale(locale, valid);

		// Swapping the UI table also empties the cache, so strings of the previous locale are not
		// served.
		setStringTable(ConfigReader.open("ui", locale));
		setFallbackTable(ConfigReader.open("error", locale));

		UiTheme.setLocale(locale);
	}

	public static void applySettings(AppConfig settings) {

		// Needs the array from initMenus. Slot 4 is created with no second argument, so its name
		// comes only from here.
		menuItems[4].name = settings.get("server.musicstore");
		menuItems[6].name = settings.get("homepage.url");
	}

	public static void assignMenuActions() {

		// Pairs of menu slot and string id: slot 8 is labelled with string 25, slot 9 with string
		// 95, and so on.
		int[] ids = new int[24];
		ids[0] = 8; ids[1] = 25;
		ids[2] = 9; ids[3] = 95;
		ids[4] = 0; ids[5] = 153;
		ids[6] = 1; ids[7] = 32;
		ids[8] = 2; ids[9] = 41;
		ids[10] = 3; ids[11] = 21;
		ids[12] = 4; ids[13] = 13;
		ids[14] = 5; ids[15] = 18;
		ids[16] = 6; ids[17] = 23;
		ids[18] = 10; ids[19] = 40;
		ids[20] = 7; ids[21] = 24;
		ids[22] = 12; ids[23] = 32;

		for (int i = 0; i < ids.length; i += 2) {

			String label = getString(ids[i + 1]);

			menuItems[ids[i]].setLabel(label);
		}
	}

	private static boolean containsLocale(String locale, String[] valid) {

		boolean matched = false;

		if (valid != null) {

			for (int i = 0; i < valid.length; i++) {

				if (locale.equals(valid[i])) {
					matched = true;
					break;
				}
			}
		}

		return matched;
	}

	private static void setStringTable(ConfigReader table) {
		stringTable = table;
		stringCache = new String[202];
	}

	private static void setFallbackTable(ConfigReader table) {
		fallbackTable = table;
	}

	public static String getString(int id) {

		String result;

		try {

			if (stringTable != null) {

				// Ids from 202 up skip the cache and go to the table on every call; a negative id
				// fails here with an index exception.
				if ((id >= stringCache.length) || (stringCache[id] == null)) {

					synchronized (stringTable) {

						result = stringTable.getString(id);

						if (id < stringCache.length) {
							stringCache[id] = result;
						}
					}
				} else {
					result = stringCache[id];
				}

				return result;
			}
		} catch (ChunkerException ex) {
			// A failed lookup gives a placeholder instead of an exception, e.g. id 25 becomes
			// "{[25]}", and nothing is cached.
			return "{[" + id + "]}";
		}

		// without a loaded table the error is passed on to the caller
		throw new ChunkerException(-1);
	}

	public static String getFallbackString(int id) {

		String result;

		if (fallbackTable != null) {

			// Unlike getString, nothing is cached and a ChunkerException from the table reaches
			// the caller.
			synchronized (fallbackTable) {
				result = fallbackTable.getString(id);
			}

		} else {
			throw new ChunkerException(-1);
		}

		return result;
	}

	public static String detectLocale(MIDlet midlet) {

		String ret, left, serverLocale;

		// Override-Locale wins even when empty and is not checked against the supported list.
		if ((ret = midlet.getAppProperty("Override-Locale")) != null) return ret;
		if ( TextUtils.isNotEmpty(serverLocale = AppConfig.getInstance().get("server.locale")) ) return serverLocale;
		// This one might come back as language only, use heuristic rules. We will consult with Default-Locale attribute
		if ( TextUtils.isNotEmpty(left = System.getProperty("microedition.locale")) && left.indexOf('-') == -1 ) {
			// "de" becomes "de-DE"; an unmapped "sv" takes the country of Default-Locale, so
			// "en-US" gives "sv-US", and without one it becomes "sv-GB".
			String country = countryForLanguage(left);

			if ( country == null ) country = defaultCountry(midlet);

			if ( country == null ) country = "GB";

			left += '-' + country;
		}

		if ( TextUtils.isNotEmpty(left) ) {
			return left;
		} else if ( TextUtils.isNotEmpty(ret = midlet.getAppProperty("Default-Locale")) ) {
			return ret;
		} else {
			return "en-GB";
		}
	}

	private static String countryForLanguage(String language) {

		if (language.equals("de")) {
			return "DE";
		} else if (language.equals("en")) {
			return "GB";
		} else if (language.equals("fr")) {
			return "FR";
		} else if (language.equals("pt")) {
			return "PT";
		} else if (language.equals("du")) {
			return "DE";
		} else if (language.equals("tu")) {
			return "DE";
		} else if (language.equals("ro")) {
			return "RO";
		} else if (language.equals("es")) {
			return "ES";
		} else if (language.equals("it")) {
			return "IT";
		} else if (language.equals("el")) {
			return "GR";
		} else if (language.equals("nl")) {
			return "NL";
		}

		return null;
	}

	/**
	 * Returns the text after the first dash, so "en-US" gives "US"; null if the attribute is
	 * absent or has no dash.
	 */
	private static String defaultCountry(MIDlet midlet) {

		String ret = null;
		String defaultLocale = midlet.getAppProperty("Default-Locale");

		if ( (defaultLocale == null) || (defaultLocale.indexOf('-') == -1)) {
			return null;
		} else {

			ret = defaultLocale.substring(defaultLocale.indexOf('-') + 1);

			return ret;
		}
	}

	/**
	 * "{0} of {1}" with {"3", "10"} gives "3 of 10". A null array leaves the text as is, and a
	 * null element is inserted as "null".
	 */
	public static String formatArgs(String text, String[] args) {

		if (args == null) {
			return text;
		}

		String result = text;
		StringBuffer tmp = new StringBuffer();

		for (int i = 0; i < args.length; i++) {

			String token = "{" + i + "}";
			int offset = result.indexOf(token);

			while (offset > -1) {

				tmp.append(result.substring(0, offset));
				tmp.append(args[i]);
				tmp.append(result.substring(offset + token.length()));

				result = tmp.toString();
				tmp.delete(0, tmp.length());

				// Searching resumes after the inserted text, so an argument holding its own token
				// is not expanded again, though "{1}" inside args[0] is still replaced when index
				// 1 is processed.
				offset = result.indexOf(token, offset + String.valueOf(args[i]).length());
			}
		}

		return result;
	}

	public static String getFormattedString(int id, String arg) {
		return formatArgs(getString(id), new String[] { arg });
	}

	public static MenuItem getMenuItem(int id) {
		return menuItems[id];
	}

	public static void initMenus() {

		AppConfig settings = AppConfig.getInstance();

		menuItems = new MenuItem[14];

		MenuItem cancelFilter = new MenuItem(null, "rn1://localLib/cancelFilter", 11);
		menuItems[8] = cancelFilter;
		MenuItem downloads = new MenuItem(null, "rn1://downloads/nowDownloading", 14);

		downloads.priority = 6;
		menuItems[9] = downloads;

		MenuItem nowPlaying = new MenuItem(null, "rn1://localLib/nowPlaying", 14);

		nowPlaying.priority = 7;
		menuItems[0] = nowPlaying;
		MenuItem exit = new MenuItem(null, "beginShutdownActions", 11);

		exit.priority = 4;
		// Visibility follows "enable.exit.menu", and the item is primary only when
		// "enable.exit.command" is false; both default to true.
		exit.setVisible(settings.getBoolean("enable.exit.menu", true));
		exit.setPrimary(!settings.getBoolean("enable.exit.command", true));
		menuItems[1] = exit;

		menuItems[2] = new MenuItem(null, null, 2);

		MenuItem settingsItem = new MenuItem(null, "rn1://localLib/settings", 14);

		settingsItem.priority = 5;
		menuItems[3] = settingsItem;
		MenuItem musicStore = new MenuItem(null, null, 14);

		musicStore.priority = 3;
		menuItems[4] = musicStore;

		String mylibraryUrl = settings.get("mylibrary.url");
		MenuItem mylibrary = new MenuItem(null, mylibraryUrl, 14);

		mylibrary.priority = 2;
		menuItems[5] = mylibrary;
		MenuItem homepage = new MenuItem(null, settings.get("homepage.url"), 14);

		homepage.priority = 1;
		menuItems[6] = homepage;

		menuItems[10] = new MenuItem(null, null, 2);

		MenuItem back = new MenuItem(null, "back", 11);
		back.setVisible(settings.getBoolean("enable.back.menu", true));
		back.setPrimary(!settings.getBoolean("enable.back.command", true));
		menuItems[7] = back;
		menuItems[11] = new MenuItem("", null, 2);

		MenuItem shutdown = new MenuItem(null, "beginShutdownActions", 14);

		shutdown.priority = 4;
		shutdown.setVisible(settings.getBoolean("enable.exit.menu", true));
		menuItems[12] = shutdown;
		// Runs last because both methods index slots that are created above.
		applySettings(settings);
		assignMenuActions();
	}
}
