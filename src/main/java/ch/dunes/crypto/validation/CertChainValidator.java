package ch.dunes.crypto.validation;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes status flags for each certificate of a chain on the first getResult call. cert[0] is
 * the certificate compared with host.
 */
public class CertChainValidator {

	private static final Logger log = LoggerFactory.getLogger(CertChainValidator.class);

	private static final String dunesSerial = "3E-56-53-B7";

	// Status flags for each element in the array of certificates
	private int[] flags;

	// Array of certificates
	private final X509Certificate[] cert;
	private final KeyStore mandatoryStore;
	private final KeyStore optionalStore;

	// Hostname to verify
	private final String host;
	private String cnHostName;

	public CertChainValidator(X509Certificate[] cert,
			KeyStore mandatoryStore, KeyStore optionalStore, String host) {

		this.mandatoryStore = mandatoryStore;
		this.optionalStore = optionalStore;
		this.cert = cert;
		this.host = host;
	}

	/**
	 * cert must be non-empty, or flags[0] throws. Flag bits: 1 or 2048 are set on the first
	 * element only, 0x10 means outside the validity period, 2 means no path to an anchor, 4 means
	 * a host mismatch, 8 means the serial matches.
	 */
	private void validate() throws KeyStoreException {

		// determine cert chain length and initialize flags array; the field takes it only once
		// every check has run, so a failed call leaves the next one to validate again
		int[] flags = new int[cert.length];

		// set trusted mode for first certificate
		flags[0] = 1;

		// check if first certificate is already stored in the store and
		// if it is equal to the current one --> update cert chain okay
		X509Certificate existing = (X509Certificate) this.mandatoryStore.getCertificate(this.host);
		if (existing != null && existing.equals(cert[0])) {

			// Assignment replaces the initial 1, so the first element carries exactly one of 1 or
			// 2048. All later bits are ORed in.
			flags[0] = 2048;
		}

		// A single timestamp is used for the whole chain, so every certificate is checked against
		// the same instant.
		Date time = new Date();

		// Set flag for each cert: expired or not yet valid 
		for (int i = 0; i < cert.length; i++) {

			X509Certificate c = cert[i];
			if (time.after(c.getNotAfter()) || time.before(c.getNotBefore())) {

				flags[i] |= 0x10;
			}

			// Set flag depending on certificate chain
			X509Certificate[] certs = new X509Certificate[cert.length - i];
			System.arraycopy(cert, i, certs, 0, cert.length - i);
			if (!checkCertPath(certs)) {

				flags[i] |= 2;
			}
		}

		Principal subj = cert[0].getSubjectDN();

		// Only the subject CN is compared with the host.
		cnHostName = CertUtils.getFromDN(subj, "CN");

		// Check Common Name
		if (!sameHosts(this.host, cnHostName)) {

			flags[0] |= 4;
		}

		String ser = CertUtils.getSerial(cert[0]);
		if (dunesSerial.equals(ser)) {

			flags[0] |= 8;
		}
		this.flags = flags;
	}

	/**
	 * Checks whether given hostnames are the same name. Neither name is resolved, so a DNS answer
	 * cannot make another name match.
	 */
	private boolean sameHosts(String host, String cn) {

		if (host == null || cn == null) {
			return false;
		}
		
		// host names are compared case-insensitively
		host = host.toLowerCase();
		cn = cn.toLowerCase();

		return host.equals(cn);
	}

	private void prepareTrustAnchors(Set<TrustAnchor> anchors, KeyStore store)
	throws KeyStoreException {

		Enumeration<String> aliases = store.aliases();
		while (aliases.hasMoreElements()) {

			String alias = aliases.nextElement();
			if (store.isCertificateEntry(alias)) {

				Certificate cert = store.getCertificate(alias);
				if (cert instanceof X509Certificate) {

					// Only certificate entries become anchors; key entries are skipped.
					anchors.add(new TrustAnchor((X509Certificate) cert, null));
				}
			}
		}
	}

	/**
	 * Verifies the chain of certificates
	 */
	private boolean checkCertPath(X509Certificate[] chain) {

		List<X509Certificate> chainL = Arrays.asList(chain);

		try {
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(chain[0]);

			// add anchors
			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			this.prepareTrustAnchors(anchors, this.mandatoryStore);
			if (this.optionalStore != null) {
				this.prepareTrustAnchors(anchors, this.optionalStore);
			}
			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
			CertStoreParameters intermediates = new CollectionCertStoreParameters(chainL);
			// The chain itself supplies the intermediates, and chain[0] is the target.
			params.addCertStore(CertStore.getInstance("Collection", intermediates));
			// Revocation is not checked.
			params.setRevocationEnabled(false);

			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
			CertPathBuilderResult builderResult = builder.build(params);
			return builderResult.getCertPath() != null;
		} catch (KeyStoreException e) {

			log.error("Exception", e);
		} catch (InvalidAlgorithmParameterException iae) {

			log.error("Exception", iae);
		} catch (CertPathBuilderException cpbe) {

			// this exception is thrown if cert path can't be built till a trusted root 
			return false;
		} catch (NoSuchAlgorithmException nsae) {

			log.error("Exception", nsae);
		}

		// Other errors are logged and reported as no valid path.
		return false;
	}

	/**
	 * Return the Certificate status for first element in chain
	 * 
	 * @throws KeyStoreException
	 */
	public CertChainValidatorResult getResult() throws KeyStoreException {

		return getResult(0);
	}

	/**
	 * Return the Certificate status for the given element of the chain
	 * 
	 * @param index of chain to check
	 * 
	 * @throws KeyStoreException
	 */
	public CertChainValidatorResult getResult(int index) throws KeyStoreException {

		// validate runs once and its flags are reused. An index outside the chain throws
		// ArrayIndexOutOfBoundsException.
		if (this.flags == null) {

			this.validate();
		}
		return new CertChainValidatorResult(this.flags[index], this.cnHostName);
	}
}
