/*
 * Provides JDBC connectivity for database drivers; subclasses supply the driver class, the URL and
 * the parameter definitions. A single cached connection is checked with a test query before reuse
 * and is replaced through connectWithRetry. connectWithRetry waits two minutes between attempts
 * until it succeeds or finds the driver class missing. SQL passed in may contain {s} placeholders,
 * which are replaced with the configured schema prefix before execution. getMaxId and
 * executeUpdate are synchronized on the instance, so calls to them on one object run one at a
 * time.
 */
package pelteno;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import lombok.SneakyThrows;

public abstract class JdbcDatabase extends Database {
	private Connection connection = null;
	public static final long RETRY_DELAY_MS = 120000L;
	public static final String HOST_KEY = "host";
	public static final String PORT_KEY = "port";
	public static final String DB_KEY = "db";
	public static final String UID_KEY = "uid";
	public static final String PWD_KEY = "pwd";
	public static final String SCHEMA_KEY = "schema";

	public abstract String getDriverClassName();
	public abstract String getJdbcUrl();
	@Override
	public abstract String[][] getParamDefs();

	public abstract void setConnectionParams(String paramName, String paramValue);

	/**
	 * returns null if connection OK, otherwise returns error message
	 */
	@Override
	public String checkConnection() {
		String msg = null;
		try {
			Connection conn = openConnection();
			conn.close();
		} catch(Exception e) {
			msg = e.getMessage();
		}
		return msg;
	}

	public Object acquireConnection() {
		return openConnection();
	}

	@SneakyThrows
	public Connection openConnection() {
		try {		
			Class.forName(getDriverClassName());
		} catch (ClassNotFoundException e1) {
			throw new Exception("Driver not found for " + e1.getMessage());
		}
		return DriverManager.getConnection(getJdbcUrl(), params.get(UID_KEY), params.get(PWD_KEY));
	}

	@SneakyThrows
	public void closeConnection(Object conn) {
		((Connection)conn).close();
	}

	/***
	 * Loops until connection made, or fatal error.
	 */
	public Object connectWithRetry()  {
		int tryCount = 1;
		// 120000 / 1000 = 120 seconds, used only in the log text.
		final long retryDelaySecs = RETRY_DELAY_MS / DateConstants.MILLIS_PER_SECOND;
		// Never gives up on connection errors; only a missing driver class returns null. An
		// interrupted sleep simply moves on to the next attempt.
		while(true) {
			try {
				return acquireConnection();
			} catch(Exception e) {
				if(e.getMessage().startsWith("Driver not found for ")) {
					AppContext.log(0, "Error(JMD070): " + e);
					return null;
				} 
				else {
					AppContext.log(0, "Error(JMD073): Connection error " + e);
					AppContext.log(0, "Retry connection attempt " + tryCount + " in " + retryDelaySecs + " seconds...");
					try {
						Thread.sleep(RETRY_DELAY_MS);
					} catch (InterruptedException e1) {
						// waking up should be harmless
					}
					tryCount++;
				}
			}
		}
	}

	protected Connection getConnection() {
		// A dead connection is closed quietly and dropped, so the block below opens a fresh one.
		if(connection != null && !isConnectionAlive(connection)) {
			try { connection.close(); } catch(SQLException e) {} finally{ connection = null; }
		}
		if(connection == null) {
			connection = (Connection) connectWithRetry();
			// If autocommit cannot be set, the new connection is discarded and null is returned.
			try { 
				connection.setAutoCommit(true); 
			} catch(SQLException e) {
				connection = null;
			}
		}
		return connection;
	}

	/**
	 * do check for null schema.
	 */
	public static String replaceSchemaPlaceholder(String schema, String sql) {
		int i;
		while((i = sql.indexOf("{s}")) != -1) {
			sql = sql.substring(0, i) + (schema == null ? "" : (schema + ".")) + sql.substring(i + "{s}".length());
		}
		return sql;
	}

	Object connectionLock = new Object();
	@SneakyThrows
	public synchronized long getMaxId(String tgtSQL) {
		synchronized(connectionLock) {
		// Returns 0 when the query yields no rows; only the first column of the first row is read.
		long maxId = 0;
		Connection con = getConnection();
		String sql = replaceSchemaPlaceholder(params.get(SCHEMA_KEY), tgtSQL);
		// execute query
		try (Statement stmt = con.createStatement()) {
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {
				maxId = rs.getLong(1);
			}
			rs.close();
		} catch (SQLException e) {
			AppContext.log(0, "Error(DBA197): Error getting max id " + e);
			throw e;
		} 
		return maxId;
		}
	}

	@SneakyThrows
	public synchronized void executeUpdate(String sql, Object[] params) {
		Connection con = getConnection();
		try (PreparedStatement stmt = con.prepareStatement(replaceSchemaPlaceholder(this.params.get(SCHEMA_KEY), sql))) {
			// Parameters bind by position starting at 1. A null params array binds nothing, and
			// values of any type not listed are left unbound.
			for(int i = 0; params != null && i < params.length; i++) {
				if(params[i] instanceof String) 
					stmt.setString(i + 1, (String)params[i]);
				else if(params[i] instanceof SqlNullType)
					stmt.setNull(i+1, ((SqlNullType)params[i]).getSqlType());
				else if(params[i] instanceof Long) 
					stmt.setLong(i + 1, ((Long)params[i]).longValue());
				else if(params[i] instanceof Integer) 
					stmt.setInt(i + 1, ((Integer)params[i]).intValue());
				else if(params[i] instanceof Timestamp) 
					stmt.setTimestamp(i + 1, (Timestamp)(params[i]));
			}
			stmt.executeUpdate();
			// Commits only when autocommit is off, since getConnection normally turns it on.
			if(!con.getAutoCommit()) con.commit();
		} catch (SQLException e) {
			AppContext.log(0, "Error(DS151): " + e);
			throw e;
		}
	}

	/**
	 * Runs SELECT NOW() and treats any SQL error, including one raised while closing, as a dead
	 * connection.
	 */
	private boolean isConnectionAlive(Connection connection) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT NOW()");
			rs.next();
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			return true;
		} catch(SQLException e) {
			return false;
		} finally {
			try {
				if(rs != null) rs.close();
			} catch(SQLException e) {
				return false;
			}
			try {
				if(stmt != null) stmt.close();
			} catch(SQLException e) {
				return false;
			}
		}	 
	}




}
