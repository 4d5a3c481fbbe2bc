/*
 * Runs SqlServerExtractor's bcp export end to end against H2 standing in for SQL Server. setUp
 * creates the in-memory database SRC with tables DBO.T and DBO.D, serves it over an H2 TCP server
 * and makes the spool directory. Each test builds an extractor, reads table metadata, attaches an
 * ExtractJob writing to a StringWriter and checks what loadRecords wrote. AfterEach clears
 * AppContext so that one test's settings and logger do not leak into the next.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SQL Server extraction through bcp (stubs/bcp on PATH, on an H2 TCP server in MSSQLServer mode). */
class SqlServerExtractorTest {
	static Connection con;
	static Server server;

	@BeforeAll
	static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps SRC alive between connections so the bcp process can reach it
		// over TCP. User sa with password pw matches what the extractors are configured with.
		con = DriverManager.getConnection("jdbc:h2:mem:SRC;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "pw");
		// Row 1 goes in twice and carries a pipe, a line feed and an accented letter, to exercise
		// escaping, counting and encoding.
		con.createStatement().execute("CREATE SCHEMA DBO;"
			+ "CREATE TABLE DBO.T (ID INT, NAME VARCHAR(50), TS DATETIME, AMT MONEY, BIN VARBINARY(20), SECRET VARCHAR(10));"
			+ "INSERT INTO DBO.T VALUES (1, 'a|b' || CHAR(10) || 'caf\u00e9', '2024-01-02 03:04:05', 12.34, X'0A0B', 'hide');"
			+ "INSERT INTO DBO.T VALUES (1, 'a|b' || CHAR(10) || 'caf\u00e9', '2024-01-02 03:04:05', 12.34, X'0A0B', 'hide');"
			+ "INSERT INTO DBO.T VALUES (2, 'plain', '2024-12-31 23:59:58.123', -5, X'FF', 'x');"
			+ "CREATE TABLE DBO.D (ID INT, X VARCHAR(10), C VARCHAR(10));"
			+ "INSERT INTO DBO.D VALUES (1, 'x', 'c2' || CHAR(10) || 'c3'), (2, 'y', 'z')");
		server = Server.createTcpServer("-tcpPort", "0").start();
		Files.createDirectories(Path.of("spool"));
	}

	@AfterAll
	static void tearDown() throws Exception {
		server.stop();
		con.close();
	}

	@AfterEach
	void reset() {
		TestSettings.reset();
	}

	/**
	 * Settings are installed before the extractor is built and configured, and the mask in them is
	 * what makes SECRET hidden.
	 */
	static SqlServerExtractor extractor(String encoding) throws Exception {
		TestSettings.install("{\"extract\": {\"bcp\": {\"encoding\": \"" + encoding + "\"}},"
			+ " \"tables\": {\"SRC.DBO.T\": {\"mask\": \"SECRET\"}}}");
		SqlServerExtractor x = new SqlServerExtractor();
		x.configure(Map.of("host", "localhost", "port", String.valueOf(server.getPort()), "uid", "sa", "pwd", "pw"));
		return x;
	}

	/** H2 reports its own type names; these are the names SQL Server's metadata gives for the same columns. */
	static TableInfo readTable(SqlServerExtractor x) {
		TableInfo table = x.readTableInfo(con, "SRC.DBO.T");
		String[] sqlServerTypes = {"int", "varchar", "datetime", "money", "varbinary", "varchar"};
		for (int i = 0; i < sqlServerTypes.length; i++) ((ColumnInfo)table.columns.get(i)).type = sqlServerTypes[i];
		return table;
	}

	@Test
	void loadRecordsWritesOneRowLinePerRow() throws Exception {
		for (String encoding : new String[] {"utf-8", "utf-16"}) {
			SqlServerExtractor x = extractor(encoding);
			TableInfo table = readTable(x);
			assertEquals(1, table.getColumn("SECRET").hidden);
			StringWriter out = new StringWriter();
			x.setJob(new ExtractJob("t_" + encoding, new PrintWriter(out)));
			// Three rows are counted, though the duplicated row 1 appears only once in the
			// expected output.
			assertEquals(3, x.loadRecords(x.buildQuery(table, "SRC", "DBO", "T", null, null, null), table), encoding);
			// Inside a value the pipe becomes \| and the line feed becomes a space. The time gets
			// milliseconds, MONEY gets four decimals, binary gets a 0x prefix and the masked
			// column is one space.
			assertEquals("SRC.DBO.T|A|1|a\\|b caf\u00e9|2024-01-02 03:04:05.000|12.3400|0x0A0B| |\n"
				+ "SRC.DBO.T|A|2|plain|2024-12-31 23:59:58.123|-5.0000|0xFF| |\n",
				out.toString().replace("\r\n", "\n"), encoding);
			// The .din data file is expected to be gone once loading ends.
			assertFalse(new File("spool/t_" + encoding + ".din").exists());
		}
	}

