package ch.dunes.crypto.validation;

import ch.dunes.crypto.KeystoreHelper;

import java.security.Principal;
import java.security.cert.X509Certificate;

public class CertUtils {

	public static String getFromDN(Principal principal, String attribute) {
		return KeystoreHelper.getFromDN(principal.getName(), attribute);
	}

	/**
	 * The bytes of the serial number as upper-case hex pairs joined by '-', e.g. "3E-56-53-B7".
	 */
	public static String getSerial(X509Certificate cert) {
		return KeystoreHelper.hexIt(cert.getSerialNumber().toByteArray()).replace(':', '-');
	}
}
