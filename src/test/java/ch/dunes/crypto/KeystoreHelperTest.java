/*
 * Tests KeystoreHelper against a trust keystore in a temporary directory. Before each test,
 * SSLCertManager writes an empty keystore file there and the vso.keystore property points the
 * helper's trust-store methods at it. Certificates come from SSLCertManager instances that are
 * never stored. The tests cover alias choice on import, PEM and DER files, password-protected
 * saving, hex thumbprints, distinguished name parsing, X.500 names and subject alternative names.
 */
package ch.dunes.crypto;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.util.network.IPHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreHelperTest {

	/**
	 * Alias the helper gives the first imported certificate; the next distinct one gets
	 * IMPORTED_1, as the tests expect.
	 */
	private static final String IMPORTED = "ssl:_imported_";

	@TempDir
	File dir;

	private File trustFile;

	@BeforeEach
	void pointAtTrustKeystore() throws Exception {
		trustFile = new File(dir, "jssecacerts");
		new SSLCertManager(trustFile).store(trustFile);
		// VSOPathConstants.getKeystoreFile reads this property, so the helper loads and saves the
		// temporary file instead of conf/security/jssecacerts.
		System.setProperty("vso.keystore", trustFile.getPath());
	}

	@AfterEach
	void clearSetting() {
		System.clearProperty("vso.keystore");
	}

	private X509Certificate newCertificate(String commonName) throws Exception {
		// The file is never written; only the generated certificate in memory is used.
		SSLCertManager manager = new SSLCertManager(new File(dir, "unused.ks"));
		manager.generateNewCertificate(commonName, false);
		return (X509Certificate) manager.getCertificate();
	}

	@Test
	void importsTrustedCertificatesUnderNextFreeAliasOrGivenOne() throws Exception {
		X509Certificate first = newCertificate("first.example");
		X509Certificate second = newCertificate("second.example");
		KeystoreHelper.addCertificateToDunesKeyStore(first);
		KeystoreHelper.addCertificateToDunesKeyStore(second);
		// Adding a certificate that is already present adds nothing, so the store keeps two
		// entries.
		KeystoreHelper.addCertificateToDunesKeyStore(first);

		KeyStore trust = KeystoreHelper.loadDunesKeyStore();
		assertEquals(2, trust.size());
		assertEquals(first, trust.getCertificate(IMPORTED));
		assertEquals(second, trust.getCertificate(IMPORTED + "_1"));

		// With an explicit alias the existing entry is overwritten: IMPORTED now holds second, and
		// the count stays two because IMPORTED_1 also holds second.
		KeystoreHelper.addCertificateToDunesKeyStore(second, IMPORTED);
		trust = KeystoreHelper.loadDunesKeyStore();
		assertEquals(2, trust.size());
		assertEquals(second, trust.getCertificate(IMPORTED));
	}

	@Test
	void importsCertificateFilesInPemOrDerAndRefusesOtherFiles() throws Exception {
		X509Certificate pemCert = newCertificate("pem.example");
		X509Certificate derCert = newCertificate("der.example");
		File pem = new File(dir, "cert.pem");
		Files.write(pem.toPath(), ("-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(pemCert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII"));
		File der = new File(dir, "cert.der");
		Files.write(der.toPath(), derCert.getEncoded());
		File text = new File(dir, "cert.txt");
		Files.write(text.toPath(), "no certificate".getBytes("US-ASCII"));

		assertTrue(KeystoreHelper.addCertificateToDunesKeyStor(pem));
		assertTrue(KeystoreHelper.addCertificateToDunesKeyStor(der));
		// Text without a certificate and a file that doesn't exist both give false instead of an
		// exception, and neither adds an entry, so the store ends with two.
		assertFalse(KeystoreHelper.addCertificateToDunesKeyStor(text));
		assertFalse(KeystoreHelper.addCertificateToDunesKeyStor(new File(dir, "missing.pem")));

		KeyStore trust = KeystoreHelper.loadDunesKeyStore();
		assertEquals(2, trust.size());
		assertEquals(IMPORTED, trust.getCertificateAlias(pemCert));
		assertEquals(IMPORTED + "_1", trust.getCertificateAlias(derCert));
	}

	@Test
	void savesAndLoadsKeystoreFilesWithTheirPassword() throws Exception {
		KeyStore keyStore = KeystoreHelper.loadDunesKeyStore();
		X509Certificate cert = newCertificate("saved.example");
		keyStore.setCertificateEntry("saved", cert);
		String path = new File(dir, "other.ks").getPath();
		KeystoreHelper.saveKeystore(path, "other".toCharArray(), keyStore);

		assertEquals(cert, KeystoreHelper.loadKeyStore(path, "other".toCharArray()).getCertificate("saved"));
		// KeyStore.load reports a wrong password as an IOException.
		assertThrows(IOException.class, () -> KeystoreHelper.loadKeyStore(path, "wrong".toCharArray()));
		// Saving under another path and password leaves the trust keystore empty.
		assertEquals(0, KeystoreHelper.loadDunesKeyStore().size());

		KeystoreHelper.saveDunesKeyStore(keyStore);
		assertEquals(cert, KeystoreHelper.loadDunesKeyStore().getCertificate("saved"));
	}

	@Test
	void givesThumbprintsAndDistinguishedNameValues() throws Exception {
		X509Certificate cert = newCertificate("dn.example");
		// SHA-1 over the DER encoding as 40 upper-case hex digits; %040X keeps the leading zeros
		// that BigInteger drops.
		String sha1 = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
		assertEquals(sha1, KeystoreHelper.getThumbprint(cert).replace(":", ""));
		// hexIt writes each byte as two upper-case digits joined by colons, so the bytes 0x05 and
		// 0xAB give 05:AB.
		assertEquals("05:AB", KeystoreHelper.hexIt(new byte[] { 0x05, (byte) 0xAB }));
		assertEquals("", KeystoreHelper.hexIt(new byte[0]));

		assertEquals("Org", KeystoreHelper.getFromDN("CN=host, O=Org", "O"));
		assertEquals("host", KeystoreHelper.getFromDN("CN=host, O=Org", "CN"));
		// A quoted value keeps its comma and loses its quotes; an unclosed quote runs to the end
		// of the DN.
		assertEquals("a, b", KeystoreHelper.getFromDN("CN=\"a, b\", O=Org", "CN"));
		assertEquals("a, b", KeystoreHelper.getFromDN("CN=\"a, b", "CN"));
		// A missing attribute, an empty value and a null DN all give the text ( EMPTY ).
		assertEquals("( EMPTY )", KeystoreHelper.getFromDN("CN=host, O=Org", "OU"));
		assertEquals("( EMPTY )", KeystoreHelper.getFromDN("O=Org, CN=", "CN"));
		assertEquals("( EMPTY )", KeystoreHelper.getFromDN(null, "CN"));
		assertEquals("dn.example", KeystoreHelper.getFromSubjectDN(cert, "CN"));
		// The issuer of a generated certificate carries O=VMware, the organization
		// createX500Principal puts into names built from a host name.
		assertEquals("VMware", KeystoreHelper.getFromIssuerDN(cert, "O"));
	}

	@Test
	void buildsX500NamesFromHostNameOrEntry() {
		// Names built from a host name get fixed OU, O and C values; a null or empty host name
		// falls back to IPHelper.getHostname.
		assertEquals("CN=localhost,OU=VMware,O=VMware,C=US", KeystoreHelper.createX500Principal("localhost").getName());
		assertEquals(KeystoreHelper.createX500Principal(IPHelper.getHostname()), KeystoreHelper.createX500Principal(""));
		assertEquals(KeystoreHelper.createX500Principal(IPHelper.getHostname()), KeystoreHelper.createX500Principal(null));

		CertificateEntry entry = new CertificateEntry();
		entry.setCommonName("a");
		entry.setOrganization("b");
		entry.setCountryCode("CH");
		// Unset entry fields are left out, so no OU appears; a null entry throws
		// IllegalArgumentException.
		assertEquals("CN=a,O=b,C=CH", KeystoreHelper.createX500PrincipalFromEntry(entry).getName());
		assertThrows(IllegalArgumentException.class, () -> KeystoreHelper.createX500PrincipalFromEntry(null));
	}

	@Test
	void putsThisMachinesNamesAndAddressesIntoCertificateAndReadsThemBack() throws Exception {
		SSLCertManager manager = new SSLCertManager(new File(dir, "server.ks"));
		manager.generateNewCertificate();
		X509Certificate cert = (X509Certificate) manager.getCertificate();

		// The expected order is each domain name as a DNS name (tag 2), then each address as a DNS
		// name too, then each address as an IP address (tag 7).
		List<List<?>> expected = new ArrayList<List<?>>();
		String[] addresses = KeystoreHelper.getSSLAlternativeIPAddresses();
		for (String name : KeystoreHelper.getSSLAlternativeDomainNames()) {
			expected.add(Arrays.asList(2, name));
		}
		for (String address : addresses) {
			expected.add(Arrays.asList(2, address));
		}
		for (String address : addresses) {
			expected.add(Arrays.asList(7, address));
		}
		assertEquals(expected, new ArrayList<List<?>>(cert.getSubjectAlternativeNames()));

		List<List<?>> readBack = new ArrayList<List<?>>();
		for (Object item : KeystoreHelper.getAlternativeName(cert.getExtensionValue("2.5.29.17"))) {
			List<?> name = (List<?>) item;
			Object value = name.get(1);
			if (value instanceof byte[]) {
				value = InetAddress.getByAddress((byte[]) value).getHostAddress();
			}
			readBack.add(Arrays.asList(name.get(0), value));
		}
		assertEquals(expected, readBack);
		assertTrue(KeystoreHelper.getAlternativeName(null).isEmpty());
	}
}
