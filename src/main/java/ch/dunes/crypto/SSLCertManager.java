package ch.dunes.crypto;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Holds one keystore in memory and manages the entry under the alias "dunes". Changes reach disk
 * only through store(File).
 */
public class SSLCertManager {

	public static final String VCO_CERTIFICATE_ALIAS = "dunes";

	private static final String DEFAULT_IMPORT_KEYSTORE_TYPE = "JKS";

	private static final int KEY_SIZE = 2048;

	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Validity of generated self-signed certificates, 3650 days.
	 */
	private static int CA_VALIDITY_DAYS = 3650;

	/**
	 * Read once when the class loads. It protects both the keystore file and the private key
	 * stored under the default alias.
	 */
	public static final char[] ksPassword = System.getProperty("ks.password", "dunesdunes").toCharArray();

	private final KeyStore keyStore;

	/**
	 * Creates an instance.
	 * 
	 * @param keyStoreFile
	 *            the Dunes keystore
	 * @throws SSLCertManagerException
	 *             upon failure
	 */
	public SSLCertManager(File keyStoreFile) throws SSLCertManagerException {

		FileInputStream keyStoreInputStream = null;
		try {
			// The "BC" provider must be registered before createNewCertificate requests it by
			// name. Security.addProvider does not add a second provider with the same name, so
			// constructing several managers installs it once.
			addBouncyCastleProvider();
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A missing file gives an empty keystore that exists only in memory until store is
			// called.
			if (keyStoreFile.exists()) {
				try {
					keyStoreInputStream = new FileInputStream(keyStoreFile);
					// An empty file, or one that ends early, gets an empty keystore written back
					// over it. PKCS12 does not report an empty file as an EOFException, so that
					// case is told by the file's length.
					if (keyStoreFile.length() == 0) {
						throw new EOFException("Empty keystore file: " + keyStoreFile);
					}
					keyStore.load(keyStoreInputStream, ksPassword);
				} catch (EOFException e) {
					keyStore.load(null, ksPassword);
					store(keyStoreFile);
				}
			} else {
				// load(null) initializes an empty keystore; a KeyStore cannot be used before some
				// load call.
				keyStore.load(null);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new SSLCertManagerException(e);
		} catch (CertificateException e) {
			throw new SSLCertManagerException(e);
		} catch (IOException e) {
			throw new SSLCertManagerException(e);
		} catch (KeyStoreException e) {
			throw new SSLCertManagerException(e);
		} finally {
			if (keyStoreInputStream != null) {
				try {
					keyStoreInputStream.close();
				} catch (IOException e) {
					throw new SSLCertManagerException(e);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void addBouncyCastleProvider() throws SSLCertManagerException {
		try {
			// Loaded by name, so a missing class surfaces as an SSLCertManagerException from the
			// constructor.
			Class<Provider> clazz = (Class<Provider>) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			if (clazz != null) {
				Provider bouncyCastleProvider = clazz.newInstance();
				Security.addProvider(bouncyCastleProvider);
			}
		} catch (ClassNotFoundException e) {
			throw new SSLCertManagerException(
					"Unable to add class 'org.bouncycastle.jce.provider.BouncyCastleProvider' as a Security provider, reason : "
							+ e.getMessage(),
					e);
		} catch (InstantiationException e) {
			throw new SSLCertManagerException(
					"Unable to add class 'org.bouncycastle.jce.provider.BouncyCastleProvider' as a Security provider, reason : "
							+ e.getMessage(),
					e);
		} catch (IllegalAccessException e) {
			throw new SSLCertManagerException(
					"Unable to add class 'org.bouncycastle.jce.provider.BouncyCastleProvider' as a Security provider, reason : "
							+ e.getMessage(),
					e);
		}
	}

	/**
	 * Determines if this keystore has a certificate under the default alias.
	 * 
	 * @return boolean whether this keystore has a default certificate
	 * @throws SSLCertManagerException
	 *             upon failure
	 */
	public boolean hasDefaultKeyPair() throws SSLCertManagerException {
		try {
			return null != keyStore.getCertificate(VCO_CERTIFICATE_ALIAS);
		} catch (KeyStoreException e) {
			throw new SSLCertManagerException(e);
		}
	}

	/**
	 * Gets the certificate.
	 * 
	 * @return The certificate
	 * @throws KeyStoreException
	 *             upon failure
	 */
	public Certificate getCertificate() throws KeyStoreException {
		return keyStore.getCertificate(VCO_CERTIFICATE_ALIAS);
	}

	/**
	 * Create a new certificate.
	 * 
	 * @param alternatives
	 *            boolean whether to generate alternative names
	 * @param commonName
	 *            the common name for the generated certificate
	 * @param override
	 *            boolean whether to override the existing certificate
	 * @return X509Certificate[] the cert array, <code>null</code> if a key
	 *         pair already exists and override is false
	 * @throws SSLCertManagerException
	 *             upon failure
	 */
	@Deprecated
	X509Certificate[] createNewCertificate(boolean alternatives, String commonName, boolean override)
			throws SSLCertManagerException {

		return createNewCertificate(KeystoreHelper.createX500Principal(commonName), alternatives, override);
	}

	/**
	 * Create a new x509 certificate.
	 * 
	 * @param principal
	 *            the X500Principal
	 * @param alternatives
	 *            boolean whether to generate alternative names
	 * @param override
	 *            boolean whether to override the existing certificate
	 * @return X509Certificate[] the cert array, <code>null</code> if a key
	 *         pair already exists and override is false
	 * @throws SSLCertManagerException
	 *             upon failure
	 */
	X509Certificate[] createNewCertificate(X500Principal principal, boolean alternatives, boolean override)
			throws SSLCertManagerException {
		// An existing entry under the default alias is kept unless override is set, and null tells
		// the caller nothing was created.
		if (hasDefaultKeyPair() && !override) {
			return null;
		}

		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
			generator.initialize(KEY_SIZE);

			KeyPair pair = generator.generateKeyPair();
			PublicKey pub = pair.getPublic();
			PrivateKey priv = pair.getPrivate();

			X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

			certGen.setPublicKey(pub);
			certGen.setIssuerDN(principal);
			certGen.setSubjectDN(principal);
			certGen.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
			// The serial number is the current time in milliseconds.
			certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
			long validityInDays = CA_VALIDITY_DAYS;
			// Computed in long arithmetic. 3650 days is 315,360,000,000 ms, which is beyond the
			// int range.
			long validityMs = validityInDays * 24 * 60 * 60L * 1000;
			// notBefore is one day in the past, so a client whose clock lags by up to a day still
			// treats the certificate as valid.
			Date notBefore = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
			Date notAfter = new Date(System.currentTimeMillis() + validityMs);
			certGen.setNotBefore(notBefore);
			certGen.setNotAfter(notAfter);

			// Both extensions are critical. Key usage is limited to signatures and key
			// encipherment, and extended usage to TLS server authentication.
			certGen.addExtension(X509Extensions.KeyUsage, true,
					new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));

			certGen.addExtension(X509Extensions.ExtendedKeyUsage, true,
					new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));

			if (alternatives) {
				KeystoreHelper.fillSSLAlternativeNames(certGen);
			}

			// Self-signed: the issuer equals the subject, and the certificate is signed with its
			// own private key, so the chain has one element.
			X509Certificate[] certChain = new X509Certificate[] { certGen.generate(priv, "BC") };
			
			// Only the in-memory keystore changes here; the file keeps the old entry until store
			// is called.
			keyStore.deleteEntry(VCO_CERTIFICATE_ALIAS);
			keyStore.setKeyEntry(VCO_CERTIFICATE_ALIAS, priv, ksPassword, certChain);
			return certChain;

		} catch (NoSuchAlgorithmException e) {
			throw new SSLCertManagerException(e);
		} catch (NoSuchProviderException e) {
			throw new SSLCertManagerException(e);
		} catch (CertificateEncodingException e) {
			throw new SSLCertManagerException(e);
		} catch (InvalidKeyException e) {
			throw new SSLCertManagerException(e);
		} catch (IllegalStateException e) {
			throw new SSLCertManagerException(e);
		} catch (SignatureException e) {
			throw new SSLCertManagerException(e);
		} catch (KeyStoreException e) {
			throw new SSLCertManagerException(e);
		}
	}

	/**
	 * Generates a new certificate based on default presets
	 * 
	 * @return <code>true</code> if successful
	 * @throws SSLCertManagerException
	 *             upon failure
	 */
	public boolean generateNewCertificate() throws SSLCertManagerException {
		// Uses the local host name as CN, adds alternative names, and keeps an existing
		// certificate.
		return generateNewCertificate(null, false);
	}

	/**
	 * Generates a new certificate.
	 * 
	 * @param commonName
	 *            the common name
	 * @param override
	 *            boolean whether to override the existing certificate
	 * @return <code>true</code> if successful
	 * @throws SSLCertManagerException
	 *             upon failure
	 */
	public boolean generateNewCertificate(String commonName, boolean override) throws SSLCertManagerException {
		X509Certificate[] certs = createNewCertificate(true, commonName, override);
		return null != certs && certs.length > 0;
	}

	/**
	 * Create a new certificate.
	 * 
	 * @param entry
	 *            A {@link CertificateEntry} that holds information about the
	 *            new certificate
	 * @param alternatives
	 *            boolean whether to generate alternative names
	 * @param override
	 *            boolean whether to override the existing certificate
	 * @return <code>true</code> if successful
	 * @throws SSLCertManagerException
	 *             upon failure
	 */
	public boolean generateNewCertificateFromEntry(CertificateEntry entry, boolean alternatives, boolean override)
			throws SSLCertManagerException {

		try {
			X509Certificate[] certs = createNewCertificate(KeystoreHelper.createX500PrincipalFromEntry(entry),
					alternatives, override);
			return null != certs && certs.length > 0;
		} catch (IllegalArgumentException e) {
			throw new SSLCertManagerException(e.getMessage(), e);
		}
	}

	/**
	 * Reads a JKS keystore. If the alias holds a key recoverable with keyPassword, the key and its
	 * chain are copied. Otherwise only the certificate is stored, as a trusted-certificate entry,
	 * so the default alias then has no private key. An alias that is absent reaches the null check
	 * below and fails there.
	 */
	public void replaceSslCertificate(File keyStoreFile, String keyStorePassword, String sslAlias, String keyPassword)
			throws SSLCertManagerException {

		try {
			KeyStore sslKeyStore = toKeyStore(keyStoreFile, keyStorePassword);
			Key sslKey;
			if (keyPassword != null) {
				sslKey = sslKeyStore.getKey(sslAlias, keyPassword.toCharArray());
			} else {
				sslKey = sslKeyStore.getKey(sslAlias, null);
			}
			if (sslKey != null) {
				Certificate[] sslChain = sslKeyStore.getCertificateChain(sslAlias);
				replaceSslCertificate(sslKey, sslChain);
			} else {
				Certificate certificate = sslKeyStore.getCertificate(sslAlias);
				replaceSslCertificate(certificate, null);
			}
		} catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | CertificateException
				| IOException e) {
			throw new SSLCertManagerException(e);
		}

	}

	/**
	 * Set previously generated ssl key and chain on the default keystore.
	 * 
	 * @param newSslKey
	 *            the ssl key
	 * @param sslKeyChain
	 *            the ssl key chain
	 * @throws SSLCertManagerException
	 *             upon failure
	 */
	public void replaceSslCertificate(Key newSslKey, Certificate[] sslKeyChain) throws SSLCertManagerException {
		try {
			keyStore.deleteEntry(VCO_CERTIFICATE_ALIAS);
			keyStore.setKeyEntry(VCO_CERTIFICATE_ALIAS, newSslKey, ksPassword, sslKeyChain);

		} catch (KeyStoreException e) {
			throw new SSLCertManagerException(e);
		}
	}

	/**
	 * The current entry is removed first. With a key, the certificate becomes a one-element chain
	 * for that key. Without one, it is stored as a trusted certificate.
	 */
	public void replaceSslCertificate(Certificate certificate, Key key) throws SSLCertManagerException {

		if (certificate == null) {
			throw new SSLCertManagerException("A certificate must be provided! It must not be null!");
		}

		try {
			keyStore.deleteEntry(VCO_CERTIFICATE_ALIAS);
			if (key != null) {
				replaceSslCertificate(key, new Certificate[] { certificate });
			} else {
				keyStore.setCertificateEntry(VCO_CERTIFICATE_ALIAS, certificate);
			}

		} catch (KeyStoreException e) {
			throw new SSLCertManagerException(e);
		}
	}

	/**
	 * Store the content of this keystore.
	 * 
	 * @param keyStoreFile
	 *            the file where this keyStore will be stored, if existing it
	 *            will be replaced
	 * @throws SSLCertManagerException
	 *             upon failure
	 */
	public void store(File keyStoreFile) throws SSLCertManagerException {
		OutputStream keyStoreOutputStream = null;

		try {
			keyStoreOutputStream = new FileOutputStream(keyStoreFile);
			keyStore.store(keyStoreOutputStream, ksPassword);

		} catch (KeyStoreException e) {
			throw new SSLCertManagerException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new SSLCertManagerException(e);
		} catch (CertificateException e) {
			throw new SSLCertManagerException(e);
		} catch (IOException e) {
			throw new SSLCertManagerException(e);
		} finally {
			if (keyStoreOutputStream != null) {
				try {
					keyStoreOutputStream.close();
				} catch (IOException e) {
					throw new SSLCertManagerException(e);
				}
			}
		}
	}

	/**
	 * Counts every entry in the keystore, not only the default alias.
	 */
	public int size() throws SSLCertManagerException {
		try {
			return keyStore.size();
		} catch (KeyStoreException e) {
			throw new SSLCertManagerException(e);
		}
	}

	/**
	 * type is any MessageDigest algorithm name. For example, "SHA-256" gives 32 colon-separated
	 * hex pairs.
	 */
	public static String getCertFingerPrint(String type, Certificate certificate)
			throws CertificateEncodingException, NoSuchAlgorithmException {
		byte[] encoded = certificate.getEncoded();
		MessageDigest md = MessageDigest.getInstance(type);
		byte[] digestBytes = md.digest(encoded);
		return KeystoreHelper.hexIt(digestBytes);
	}

	/**
	 * Always JKS, whatever the platform default type is. With a null password the keystore loads
	 * without its integrity check.
	 */
	private KeyStore toKeyStore(File file, String keyStorePassword)
			throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
		FileInputStream ksInputStream = null;
		try {
			ksInputStream = new FileInputStream(file);
			KeyStore keyStore = KeyStore.getInstance(DEFAULT_IMPORT_KEYSTORE_TYPE);
			if (keyStorePassword != null) {
				keyStore.load(ksInputStream, keyStorePassword.toCharArray());
			} else {
				keyStore.load(ksInputStream, null);
			}
			return keyStore;
		} finally {
			if (ksInputStream != null) {
				try {
					ksInputStream.close();
				} catch (IOException ex) {
					// a failure to close the input stream is ignored
				}
			}
		}
	}
}
