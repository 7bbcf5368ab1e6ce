/*
 * Tests JdbcKeystore on a live database. Each test reinstalls the table from /vmo_keystore.sql and
 * deletes the rows of the two test ids. It then selects a keystore by id and name before saving,
 * loading, listing or deleting. The keystore bytes come from SSLCertManager files in a temporary
 * directory.
 */
package ch.dunes.crypto.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.crypto.KeyStoreDatasource.Metadata;
import ch.dunes.crypto.SSLCertManager;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the PostgreSQL database named by the system properties db.url, db.user and
 * db.password, whose defaults match what .ci/run creates.
 */
class JdbcKeystoreTest {

	@TempDir
	File dir;

	private JdbcKeystore connect() throws Exception {
		DatasourceConnection connection = new DatasourceConnection(
				System.getProperty("db.url", "jdbc:postgresql://localhost:5432/dunes"),
				System.getProperty("db.user", "dunes"), System.getProperty("db.password", "dunes"));
		try (InputStream schema = getClass().getResourceAsStream("/vmo_keystore.sql");
				Statement statement = connection.getConnection().createStatement()) {
			statement.execute(IOUtils.toString(schema, "UTF-8"));
			// The shared connection has auto-commit off, so the schema script only takes effect
			// once it is committed.
			connection.getConnection().commit();
		}
		JdbcKeystore keystore = new JdbcKeystore(connection);
		for (String id : new String[] { "test-first", "test-second" }) {
			// An empty name is enough to select a row for deletion; setSelector refuses a null
			// name, as the second test shows.
			keystore.setSelector(id, "");
			keystore.deleteKeystore();
		}
		return keystore;
	}

	private byte[] keystoreBytes(String commonName) throws Exception {
		File file = new File(dir, commonName + ".ks");
		SSLCertManager manager = new SSLCertManager(file);
		manager.generateNewCertificate(commonName, false);
		manager.store(file);
		return Files.readAllBytes(file.toPath());
	}

	@Test
	void keepsKeystoresInDatabaseTable() throws Exception {
		JdbcKeystore keystore = connect();
		keystore.setSelector("test-first", "First");
		assertFalse(keystore.keyStoreExists());
		byte[] first = keystoreBytes("first.example");
		keystore.saveKeyStore(first);
		assertTrue(keystore.keyStoreExists());
		assertTrue(keystore.keystoreNameExists());
		assertEquals("First", keystore.getKeyStoreName());
		KeyStore loaded = KeyStore.getInstance(KeyStore.getDefaultType());
		// The stored bytes are a keystore under SSLCertManager.ksPassword whose certificate
		// matches the one in the source file.
		loaded.load(new ByteArrayInputStream(keystore.loadKeyStore()), SSLCertManager.ksPassword);
		assertEquals(new SSLCertManager(new File(dir, "first.example.ks")).getCertificate(),
				loaded.getCertificate(SSLCertManager.VCO_CERTIFICATE_ALIAS));

		byte[] updated = keystoreBytes("updated.example");
		keystore.setSelector("test-first", "Renamed");
		keystore.saveKeyStore(updated);
		assertArrayEquals(updated, keystore.loadKeyStore());
		// Saving under an existing id replaces the bytes but keeps the name from the first save,
		// so keystoreNameExists is false while Renamed is selected.
		assertEquals("First", keystore.getKeyStoreName());
		assertFalse(keystore.keystoreNameExists());

		keystore.setSelector("test-second", "Second");
		keystore.saveKeyStore(first);
		Map<String, String> listed = new HashMap<String, String>();
		for (Metadata metadata : keystore.listKeystores()) {
			listed.put(metadata.getId(), metadata.getName());
		}
		assertEquals("First", listed.get("test-first"));
		assertEquals("Second", listed.get("test-second"));

		// Deleting removes only the selected row: test-second then loads as null, while test-first
		// still exists.
		keystore.deleteKeystore();
		assertNull(keystore.loadKeyStore());
		assertFalse(keystore.keyStoreExists());
		keystore.setSelector("test-first", "First");
		assertTrue(keystore.keyStoreExists());
	}

	@Test
	void refusesBadSelectorAndMissingContent() throws Exception {
		JdbcKeystore keystore = connect();
		// A selector needs both an id and a non-null name; each missing one throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> keystore.setSelector("test-first"));
		assertThrows(IllegalArgumentException.class, () -> keystore.setSelector("test-first", null));
		keystore.setSelector("test-first", "First");
		// Saving null throws IOException and writes nothing, so the row stays absent.
		assertThrows(IOException.class, () -> keystore.saveKeyStore(null));
		assertFalse(keystore.keyStoreExists());
		assertNull(keystore.loadKeyStore());
	}
}