	@Test
	void aDateTableGetsTheTimeAfterAValueWithALineBreak() throws Exception {
		TestSettings.install("{\"source\": {\"date\": {\"src_date\": \"src_date\"}}, \"tables\": {\"SRC.DBO.D\": {\"dbtype\": \"date\"}}}");
		SqlServerExtractor x = new SqlServerExtractor();
		x.configure(Map.of("host", "localhost", "port", String.valueOf(server.getPort()), "uid", "sa", "pwd", "pw"));
		TableInfo table = x.readTableInfo(con, "SRC.DBO.D");
		StringWriter out = new StringWriter();
		x.setJob(new ExtractJob("t_date", new PrintWriter(out)));
		assertEquals(2, x.loadRecords(x.buildQuery(table, "SRC", "DBO", "D", null, null, null), table));
		String time = "\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|";
		// Exactly two lines means the line feed stored in C did not split a record, and each line
		// is expected to end with a time in milliseconds.
		String[] lines = out.toString().split("\r?\n");
		assertEquals(2, lines.length, out.toString());
		assertTrue(lines[0].matches("SRC\\.DBO\\.D\\|A\\|1\\|x\\|c2 c3" + time), lines[0]);
		assertTrue(lines[1].matches("SRC\\.DBO\\.D\\|A\\|2\\|y\\|z" + time), lines[1]);
	}

	@Test
	void failingBcpRaisesMJE369AndLogsItsOutput() throws Exception {
		SqlServerExtractor x = extractor("utf-8");
		TableInfo table = readTable(x);
		x.setJob(new ExtractJob("t_bad", new PrintWriter(new StringWriter())));
		AppContext.setLogger(new Logger(0));
		String log = TestSettings.captureOut(() -> {
			Exception e = assertThrows(Exception.class,
				() -> x.loadRecords(x.buildQuery(table, "SRC", "DBO", "T", null, "NO_SUCH_COLUMN = 1", null), table));
			assertTrue(e.getMessage().contains("MJE369"), e.getMessage());
		});
		assertTrue(log.contains("Standard output of session"), log);
		assertTrue(log.contains("NO_SUCH_COLUMN"), log);
		// The error file is left behind; delete() returning true proves it was written and also
		// removes it.
		assertTrue(new File("spool/t_bad.din.err").delete());
	}

	/** H2 has no FORMAT, so the date parts are read through; a name of one part runs. */
	@Test
	void nameExpressionParts() throws Exception {
		SqlServerExtractor x = extractor("utf-8");
		// COALESCE gives each part a default for a NULL date: '00' for the hour, months 01 and 03
		// for the quarter, and 01 and 06 for the half year.
		String[][] cases = {{"%H", "COALESCE(FORMAT(DT,'HH'), '00')"},
				{"%q", "COALESCE(FORMAT(((CAST(FORMAT(DT,'MM') AS INT)-1)/3)*3 + 1,'00'), '01')"},
				{"%Q", "COALESCE(FORMAT(((CAST(FORMAT(DT,'MM') AS INT)-1)/3)*3 + 3,'00'), '03')"},
				{"%r", "COALESCE(FORMAT(((CAST(FORMAT(DT,'MM') AS INT)-1)/6)*6 + 1,'00'), '01')"},
				{"%R", "COALESCE(FORMAT(((CAST(FORMAT(DT,'MM') AS INT)-1)/6)*6 + 6,'00'), '06')"}};
		for (String[] c : cases) assertEquals(c[1], x.formatDatePart(new ExpressionToken(c[0], "6"), "DT"), c[0]);
		TableInfo table = readTable(x);
		try (ResultSet rs = con.createStatement().executeQuery("SELECT " + x.buildConcatExpression(table, "@2(%s)") + " FROM DBO.T WHERE ID = 2")) {
			assertTrue(rs.next());
			assertEquals("PLAIN", rs.getString(1));
		}
	}

	@Test
	void encodingFlagsConnectionUrlAndHexParameters() throws Exception {
		// Only UTF-8 adds code page 65001, UTF-16 in any case maps to wide mode -w, and cp1252
		// gets plain -c.
		assertEquals("-c -C 65001", extractor("utf-8").getEncodingFlags().trim());
		assertEquals("-w", extractor("UTF-16").getEncodingFlags().trim());
		SqlServerExtractor x = extractor("cp1252");
		assertEquals("-c", x.getEncodingFlags().trim());

		// db becomes DatabaseName, and options are appended after a semicolon.
		x.configure(Map.of("host", "db1", "port", "1500", "db", "sales", "options", "encrypt=false"));
		assertEquals("jdbc:sqlserver://db1:1500;DatabaseName=sales;encrypt=false", x.getConnectionUrl());
		// An empty options value adds nothing, and with no port given 1433 is used.
		x.configure(Map.of("host", "db1", "options", ""));
		assertEquals("jdbc:sqlserver://db1:1433", x.getConnectionUrl());
		x.configure(Map.of("host", "db1"));
		assertEquals("jdbc:sqlserver://db1:1433", x.getConnectionUrl());

		// Only the first two placeholders are filled, as quoted hex with a 0x prefix; the third ?
		// is left as it is.
		assertEquals("SELECT 1 WHERE k BETWEEN '0x0A' AND '0xFF' AND j = ?",
			x.bindHexParameters("SELECT 1 WHERE k BETWEEN ? AND ? AND j = ?", "0A", "FF"));
	}
}
