package ch.dunes.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The one connection that the users of a datasource share. It is opened on the first
 * getConnection call with auto-commit off, since its users commit or roll back themselves, and
 * the same connection is returned on every later call.
 */
public class DatasourceConnection {

	private final String url;

	private final String user;

	private final String password;

	private Connection connection;

	public DatasourceConnection(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(url, user, password);
			connection.setAutoCommit(false);
		}
		return connection;
	}
}
