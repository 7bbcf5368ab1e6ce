/*
 * Runs the library end to end on the keystore file named by the first argument. A self-signed
 * certificate for localhost is generated, overriding any existing one, then stored and printed
 * with its SHA-256 fingerprint. That certificate is then validated against an in-memory trust
 * store that holds only it. Last, a configuration snapshot with host info and one properties file
 * is written next to the keystore under a password, read back with the same password, and its info
 * and file size are printed.
 */
import ch.dunes.crypto.SSLCertManager;
import ch.dunes.crypto.validation.CertChainValidator;
import ch.dunes.crypto.validation.CertChainValidatorResult;
import com.vmware.o11n.export.ServerConfigurationSnapshot;
import com.vmware.o11n.export.SnapshotInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * The library's short example: a server keystore with its self-signed certificate, that
 * certificate validated against a trust keystore, and a password-protected configuration
 * snapshot written and read back. Argument: the keystore file to create.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File keystoreFile = new File(args[0]);
		SSLCertManager manager = new SSLCertManager(keystoreFile);
		manager.generateNewCertificate("localhost", true);
		manager.store(keystoreFile);
		X509Certificate cert = (X509Certificate) manager.getCertificate();
		System.out.println("Subject: " + cert.getSubjectX500Principal().getName());
		System.out.println("SHA-256: " + SSLCertManager.getCertFingerPrint("SHA-256", cert));

		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		// A KeyStore must be loaded before entries can be set; load(null) makes it empty in
		// memory, with no file behind it.
		trust.load(null);
		trust.setCertificateEntry("server", cert);
		CertChainValidatorResult result = new CertChainValidator(new X509Certificate[] { cert }, trust, null,
				"localhost").getResult();
		System.out.println("Validation flags: " + result.getFlags() + ", CN: " + result.getCnHostName());

		SnapshotInfo info = new SnapshotInfo();
		info.setHost("localhost");
		info.setVersion("1.0");
		ServerConfigurationSnapshot snapshot = new ServerConfigurationSnapshot();
		snapshot.setInfo(info);
		snapshot.save("/conf/settings.properties", new ByteArrayInputStream("port=8281\n".getBytes("UTF-8")));
		// getAbsoluteFile is needed because a bare relative name such as server.ks has no parent,
		// so getParentFile would return null.
		File snapshotFile = new File(keystoreFile.getAbsoluteFile().getParentFile(), snapshot.getFilename());
		try (OutputStream out = new FileOutputStream(snapshotFile)) {
			snapshot.persist(out, "example password");
		}
		snapshot.clean();

		ServerConfigurationSnapshot loaded = new ServerConfigurationSnapshot();
		loaded.load(new FileInputStream(snapshotFile), "example password");
		System.out.println("Snapshot " + snapshotFile + ": " + loaded.getInfo());
		System.out.println("Snapshot file conf/settings.properties: " + loaded.get("conf/settings.properties").length() + " bytes");
		loaded.clean();
	}
}
