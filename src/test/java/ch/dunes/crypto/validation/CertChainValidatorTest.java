/*
 * Tests CertChainValidator with a two-certificate chain. The chain holds a CA, made once by
 * SSLCertManager from an entry with only a common name, and a server certificate for CN=127.0.0.1.
 * The CA signs that certificate through Bouncy Castle with a chosen expiry and serial. flags
 * validates the chain against a mandatory and an optional trust store for a host name and returns
 * the flags from getResult(). It also checks each time that the compared CN is 127.0.0.1.
 */
package ch.dunes.crypto.validation;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.crypto.CertificateEntry;
import ch.dunes.crypto.KeystoreHelper;
import ch.dunes.crypto.SSLCertManager;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertChainValidatorTest {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static X509Certificate ca;

	private static PrivateKey caKey;

	@BeforeAll
	static void createCaFromKeystoreEntry(@TempDir File dir) throws Exception {
		File file = new File(dir, "ca.ks");
		SSLCertManager manager = new SSLCertManager(file);
		CertificateEntry entry = new CertificateEntry();
		entry.setCommonName("Test CA");
		manager.generateNewCertificateFromEntry(entry, false, false);
		manager.store(file);
		KeyStore store = KeystoreHelper.loadKeyStore(file.getPath(), SSLCertManager.ksPassword);
		// Certificate and private key are read back from the stored file under
		// VCO_CERTIFICATE_ALIAS, because the CA's key signs the server certificates.
		ca = (X509Certificate) store.getCertificate(SSLCertManager.VCO_CERTIFICATE_ALIAS);
		caKey = (PrivateKey) store.getKey(SSLCertManager.VCO_CERTIFICATE_ALIAS, SSLCertManager.ksPassword);
	}

	private static X509Certificate serverCertificate(long notAfterFromNow, long serial) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		certGen.setPublicKey(pair.getPublic());
		certGen.setIssuerDN(ca.getSubjectX500Principal());
		certGen.setSubjectDN(new X500Principal("CN=127.0.0.1, O=Test"));
		certGen.setSignatureAlgorithm("SHA256withRSA");
		certGen.setSerialNumber(BigInteger.valueOf(serial));
		// notBefore lies two days back; a negative notAfterFromNow gives a certificate that has
		// already expired.
		certGen.setNotBefore(new Date(System.currentTimeMillis() - 2 * DAY));
		certGen.setNotAfter(new Date(System.currentTimeMillis() + notAfterFromNow));
		return certGen.generate(caKey, "BC");
	}

	private static KeyStore trustStore(X509Certificate... anchors) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null);
		for (X509Certificate anchor : anchors) {
			// Each anchor is stored under its subject name; with no anchors the store is loaded
			// but empty.
			store.setCertificateEntry(anchor.getSubjectX500Principal().getName(), anchor);
		}
		return store;
	}

	private static int flags(X509Certificate server, KeyStore mandatory, KeyStore optional, String host) throws Exception {
		CertChainValidatorResult result = new CertChainValidator(new X509Certificate[] { server, ca }, mandatory,
				optional, host).getResult();
		assertEquals("127.0.0.1", result.getCnHostName());
		return result.getFlags();
	}

	@Test
	void trustedChainForItsHostIsValid() throws Exception {
		X509Certificate server = serverCertificate(DAY, 2);
		// The result is exactly 1 whether the CA sits in the mandatory store or in the optional
		// one.
		assertEquals(1, flags(server, trustStore(ca), null, "127.0.0.1"));
		assertEquals(1, flags(server, trustStore(), trustStore(ca), "127.0.0.1"));
	}

	@Test
	void flagsUnknownRootHostMismatchSerialExpiryAndStoredCertificate() throws Exception {
		X509Certificate server = serverCertificate(DAY, 2);
		// Each case adds one bit to 1: 2 when no store holds the CA, 4 when the host differs from
		// the CN, and 8 for the serial used below.
		assertEquals(1 | 2, flags(server, trustStore(), null, "127.0.0.1"));
		assertEquals(1 | 4, flags(server, trustStore(ca), null, "127.0.0.2"));
		// localhost resolves to the CN's address, but it is another name.
		assertEquals(1 | 4, flags(server, trustStore(ca), null, "localhost"));
		assertEquals(1 | 8, flags(serverCertificate(DAY, 0x3E5653B7L), trustStore(ca), null, "127.0.0.1"));
		// Only bit 0x10 is checked for the expired certificate, leaving the other bits open.
		assertEquals(0x10, flags(serverCertificate(-DAY, 2), trustStore(ca), null, "127.0.0.1") & 0x10);

		KeyStore stored = trustStore(ca);
		stored.setCertificateEntry("127.0.0.1", server);
		// When the server certificate itself is stored, the flags are exactly 2048, without bit 1.
		assertEquals(2048, flags(server, stored, null, "127.0.0.1"));

		CertChainValidator validator = new CertChainValidator(new X509Certificate[] { server, ca }, trustStore(),
				null, "127.0.0.1");
		// Index 1 is the CA, which no store holds here, so it carries bit 2; a two-certificate
		// chain has no index 2.
		assertEquals(2, validator.getResult(1).getFlags() & 2);
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> validator.getResult(2));

		// A keystore that was never loaded fails every call, never reporting a trusted certificate.
		CertChainValidator failing = new CertChainValidator(new X509Certificate[] { server, ca },
				KeyStore.getInstance(KeyStore.getDefaultType()), null, "127.0.0.1");
		assertThrows(KeyStoreException.class, failing::getResult);
		assertThrows(KeyStoreException.class, failing::getResult);
	}
}
