/*
 * Checked exception of SSLCertManager, thrown as the tests show for unreadable keystore files and
 * blank common names.
 */
package ch.dunes.crypto;

public class SSLCertManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SSLCertManagerException(String message) {
		super(message);
	}

	public SSLCertManagerException(Throwable cause) {
		super(cause);
	}

	public SSLCertManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
