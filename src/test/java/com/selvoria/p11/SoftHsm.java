package com.selvoria.p11;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Test helper: a SoftHSM2 configuration of the build's own (at $SOFTHSM2_CONF) and tokens made
 * through the PKCS#11 layer itself.
 */
public class SoftHsm {

	public static final String SO_PIN = "87654321";
	public static final String USER_PIN = "12345678";

	public static String library() {
		String lib = System.getenv("SOFTHSM2_LIB");
		return lib != null ? lib : "/usr/lib/softhsm/libsofthsm2.so";
	}

	/**
	 * Writes the configuration with an empty token directory beside it; call before initialize.
	 */
	public static void reset() throws IOException {
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		File tokens = new File(conf.getParentFile(), "tokens");
		if (tokens.exists())
			Files.walk(tokens.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		tokens.mkdirs();
		Files.write(conf.toPath(), Arrays.asList("directories.tokendir = " + tokens.getAbsolutePath(),
				"objectstore.backend = file", "log.level = ERROR"));
	}

	/**
	 * Initializes the first slot whose token has no label yet and sets its user PIN; returns the
	 * slot.
	 */
	public static Slot initToken(P11 p11, String label) {
		for (Slot slot : p11.getActiveSlots()) {
			if (!slot.getToken().getInfo().getLabel().isEmpty())
				continue;
			check(slot.initToken(SO_PIN, label));
			P11Session session = slot.getToken().openSession(SessionInfo.CKF_SERIAL_SESSION | SessionInfo.CKF_RW_SESSION);
			check(session.login(P11Session.CKU_SO, SO_PIN));
			check(session.initPIN(USER_PIN));
			check(session.logout());
			check(session.close());
			return slot;
		}
		throw new IllegalStateException("no free slot");
	}

	/**
	 * The attributes of a generateKeyPair or generateKey template.
	 */
	public static ArrayList<P11Attribute> template(Object... typeValue) {
		ArrayList<P11Attribute> list = new ArrayList<P11Attribute>();
		for (int i = 0; i < typeValue.length; i += 2)
			list.add(new P11Attribute((Integer) typeValue[i], typeValue[i + 1]));
		return list;
	}

	static void check(int rv) {
		if (rv != 0)
			throw new P11Exception(rv);
	}
}
