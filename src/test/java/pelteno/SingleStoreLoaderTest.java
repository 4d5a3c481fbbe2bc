/*
 * Runs SingleStoreLoader's merge path against the local MariaDB, behind a SingleStoreProxy started
 * here. loader installs settings that point the target at the proxy with the chosen sync_deletes
 * and quote_reserved flags, then creates the loader through SourceConnector. merge writes rows
 * with AvroFileWriter and calls mergeLoad, and the tests check the table over a direct MariaDB
 * connection. The tests share the proxy and that connection, and each one recreates its tables
 * first.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelteno.stubs.SingleStoreProxy;

/** Needs the MariaDB of stubs/services.sh; the SingleStore proxy in front of it is started here. */
class SingleStoreLoaderTest {
	static final int MARIADB_PORT = Integer.parseInt(System.getenv().getOrDefault("MARIADB_PORT", "3307"));
	static SingleStoreProxy proxy = new SingleStoreProxy();
	static int port;
	static Connection db;
	@TempDir static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which start returns for the settings.
		port = proxy.start(0, "localhost", MARIADB_PORT);
		db = DriverManager.getConnection("jdbc:mariadb://localhost:" + MARIADB_PORT + "/pelteno", "pelteno", "pelteno");
	}

	@AfterAll
	static void stop() throws Exception {
		db.close();
		proxy.stop();
		TestSettings.reset();
	}

	/**
	 * nokeyEntry goes into the ss_nokey entry as raw JSON, so a test can add a pkey later.
	 * ss_soft's pkey is given quoted in backticks.
	 */
	static SingleStoreLoader loader(String driver, String sync, String quote, String nokeyEntry) throws Exception {
		TestSettings.install("{\"target\": {\"main\": {\"driver\": \"" + driver + "\", \"host\": \"localhost\", \"port\": \"" + port
				+ "\", \"db\": \"pelteno\", \"uid\": \"pelteno\", \"pwd\": \"pelteno\"}}, \"source\": {\"date\": {\"src_date\": \"src_date\"}},"
				+ " \"loader\": {\"merge\": {\"sync_deletes\": \"" + sync + "\", \"quote_reserved\": \"" + quote + "\"}},"
				+ " \"tables\": {\"pelteno.ss_plain\": {\"pkey\": \"id\"}, \"pelteno.ss_key\": {\"pkey\": \"id\"}, \"pelteno.ss_soft\": {\"pkey\": \"`id`\", \"dbtype\": \"date\"},"
				+ " \"pelteno.ss_nokey\": {" + nokeyEntry + "}}}");
		// The target driver setting picks the loader class; rds.redshift leads to a NO_DRIVER
		// error, as the first test shows.
		return (SingleStoreLoader)SourceConnector.create("src");
	}

	static void exec(String... sqls) throws Exception {
		try(Statement st = db.createStatement()) {
			for(String s : sqls) st.execute(s);
		}
	}

	static List<String> rows(String sql) throws Exception {
		List<String> out = new ArrayList<>();
		try(Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while(rs.next()) {
				StringBuilder sb = new StringBuilder();
				// Columns are joined with "|", and an SQL NULL prints as the text null.
				for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				out.add(sb.toString());
			}
		}
		return out;
	}

	static boolean tableExists(String name) throws Exception {
		try(PreparedStatement ps = db.prepareStatement("SELECT 1 FROM information_schema.tables WHERE table_schema = 'pelteno' AND table_name = ?")) {
			ps.setString(1, name);
			try(ResultSet rs = ps.executeQuery()) { return rs.next(); }
		}
	}

	/** Writes the rows ("id|name[|eff_dt]", "id|key" for ss_key) to a dump with AvroFileWriter, merges it and returns the dump file. */
	static File merge(SingleStoreLoader loader, String table, String dbType, String partition, int batch, String... lines) {
		TableInfo t = new TableInfo("pelteno." + table);
		t.dbType = dbType;
		for(String n : new String[] {"id", table.equals("ss_key") ? "key" : "name"}) {
			ColumnInfo c = new ColumnInfo();
			c.name = n;
			c.type = "varchar";
			t.columns.add(c);
		}
		File f = dir.resolve(table + batch + ".avro").toFile();
		AvroFileWriter w = new AvroFileWriter(AppContext.getConfig(), t, null, f.getPath());
		// Each row goes in with op code A and a trailing bar, the line form AvroFileWriter parses.
		for(String l : lines) w.write(t.getName() + "|A|" + l + "|");
		w.close();
		// batch numbers both the dump file and the STX_ staging table, so each test uses its own.
		loader.mergeLoad(t, null, partition, null, null, null, batch, f.getPath(), null, null);
		return f;
	}

	@Test
	void createAndMergeLoadInsertsNewKeysAndKeepsExistingOnes() throws Exception {
		SingleStoreLoader loader = loader("rds.sstore", "N", "N", "");
		assertTrue(loader.buildConnectionUrl().startsWith("jdbc:singlestore://localhost:" + port + "/pelteno?allowLocalInfile=true"));
		exec("DROP TABLE IF EXISTS ss_plain", "CREATE TABLE ss_plain (id INT PRIMARY KEY, name VARCHAR(20))",
				"INSERT INTO ss_plain VALUES (1, 'a'), (2, 'b')");
		// Key 2 already exists and keeps b, so only key 3 is inserted and rowsLoaded is 1. On
		// success the dump file and the staging table are removed.
		File dump = merge(loader, "ss_plain", null, null, 1, "2|B2", "3|c");
		assertEquals(List.of("1|a", "2|b", "3|c"), rows("SELECT id, name FROM ss_plain ORDER BY id"));
		assertEquals(1, loader.rowsLoaded);
		assertFalse(dump.exists());
		assertFalse(tableExists("STX_ss_plain_1"));

		DatabaseException e = assertThrows(DatabaseException.class, () -> loader("rds.redshift", "N", "N", ""));
		assertEquals(ErrorCode.NO_DRIVER, e.getCode());
	}

	@Test
	void mergeIntoATableWithAReservedWordColumn() throws Exception {
		exec("DROP TABLE IF EXISTS ss_key", "CREATE TABLE ss_key (id INT PRIMARY KEY, `key` VARCHAR(10))", "INSERT INTO ss_key VALUES (1, 'k1')");
		// quote_reserved Y puts backticks around the reserved column name key.
		merge(loader("rds.sstore", "N", "Y", ""), "ss_key", null, null, 6, "2|k2");
		assertEquals(List.of("1|k1", "2|k2"), rows("SELECT id, `key` FROM ss_key ORDER BY id"));
	}

	@Test
	void syncDeletesDeletesRowsMissingFromTheDump() throws Exception {
		exec("DROP TABLE IF EXISTS ss_plain", "CREATE TABLE ss_plain (id INT PRIMARY KEY, name VARCHAR(20))",
				"INSERT INTO ss_plain VALUES (1, 'a'), (2, 'b')");
		// With sync_deletes Y, key 1 is missing from the dump and is deleted, while key 2 keeps b.
		merge(loader("rds.sstore", "Y", "N", ""), "ss_plain", null, null, 2, "2|B2", "3|c");
		assertEquals(List.of("2|b", "3|c"), rows("SELECT id, name FROM ss_plain ORDER BY id"));
	}

	@Test
	void syncDeletesStampsMissingRowsOfADateTable() throws Exception {
		exec("DROP TABLE IF EXISTS ss_soft", "CREATE TABLE ss_soft (id INT PRIMARY KEY, name VARCHAR(20), eff_dt DATE, load_ts DATETIME)",
				"INSERT INTO ss_soft VALUES (1, 'a', '2020-01-01', NULL), (2, 'b', '2020-01-01', NULL)");
		// For a date table a missing key is stamped instead of deleted: load_ts is set on key 1
		// and on the new key 3, but not on key 2.
		File dump = merge(loader("rds.sstore", "Y", "N", ""), "ss_soft", "date", null, 3, "2|B2|2024-01-02", "3|c|2024-01-02");
		assertEquals(List.of("1|a|2020-01-01|1", "2|b|2020-01-01|0", "3|c|2024-01-02|1"),
				rows("SELECT id, name, eff_dt, load_ts IS NOT NULL FROM ss_soft ORDER BY id"));
		assertFalse(dump.exists());
		assertFalse(tableExists("STX_ss_soft_3"));
	}

	@Test
	void partitionsAndTablesWithoutKeyAreRefused() throws Exception {
		SingleStoreLoader loader = loader("rds.sstore", "N", "N", "");
		// Any partition value is refused with PARTITIONS_NOT_SUPPORTED.
		LoaderException e = assertThrows(LoaderException.class, () -> merge(loader, "ss_plain", null, "p1", 4));
		assertEquals(ErrorCode.PARTITIONS_NOT_SUPPORTED, e.getCode());

		exec("DROP TABLE IF EXISTS ss_nokey", "CREATE TABLE ss_nokey (id INT, name VARCHAR(20))");
		// With no pkey in the entry the merge fails after staging, and STX_ss_nokey_5 is left
		// behind. The retry under the same batch number, with pkey id, drops it.
		e = assertThrows(LoaderException.class, () -> merge(loader, "ss_nokey", null, null, 5, "1|a"));
		assertEquals("Primary key not found", e.getMessage());
		assertTrue(tableExists("STX_ss_nokey_5"));
		merge(loader("rds.sstore", "N", "N", "\"pkey\": \"id\""), "ss_nokey", null, null, 5, "1|a");
		assertFalse(tableExists("STX_ss_nokey_5"));
		assertEquals(List.of("1|a"), rows("SELECT id, name FROM ss_nokey"));
	}

	@Test
	void dropTableIfExistsDropsOnlyAPresentTable() throws Exception {
		SingleStoreLoader loader = loader("rds.sstore", "N", "N", "");
		exec("DROP TABLE IF EXISTS ss_drop", "CREATE TABLE ss_drop (id INT)");
		// dropTableIfExists works on the loader's connection field, which is set by hand here.
		loader.connection = loader.openConnection();
		loader.dropTableIfExists("pelteno.ss_drop");
		assertFalse(tableExists("ss_drop"));
		loader.dropTableIfExists("pelteno.ss_absent");
		// The absent table issues no DROP, so sql still holds the earlier statement.
		assertEquals("DROP TABLE pelteno.ss_drop", loader.sql);
		loader.closeConnection(loader.connection);
	}

	@Test
	void parallelismIsTheLeafCpusOverEightOr9999WhenTheQueryFails() throws Exception {
		SingleStoreLoader loader = loader("rds.sstore", "N", "N", "");
		proxy.addNode("LEAF", 16);
		proxy.addNode("LEAF", 24);
		proxy.addNode("MA", 64);
		// The leaf CPUs are 16 + 24 = 40, and 40 / 8 gives 5; the MA node's 64 are not counted.
		assertEquals(5, loader.getParallelism());
		// The socket closes when the block ends, so nothing listens on that port, the query fails
		// and the result is 9999.
		try(ServerSocket s = new ServerSocket(0)) { loader.params.put("port", String.valueOf(s.getLocalPort())); }
		assertEquals(9999, loader.getParallelism());
	}

	@Test
	void reservedWordsDefaultsAndNames() throws Exception {
		// With quote_reserved y in lower case a reserved word gets backticks; with N it gets a
		// trailing underscore.
		assertEquals("`select`", loader("rds.sstore", "N", "y", "").quoteIdentifier("select"));
		SingleStoreLoader loader = loader("rds.sstore", "N", "N", "");
		assertEquals("select_", loader.quoteIdentifier("select"));
		assertEquals("amount", loader.quoteIdentifier("amount"));
		String[] types = {"DECIMAL(10,2)", "bigint", "date", "timestamp", "varchar(5)", "blob"};
		// Defaults are -1 for numbers, the epoch date literal for date and timestamp, and a blank
		// string for text and binary types.
		String[] values = {"-1", "-1", loader.getEpochDateLiteral(), loader.getEpochDateLiteral(), "' '", "' '"};
		for(int i = 0; i < types.length; i++) {
			ColumnInfo c = new ColumnInfo();
			c.type = types[i];
			assertEquals(values[i], loader.getDefaultValue(c), types[i]);
		}
		// A three-part name drops its first part and returns schema, null and table.
		assertArrayEquals(new String[] {"pelteno", null, "t"}, loader.splitQualifiedName("cat.pelteno.t"));
		// Neither partitioned nor plain load is supported; both throw LoaderException.
		assertThrows(LoaderException.class, () -> loader.loadPartitioned(new TableInfo("pelteno.t"), null, null, null));
		assertThrows(LoaderException.class, () -> loader.load(new TableInfo("pelteno.t"), null, null, null, null, 1, null, null));
	}
}
