package ch.dunes.crypto;

import java.io.IOException;
import java.util.List;

/**
 * A store of keystores as bytes. setSelector picks the keystore that the other methods work on.
 */
public interface KeyStoreDatasource {

	void deleteKeystore();

	boolean keystoreNameExists();

	List<Metadata> listKeystores();

	void setSelector(String... selector);

	byte[] loadKeyStore() throws IOException;

	void saveKeyStore(byte[] data) throws IOException;

	boolean keyStoreExists();

	String getKeyStoreName();

	/**
	 * The id and name of one stored keystore.
	 */
	class Metadata {

		private final String id;

		private final String name;

		public Metadata(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}
}
