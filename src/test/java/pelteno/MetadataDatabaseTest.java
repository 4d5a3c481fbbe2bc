/*
 * Builds the metadata database from a settings file through AppContext and runs it on MariaDB and
 * PostgreSQL, at ports taken from the environment. settings rewrites one shared temp file with a
 * strictly newer modification time, which AppContext uses to rebuild the database. The tests then
 * run SQL with the {s} schema prefix, bound parameters and getMaxId.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The metadata database built from the settings, on MariaDB (Aurora) and PostgreSQL (Redshift) from stubs/services.sh. */
class MetadataDatabaseTest {
	/**
	 * Driver code and port, joined by a colon. settings splits them, and a code with no port, such
	 * as none, writes only the driver key.
	 */
	static final String MY = "rds.aurora:" + System.getenv().getOrDefault("MARIADB_PORT", "3307");
	static final String PG = "dest.redshift:" + System.getenv().getOrDefault("PG_PORT", "5433");
	static Path file;
	static long stamp;

	/** Writes the settings file with a modification time newer than any before it (whole seconds, never ahead of the clock). */
	static void settings(String driver, String pwd) throws Exception {
		String[] d = driver.split(":");
		String json = "{\"database\":{\"main\":{\"driver\":\"" + d[0] + "\"" + (d.length < 2 ? "" : ",\"host\":\"localhost\",\"port\":" + d[1]
				+ ",\"db\":\"pelteno\",\"uid\":\"pelteno\",\"pwd\":\"" + pwd + "\",\"schema\":\"meta_s\"") + "}}}";
		if(file == null) (file = Files.createTempFile("meta", ".json")).toFile().deleteOnExit();
		Files.writeString(file, json);
		// The stamp is the later of last stamp plus one second and the next whole second, and the
		// loop waits for the clock to reach it. For example, clock 12345 ms with a last stamp of
		// 5000 gives 13000.
		stamp = Math.max(stamp + 1000, System.currentTimeMillis() / 1000 * 1000 + 1000);
		while(System.currentTimeMillis() < stamp) Thread.sleep(20);
		assertTrue(file.toFile().setLastModified(stamp));
		// The config is created once; after that only the file changes, and AppContext picks the
		// change up from the newer time.
		if(AppContext.getConfig() == null) AppContext.setConfig(new ConfigKeys(file.toString()));
	}

	@AfterEach
	void reset() { TestSettings.reset(); }

	@Test
	void settingsToDatabaseThenUpdateAndMaxId() throws Exception {
		settings("none", null);
		assertInstanceOf(mn.class, AppContext.getDatabase());
		assertNull(AppContext.getDatabase().checkConnection());
		for(String driver : new String[] { MY, PG }) {
			settings(driver, "pelteno");
			JdbcDatabase db = (JdbcDatabase)AppContext.getDatabase();
			assertEquals(driver == MY ? ma.class : mr.class, db.getClass());
			assertNull(db.checkConnection());
			db.executeUpdate("CREATE SCHEMA IF NOT EXISTS meta_s", null);
			// The {s} prefix is filled in from the schema setting meta_s, which the statement
			// before creates.
			db.executeUpdate("DROP TABLE IF EXISTS {s}meta_t", null);
			db.executeUpdate("CREATE TABLE {s}meta_t (id BIGINT, name VARCHAR(20), qty INT, ts TIMESTAMP NULL, note VARCHAR(20))", null);
			String insert = "INSERT INTO {s}meta_t VALUES (?, ?, ?, ?, ?)";
			Timestamp now = new Timestamp(System.currentTimeMillis());
			db.executeUpdate(insert, new Object[] { 5L, "a", 2, now, "x" });
			// SqlNullType binds a typed SQL NULL for the note column.
			db.executeUpdate(insert, new Object[] { 7L, "b", 3, now, new SqlNullType(Types.VARCHAR) });
			assertEquals(7, db.getMaxId("SELECT MAX(id) FROM {s}meta_t"));
			// getMaxId returns the query's single number, so a COUNT works as well as a MAX.
			assertEquals(1, db.getMaxId("SELECT COUNT(*) FROM {s}meta_t WHERE note IS NULL AND qty = 3 AND ts IS NOT NULL"));
		}
	}

	@Test
	void newerSettingsRebuildTheDatabase() throws Exception {
		settings(MY, "pelteno");
		Database first = AppContext.getDatabase();
		assertSame(first, AppContext.getDatabase());
		settings(PG, "pelteno");
		assertInstanceOf(mr.class, AppContext.getDatabase());
	}

	@Test
	void deadConnectionIsReplacedAndWrongPasswordIsReported() throws Exception {
		String[][] cases = { { MY, "SELECT CONNECTION_ID()", "KILL CONNECTION ?", "Access denied" },
				{ PG, "SELECT pg_backend_pid()", "SELECT pg_terminate_backend(?, 5000)", "password authentication failed" } };
		for(String[] c : cases) {
			settings(c[0], "pelteno");
			JdbcDatabase db = (JdbcDatabase)AppContext.getDatabase();
			long id = db.getMaxId(c[1]);
			assertEquals(id, db.getMaxId(c[1]));
			// The kill runs on a second connection. The next getMaxId then returns a new session
			// id, which shows the dead connection was replaced.
			try(Connection other = db.openConnection(); PreparedStatement kill = other.prepareStatement(c[2])) {
				kill.setInt(1, (int)id);
				kill.execute();
			}
			assertNotEquals(id, db.getMaxId(c[1]));
			// After the password change, checkConnection returns the server's error text instead
			// of null.
			db.setConnectionParams(JdbcDatabase.PWD_KEY, "wrong");
			assertTrue(db.checkConnection().contains(c[3]), db.checkConnection());
		}
	}
}
