package ch.dunes.util;

public class VSOPathConstants {

	/**
	 * Path of the trust keystore file, relative to the working directory unless the system
	 * property vso.keystore names another file.
	 */
	private static final String DEFAULT_KEYSTORE_FILE = "conf/security/jssecacerts";

	public static String getKeystoreFile() {
		return System.getProperty("vso.keystore", DEFAULT_KEYSTORE_FILE);
	}
}
