package standin;

// A stand-in for the phone's permission prompt, not part of the program: MicroEmulator 2.0.4 answers
// every MIDlet.checkPermission with "undecided" (-1) and offers no way to set an answer, where a phone
// asks its user once. This launcher records the user's "allow" for the permissions that the JAD's
// MIDlet-Permissions attribute lists, then starts MicroEmulator with the same arguments.

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.microemu.app.Main;
import org.microemu.app.util.MIDletSystemProperties;

public final class PhoneLauncher {

	public static void main(String[] args) throws IOException {
		for (int i = 0; i + 1 < args.length; i++) {
			if ("--propertiesjad".equals(args[i])) {
				allowJadPermissions(args[i + 1]);
			}
		}
		Main.main(args);
	}

	private static void allowJadPermissions(String jad) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(jad));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("MIDlet-Permissions:")) {
					for (String name : line.substring(line.indexOf(':') + 1).split(",")) {
						MIDletSystemProperties.setPermission(name.trim(), 1);
					}
				}
			}
		} finally {
			in.close();
		}
	}
}
