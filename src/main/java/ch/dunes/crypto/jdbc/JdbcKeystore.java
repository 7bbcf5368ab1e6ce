/*
 * Stores a single keystore as a binary blob in the VMO_Keystore table and reads it back, selecting
 * the row by id, or by name for the name check. Each public method runs one or two prepared
 * statements, commits on success and rolls back on failure, then closes its result set and
 * statement. setSelector replaces the default id and name that every later call uses. saveKeyStore
 * first calls keyStoreExists, which commits its own query, and then chooses between INSERT and
 * UPDATE, so the check and the write run in separate transactions.
 */
package ch.dunes.crypto.jdbc;

import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.log.IgnoredException;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcKeystore implements KeyStoreDatasource {

	private final Logger log = LoggerFactory.getLogger(getClass().getName());
	
	public static final String PACKAGE_SIGNING_KEYSTORE_ID = "keystore-id";
	
	public static final String PACKAGE_SIGNING_KEYSTORE_NAME = "Acme";

	
	/**
	 * Each step calls getConnection() again, so commit and rollback reach the statement's
	 * transaction only if it returns the same connection every time.
	 */
	private DatasourceConnection dsConnection = null;

	/**
	 * Selects the row for load, save, delete, name lookup and the id existence check.
	 */
	private String keystoreId = null;
	
	/**
	 * Used only by keystoreNameExists and when a new row is inserted; an UPDATE leaves the stored
	 * name unchanged.
	 */
	private String keystoreName = null;
	
	public JdbcKeystore(DatasourceConnection aDsConnection) {
		dsConnection = aDsConnection;
		
		keystoreId = PACKAGE_SIGNING_KEYSTORE_ID;
		keystoreName = PACKAGE_SIGNING_KEYSTORE_NAME; 
	}
	
	@Override
	public void deleteKeystore() {
		
		PreparedStatement statement = null;
		try {
			statement = dsConnection.getConnection().prepareStatement("DELETE FROM VMO_Keystore where id = ?");
			statement.setString(1, keystoreId);
			statement.executeUpdate();
			
			// On failure the change is rolled back and the exception is only logged, so callers
			// cannot tell whether a row was removed.
			dsConnection.getConnection().commit();
		} catch(Exception ex) {
			try {
				dsConnection.getConnection().rollback();
			} catch(Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}
			log.warn("Unable to delete keystore", ex);
		} finally {
			if(statement != null) {
				try {
					statement.close();
				} catch(Exception ex) {
					IgnoredException.ignore(ex);
				}
			}
		}
	}
	
	@Override
	public boolean keystoreNameExists() {
		// True when at least one row has this name; a query error is logged and gives false.
		return keystoreExists("SELECT COUNT(*) FROM VMO_Keystore where name = ?", keystoreName);
	}
	
	@Override
	public List<Metadata> listKeystores() {
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<Metadata> ret = new ArrayList<Metadata>();
		try {
			statement = dsConnection.getConnection().prepareStatement("SELECT id, name FROM VMO_Keystore");
			// execute returns true only when the statement produced a result set, so a false
			// result leaves the list empty.
			boolean result = statement.execute();
			if(result) {
				
				rs = statement.getResultSet();
				while(rs.next()) {
					ret.add(new Metadata(rs.getString(1), rs.getString(2)));
				}
			}
			
			// The commit ends the transaction even after a read. If a later row fails, the error
			// is logged and the rows read so far are returned, possibly none.
			dsConnection.getConnection().commit();
		} catch(Exception ex) {
			try {
				dsConnection.getConnection().rollback();
			} catch(Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}
			log.warn("Unable to list keystores", ex);
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch(Exception ex) {
					IgnoredException.ignore(ex);
				}
			}
			if(statement != null) {
				try {
					statement.close();
				} catch(Exception ex) {
					IgnoredException.ignore(ex);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Expects exactly two non-null strings, id first and name second. For example, ("a", "b") sets
	 * id "a" and name "b", while ("a") or ("a", null) fails validation with an
	 * IllegalArgumentException and leaves both fields unchanged.
	 */
	@Override
	public void setSelector(String... selector) {

		Validate.notNull(selector, "Must provide keystore id and name. Parameter is null");
		Validate.notEmpty(selector, "Must provide keystore id and name. Parameter is empty");
		Validate.noNullElements(selector, "Must provide keystore id and name. null element in array");
		Validate.isTrue(selector.length == 2, "Must provide exactly two parameters");
		this.keystoreId = selector[0];
		this.keystoreName = selector[1];
	}
	
	@Override
	public byte[] loadKeyStore() throws IOException {

		byte[] retKeyStore = null;
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = dsConnection.getConnection().prepareStatement("SELECT content FROM VMO_Keystore where id = ?");
			statement.setString(1, keystoreId);
			boolean result = statement.execute();
			if(result) {
				
				rs = statement.getResultSet();
				// Only the first matching row is read; with no row the method returns null and
				// does not throw.
				if(rs.next()) {

					InputStream in = rs.getBinaryStream(1);

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// A read may return fewer bytes than asked, so each chunk writes only the
					// count returned. For example, a 25000-byte blob could arrive as 10240, 10240
					// and 4520 bytes before read gives -1.
					byte buffer[] = new byte[10240];
					int b;
					while((b = in.read(buffer, 0, buffer.length)) != -1) {
						out.write(buffer, 0, b);
					}
					retKeyStore = out.toByteArray();
				}
			}
			
			dsConnection.getConnection().commit();
		} catch(Exception ex) {
			
			try {
				dsConnection.getConnection().rollback();
			} catch(Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}
			retKeyStore = null;
			
			log.warn("Unable to load keystore", ex);
			// The cause is only logged, so callers receive an IOException without the SQL error
			// attached.
			throw new IOException("Unable to load keystore");
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch(Exception ex) {
					IgnoredException.ignore(ex);
				}
			}

			if(statement != null) {
				try {
					statement.close();
				} catch(Exception ex) {
					IgnoredException.ignore(ex);
				}
			}
		}
		return retKeyStore;
	}
	
	@Override
	public void saveKeyStore(byte[] data) throws IOException {
		
		boolean success = false;
		
		PreparedStatement statement = null;
		try {
			// The content parameter sits third in the INSERT but first in the UPDATE, where the id
			// moves to the second parameter.
			int contentIdx = 3;
			// keyStoreExists returns false on a query error as well, so a failed check leads to an
			// INSERT attempt.
			if(!keyStoreExists()) {
				statement = dsConnection.getConnection().prepareStatement("INSERT INTO VMO_Keystore (id, name, content) VALUES (?, ?, ?)");
				statement.setString(1, keystoreId);
				statement.setString(2, keystoreName);
			} else {
				statement = dsConnection.getConnection().prepareStatement("UPDATE VMO_Keystore SET content = ? WHERE id = ?");
				statement.setString(2, keystoreId);
				contentIdx = 1;
			}
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			// A null data array throws before any write; the catch turns it into an IOException
			// and the finally rolls back.
			statement.setBinaryStream(contentIdx, in, data.length);
			statement.executeUpdate();
			
			// Set only after executeUpdate returns; the finally block uses it to choose between
			// commit and rollback.
			success = true;
		} catch(Exception ex) {
			
			success = false;
			
			log.warn("Unable to save keystore", ex);
			
			throw new IOException("Unable to save keystore");
		} finally {
			
			if(statement != null) {
				try {
					statement.close();
				} catch(Exception ex) {
					IgnoredException.ignore(ex);
				}
			}
			
			// A failed commit is raised as an IOException only after the statement is closed. A
			// failed rollback is logged at debug level and does not replace the exception from the
			// catch.
			boolean failed = false;
			
			if(success) {
				try {
					dsConnection.getConnection().commit();
				} catch(Exception ex) {

					log.warn("Unable to save keystore (commit failed)", ex);
					failed = true;
				}
			} else {
				
				try {
					dsConnection.getConnection().rollback();
				} catch(Exception ex) {
					log.debug("Unable to rollback keystore changes", ex);
				}
			}
			if(failed) {
				throw new IOException("Unable to save keystore (commit failed)");
			}
			
		}
	}
	
	@Override
	public boolean keyStoreExists() {
		
		return keystoreExists("SELECT COUNT(*) FROM VMO_Keystore where id = ?", keystoreId);
	}
	
	@Override
	public String getKeyStoreName() {

		PreparedStatement statement = null;
		ResultSet rs = null;
		// Stays null when no row has this id or when the query fails.
		String name = null;
		try {
			statement = dsConnection.getConnection()
				.prepareStatement("SELECT name FROM VMO_Keystore where id = ?");
			statement.setString(1, keystoreId);
			boolean result = statement.execute();
			if(result) {
				
				rs = statement.getResultSet();
				if(rs.next()) {
					name = rs.getString(1);
				}
			}
			
			dsConnection.getConnection().commit();
		} catch(Exception ex) {
			
			try {
				dsConnection.getConnection().rollback();
			} catch(Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}
			log.warn("Unable to get keystore name", ex);
		} finally {
			
			if(rs != null) {
				try {
					rs.close();
				} catch(Exception ex) {
					IgnoredException.ignore(ex);
				}
			}
			if(statement != null) {
				try {
					statement.close();
				} catch(Exception ex) {
					IgnoredException.ignore(ex);
				}
			}
		}
		return name;
	}
	
	/**
	 * Runs a count query with one string parameter and reports whether the count is above zero. It
	 * gives false when the result has no row or on any exception, so callers cannot tell a missing
	 * row from a database error.
	 */
	private boolean keystoreExists(String sql, String param) {
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		boolean keystoreExists = false;
		try {
			statement = dsConnection.getConnection().prepareStatement(sql);
			statement.setString(1, param);
			boolean result = statement.execute();
			if(result) {
				
				rs = statement.getResultSet();
				if(rs.next()) {
					
					// For example, a count of 1 gives true and a count of 0 gives false.
					int count = rs.getInt(1);
					keystoreExists = count > 0; 
				}
			}
			
			dsConnection.getConnection().commit();
		} catch(Exception ex) {
			
			try {
				dsConnection.getConnection().rollback();
			} catch(Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}
			keystoreExists = false;
			log.warn("Unable to check keystore existence", ex);
		} finally {
			
			if(rs != null) {
				try {
					rs.close();
				} catch(Exception ex) {
					IgnoredException.ignore(ex);
				}
			}
			if(statement != null) {
				try {
					statement.close();
				} catch(Exception ex) {
					IgnoredException.ignore(ex);
				}
			}
		}
		return keystoreExists;
	}
}
