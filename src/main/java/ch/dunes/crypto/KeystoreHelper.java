/*
 * Keeps trusted certificates in the application keystore file, and helps build and read X.509
 * names and subject alternative names. Each add call loads the whole keystore with
 * loadDunesKeyStore, changes one entry in memory and writes the whole file back with
 * saveDunesKeyStore. Both use the same file path and passphrase, so the file stays readable by
 * later loads. The other methods need no keystore state: they compute SHA-1 thumbprints, pull one
 * attribute out of a DN string, build X500Principals and encode or decode alternative names with
 * Bouncy Castle.
 */
package ch.dunes.crypto;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;
import ch.dunes.util.network.IPHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(KeystoreHelper.class);

	private static final String X500PRINCIPAL_TEMPLATE = "CN=%s, OU=VMware, O=VMware, C=US";

	/**
	 * Read once at class load from the system property ks.password, with a built-in default. Both
	 * loading and saving the keystore file use it, so changing the property after class load has
	 * no effect.
	 */
	private static final char[] PASSPHRASE_JSSECACERTS = System.getProperty("ks.password", "dunesdunes").toCharArray();

	/**
	 * Hashes the DER encoding of the certificate with SHA-1 and formats it with hexIt. If SHA-1 is
	 * unavailable or the certificate cannot be encoded, it returns an empty string instead of
	 * throwing.
	 */
	public static String getThumbprint(Certificate cert) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] der = cert.getEncoded();
			md.update(der);
			byte[] digest = md.digest();
			return hexIt(digest);
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (CertificateEncodingException e) {
			return "";
		}
	}

	public static void addCertificateToDunesKeyStore(Certificate cert)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		addCertificateToDunesKeyStore(cert, null);
	}

	public static boolean addCertificateToDunesKeyStor(File file) {
		try {
			FileInputStream certIs = new FileInputStream(file);
			try {
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509")
						.generateCertificate(certIs);

				KeystoreHelper.addCertificateToDunesKeyStore(cert, null);
			} finally {
				certIs.close();
			}
		} catch (Exception e) {
			LOGGER.warn("Error saving Certificate.", e);
			return false;
		}
		return true;
	}

	/**
	 * With a blank alias, a certificate already in the store is only logged and nothing is saved.
	 * A new certificate gets the first free alias in the sequence ssl:_imported_,
	 * ssl:_imported__1, ssl:_imported__2 and so on. A given alias is used as is, with no duplicate
	 * check.
	 */
	public static void addCertificateToDunesKeyStore(Certificate cert, String alias)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = loadDunesKeyStore();

		String newAlias = null;
		if (StringUtil.isBlank(alias)) {
			newAlias = keyStore.getCertificateAlias(cert);
			if (newAlias != null) {
				LOGGER.warn("Certificate[{}] is already imported under '{}' alias", getThumbprint(cert), newAlias);
				return;
			}
			newAlias = "ssl:_imported_";
			String rootAlias = newAlias;
			int cnt = 1;
			// The loop stops at the first free name. If only ssl:_imported_ and ssl:_imported__1
			// exist, the first pass gives _1 (cnt becomes 2), which is taken, and the second pass
			// gives _2, which is used.
			while (keyStore.getCertificate(newAlias) != null) {
				newAlias = rootAlias + "_" + cnt;
				cnt++;
			}
		} else {
			newAlias = alias;
		}

		keyStore.setCertificateEntry(newAlias, cert);
		saveDunesKeyStore(keyStore);
	}

	/**
	 * Builds colon-separated, zero-padded, upper-case hex. For example, bytes 0x0A and 0xFF give
	 * 0A:FF, and an empty array gives an empty string.
	 */
	public static String hexIt(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buf.length; ++i) {
			int b = buf[i] & 0xff;
			if (i != 0)
				sb.append(':');
			if (b < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(b));
		}
		return sb.toString().toUpperCase();
	}

	public static KeyStore loadDunesKeyStore()
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return loadKeyStore(VSOPathConstants.getKeystoreFile(), PASSPHRASE_JSSECACERTS);
	}

	/**
	 * Uses the JVM default keystore type. A missing file or a wrong password throws from here. A
	 * failure to close the stream is ignored, so it cannot hide the result.
	 */
	public static KeyStore loadKeyStore(String path, char[] pass)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream ksInputStream = null;
		try {
			ksInputStream = new FileInputStream(path);
			keyStore.load(ksInputStream, pass);
		} finally {
			if (ksInputStream != null) {
				try {
					ksInputStream.close();
				} catch (IOException ex) {
					IgnoredException.ignore(ex);
				}
			}
		}
		return keyStore;
	}

	/**
	 * Returns the marker ( EMPTY ) when dn is null, when the attribute is absent, or when nothing
	 * follows the equals sign. The match is on the first occurrence of attribute= in the string.
	 */
	public static String getFromDN(String dn, String attribute) {
		String empty = "( EMPTY )";

		if (dn == null) {
			return empty;
		}

		String search = attribute + "=";
		int dnPos = dn.indexOf(search);
		// The length check makes sure at least one character follows the equals sign before charAt
		// reads it.
		if (dnPos >= 0 && dn.length() >= dnPos + search.length() + 1) {
			// A quoted value runs to the next quote, so commas inside it are kept. From
			// CN="a,b",O=x, CN gives a,b. Without a closing quote, everything after the opening
			// quote is returned.
			if (dn.charAt(dnPos + search.length()) == '\"') {
				int dnPosEnd = dn.indexOf("\"", dnPos + search.length() + 1);
				if (dnPosEnd < 0) {
					return dn.substring(dnPos + search.length() + 1);
				} else {
					return dn.substring(dnPos + search.length() + 1, dnPosEnd);
				}
			} else {
				// An unquoted value ends at the next comma. From CN=host, OU=x, CN gives host.
				int dnPosEnd = dn.indexOf(",", dnPos + search.length());
				if (dnPosEnd < 0) {
					return dn.substring(dnPos + search.length());
				} else {
					return dn.substring(dnPos + search.length(), dnPosEnd);
				}
			}
		}
		return empty;
	}

	public static String getFromIssuerDN(X509Certificate cert, String attribute) {
		return KeystoreHelper.getFromDN(cert.getIssuerDN().getName(), attribute);
	}

	public static String getFromSubjectDN(X509Certificate cert, String attribute) {
		return KeystoreHelper.getFromDN(cert.getSubjectDN().getName(), attribute);
	}

	public static X500Principal createX500Principal() {
		return new X500Principal(String.format(X500PRINCIPAL_TEMPLATE, IPHelper.getHostname()));
	}

	/**
	 * A null or empty hostname falls back to the local hostname from IPHelper.
	 */
	public static X500Principal createX500Principal(String hostname) {
		X500Principal result;
		if (StringUtils.isEmpty(hostname)) {
			result = createX500Principal();
		} else {
			result = new X500Principal(String.format(X500PRINCIPAL_TEMPLATE, hostname));
		}
		return result;
	}

	public static X500Principal createX500PrincipalFromEntry(CertificateEntry entry) throws IllegalArgumentException {
		String dn = generateDistinguishedName(entry);
		return new X500Principal(dn);
	}

	/**
	 * Common Name is required, and a null entry fails the same way. Blank OU, O or C values are
	 * skipped, so CN=a with a blank OU, O=b and C=US gives CN=a,O=b,C=US.
	 */
	private static String generateDistinguishedName(CertificateEntry entry) throws IllegalArgumentException {
		if (entry == null || StringUtils.isBlank(entry.getCommonName())) {
			throw new IllegalArgumentException("The 'Common Name' must be specified.");
		}

		String dn = "";
		dn = appendToDistinguishedName(dn, "CN", entry.getCommonName());
		dn = appendToDistinguishedName(dn, "OU", entry.getOrganizationalUnit());
		dn = appendToDistinguishedName(dn, "O", entry.getOrganization());
		dn = appendToDistinguishedName(dn, "C", entry.getCountryCode());

		return dn;
	}

	/**
	 * Joins parts with a bare comma and no space. A blank qualifier or value leaves dn unchanged.
	 */
	private static String appendToDistinguishedName(String dn, String qualifier, String value) {
		if (!StringUtils.isBlank(qualifier) && !StringUtils.isBlank(value)) {
			String appended = qualifier + "=" + value;
			if (StringUtils.isBlank(dn)) {
				return appended;
			} else {
				return dn + "," + appended;
			}
		}
		return dn;
	}

	public static String[] getSSLAlternativeDomainNames() {
		return IPHelper.getExternalHostnames();
	}

	public static String[] getSSLAlternativeIPAddresses() {
		return IPHelper.getExternalIPAddresses();
	}

	/**
	 * Each IP address is added twice, once as a dNSName entry and once as an iPAddress entry. The
	 * extension is marked non-critical.
	 */
	public static void fillSSLAlternativeNames(X509V3CertificateGenerator certGen) {
		ASN1EncodableVector alternativeNames = new ASN1EncodableVector();

		String[] domainNames = KeystoreHelper.getSSLAlternativeDomainNames();
		for (String domainName : domainNames) {
			alternativeNames.add(new GeneralName(GeneralName.dNSName, domainName));
		}

		String[] ipAddresses = KeystoreHelper.getSSLAlternativeIPAddresses();
		for (String ip : ipAddresses) {
			alternativeNames.add(new GeneralName(GeneralName.dNSName, ip));
		}

		for (String ip : ipAddresses) {
			alternativeNames.add(new GeneralName(GeneralName.iPAddress, ip));
		}

		certGen.addExtension(X509Extension.subjectAlternativeName, false,
				GeneralNames.getInstance(new DERSequence(alternativeNames)));
	}

	/**
	 * Expects extVal as a DER OCTET STRING wrapping the GeneralNames sequence, so it is unwrapped
	 * twice. A null input gives an immutable empty list.
	 */
	public static Collection getAlternativeName(byte[] extVal) throws CertificateParsingException {

		Collection names = new ArrayList();

		if (extVal == null) {
			return Collections.EMPTY_LIST;
		}

		try {
			byte[] extnValue = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(extVal)).getOctets();

			Enumeration it = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(extnValue)).getObjects();
			while (it.hasMoreElements()) {
				GeneralName genName = GeneralName.getInstance(it.nextElement());
				// Each name becomes a two-element list: the Integer tag, then a value whose type
				// depends on the tag. DNS, email and URI names give a String. A directory name
				// gives its DN string, and a registered ID gives its dotted OID. An IP address
				// gives raw bytes, and other tags give an ASN.1 primitive.
				List list = new ArrayList();
				list.add(new Integer(genName.getTagNo()));

				switch (genName.getTagNo()) {
				case GeneralName.ediPartyName:
				case GeneralName.x400Address:
				case GeneralName.otherName:
					list.add(genName.getName().toASN1Primitive());
					break;
				case GeneralName.directoryName:
					list.add(X509Name.getInstance(genName.getName()).toString());
					break;
				case GeneralName.dNSName:
				case GeneralName.rfc822Name:
				case GeneralName.uniformResourceIdentifier:
					list.add(DERIA5String.getInstance(genName.getName()).getString());
					break;
				case GeneralName.registeredID:
					list.add(DERObjectIdentifier.getInstance(genName.getName()).getId());
					break;
				case GeneralName.iPAddress:
					list.add(ASN1OctetString.getInstance(genName.getName()).getOctets());
					break;
				default:
					throw new IOException("Bad tag number: " + genName.getTagNo());
				}
				names.add(list);
			}
		} catch (Exception e) {
			throw new CertificateParsingException(e.getMessage(), e);
		}

		return Collections.unmodifiableCollection(names);
	}

	public static void saveKeystore(String ksName, char[] ksPassword, KeyStore keyStore)
			throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException {
		FileOutputStream ksFileStream = null;
		try {
			// The false flag truncates any existing file. Store and flush errors propagate, while
			// a failure to close is ignored.
			ksFileStream = new FileOutputStream(ksName, false);
			keyStore.store(ksFileStream, ksPassword);
			ksFileStream.flush();

		} finally {
			if (ksFileStream != null) {
				try {
					ksFileStream.close();
				} catch (IOException e) {
					IgnoredException.ignore(e);
				}
			}
		}
	}

	public static void saveDunesKeyStore(KeyStore keyStore)
			throws FileNotFoundException, KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException {
		saveKeystore(VSOPathConstants.getKeystoreFile(), PASSPHRASE_JSSECACERTS, keyStore);

	}
}
