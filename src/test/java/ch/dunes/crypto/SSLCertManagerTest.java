/*
 * Tests SSLCertManager on keystore files in a temporary directory. It checks how a missing, empty,
 * corrupt or foreign file is opened and when generating keeps or replaces the server certificate.
 * It also checks replacing that certificate from another keystore file, from a key and chain, or
 * from a certificate alone. storedKeystore writes the manager out and reads the file back to see
 * which kind of entry it holds.
 */
package ch.dunes.crypto;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.util.network.IPHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLCertManagerTest {

	@TempDir
	File dir;

	@Test
	void missingFileGivesEmptyKeystoreThatIsStoredAndLoadedBack() throws Exception {
		File file = new File(dir, "server.ks");
		SSLCertManager manager = new SSLCertManager(file);
		// A file that doesn't exist yet opens as an empty keystore without a key pair, so
		// generating with override false still succeeds.
		assertEquals(0, manager.size());
		assertFalse(manager.hasDefaultKeyPair());
		assertTrue(manager.generateNewCertificate("localhost", false));
		manager.store(file);

		SSLCertManager reloaded = new SSLCertManager(file);
		assertEquals(1, reloaded.size());
		assertTrue(reloaded.hasDefaultKeyPair());
		Certificate cert = reloaded.getCertificate();
		assertEquals(manager.getCertificate(), cert);
		// %064X gives the 64 hex digits of a SHA-256 digest, keeping leading zeros; the manager's
		// fingerprint is the same digits with colons.
		String expected = String.format("%064X",
				new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
		assertEquals(expected, SSLCertManager.getCertFingerPrint("SHA-256", cert).replace(":", ""));
	}

	@Test
	void emptyFileIsRewrittenAsEmptyKeystoreButCorruptOrForeignFileFailsUntouched() throws Exception {
		File empty = new File(dir, "empty.ks");
		assertTrue(empty.createNewFile());
		// An empty file is written out as an empty keystore when opened, so its length grows and
		// the second open reads it normally.
		assertEquals(0, new SSLCertManager(empty).size());
		assertTrue(empty.length() > 0);
		assertEquals(0, new SSLCertManager(empty).size());

		File corrupt = new File(dir, "corrupt.ks");
		byte[] notAKeystore = { 0x30, 0x03, 0x02, 0x01, 0x05 };
		Files.write(corrupt.toPath(), notAKeystore);
		// Bytes that aren't a keystore, and a keystore under another password, both throw
		// SSLCertManagerException, and the file keeps its bytes.
		assertThrows(SSLCertManagerException.class, () -> new SSLCertManager(corrupt));
		assertArrayEquals(notAKeystore, Files.readAllBytes(corrupt.toPath()));

		File foreign = new File(dir, "foreign.ks");
		KeyStore other = KeyStore.getInstance(KeyStore.getDefaultType());
		other.load(null);
		try (FileOutputStream out = new FileOutputStream(foreign)) {
			other.store(out, "another password".toCharArray());
		}
		byte[] before = Files.readAllBytes(foreign.toPath());
		assertThrows(SSLCertManagerException.class, () -> new SSLCertManager(foreign));
		assertArrayEquals(before, Files.readAllBytes(foreign.toPath()));
	}

	@Test
	void generatesServerCertificateKeepingOrOverridingTheOneThere() throws Exception {
		SSLCertManager manager = new SSLCertManager(new File(dir, "server.ks"));
		assertTrue(manager.generateNewCertificate());
		X509Certificate first = (X509Certificate) manager.getCertificate();
		// Without arguments the CN is the local host name and subject alternative names are added.
		assertEquals(IPHelper.getHostname(), KeystoreHelper.getFromSubjectDN(first, "CN"));
		assertNotNull(first.getSubjectAlternativeNames());

		// With override false an existing key pair is kept and false is returned; with true it is
		// replaced.
		assertFalse(manager.generateNewCertificate("localhost", false));
		assertEquals(first, manager.getCertificate());
		assertTrue(manager.generateNewCertificate("localhost", true));
		assertEquals("localhost", KeystoreHelper.getFromSubjectDN((X509Certificate) manager.getCertificate(), "CN"));

		CertificateEntry entry = new CertificateEntry();
		entry.setCommonName("server.example");
		entry.setOrganizationalUnit("Ops");
		entry.setOrganization("Example");
		entry.setCountryCode("CH");
		// For entries the third argument decides the override the same way. With false as the
		// second argument the test expects no subject alternative names. The new certificate
		// replaces the old one under the same alias, leaving one entry.
		assertFalse(manager.generateNewCertificateFromEntry(entry, false, false));
		assertTrue(manager.generateNewCertificateFromEntry(entry, false, true));
		X509Certificate fromEntry = (X509Certificate) manager.getCertificate();
		assertEquals("CN=server.example,OU=Ops,O=Example,C=CH", fromEntry.getSubjectX500Principal().getName());
		assertNull(fromEntry.getSubjectAlternativeNames());
		assertEquals(1, manager.size());

		entry.setCommonName(" ");
		assertThrows(SSLCertManagerException.class, () -> manager.generateNewCertificateFromEntry(entry, false, true));
	}

	@Test
	void replacesServerCertificateFromKeystoreFileKeyAndChainOrCertificate() throws Exception {
		File sourceFile = new File(dir, "source.ks");
		SSLCertManager source = new SSLCertManager(sourceFile);
		source.generateNewCertificate("source.example", false);
		source.store(sourceFile);
		KeyStore sourceStore = KeystoreHelper.loadKeyStore(sourceFile.getPath(), SSLCertManager.ksPassword);
		Key key = sourceStore.getKey(SSLCertManager.VCO_CERTIFICATE_ALIAS, SSLCertManager.ksPassword);
		Certificate[] chain = sourceStore.getCertificateChain(SSLCertManager.VCO_CERTIFICATE_ALIAS);

		File jks = new File(dir, "import.jks");
		KeyStore importStore = KeyStore.getInstance("JKS");
		importStore.load(null);
		// The import keystore uses its own store and key passwords and holds both a key entry and
		// a trusted-certificate entry for the same certificate.
		importStore.setKeyEntry("ssl", key, "keypass".toCharArray(), chain);
		importStore.setCertificateEntry("trusted", chain[0]);
		try (FileOutputStream out = new FileOutputStream(jks)) {
			importStore.store(out, "storepass".toCharArray());
		}

		SSLCertManager manager = new SSLCertManager(new File(dir, "server.ks"));
		manager.generateNewCertificate("localhost", false);
		// Naming a key entry with its key password gives a key entry under VCO_CERTIFICATE_ALIAS;
		// naming the trusted certificate with a null key password gives a certificate entry.
		manager.replaceSslCertificate(jks, "storepass", "ssl", "keypass");
		assertEquals(chain[0], manager.getCertificate());
		assertTrue(storedKeystore(manager).isKeyEntry(SSLCertManager.VCO_CERTIFICATE_ALIAS));

		manager.replaceSslCertificate(jks, "storepass", "trusted", null);
		assertEquals(chain[0], manager.getCertificate());
		assertTrue(storedKeystore(manager).isCertificateEntry(SSLCertManager.VCO_CERTIFICATE_ALIAS));

		// Replacing from a key and chain, or from a certificate plus a key, stores a key entry; a
		// certificate with a null key stores a certificate entry. One entry remains throughout.
		manager.replaceSslCertificate(key, chain);
		assertTrue(storedKeystore(manager).isKeyEntry(SSLCertManager.VCO_CERTIFICATE_ALIAS));
		manager.replaceSslCertificate(chain[0], null);
		assertTrue(storedKeystore(manager).isCertificateEntry(SSLCertManager.VCO_CERTIFICATE_ALIAS));
		manager.replaceSslCertificate(chain[0], key);
		assertTrue(storedKeystore(manager).isKeyEntry(SSLCertManager.VCO_CERTIFICATE_ALIAS));
		assertEquals(1, manager.size());

		// A null certificate is refused even when a key is given.
		assertThrows(SSLCertManagerException.class, () -> manager.replaceSslCertificate((Certificate) null, key));
	}

	private KeyStore storedKeystore(SSLCertManager manager) throws Exception {
		File file = new File(dir, "stored.ks");
		manager.store(file);
		return KeystoreHelper.loadKeyStore(file.getPath(), SSLCertManager.ksPassword);
	}
}
