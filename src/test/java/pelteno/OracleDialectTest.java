/*
 * Runs OracleDialect's SQL on an in-memory H2 database in Oracle mode, reached through the url
 * setting, with a TO_NUMBER alias mapped to toNumber. setUp installs settings that mask SECRET in
 * ITEMS and NOTE in ITEM/V1 and give both the date dbtype. It also creates three tables and keeps
 * one connection that the tests share until tearDown closes the dialect. rows puts the table name
 * in front of each result row, giving the layout NameTemplate reads.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OracleDialect on the Oracle replacement: H2 in Oracle mode, reached through the url setting. */
public class OracleDialectTest {
	static OracleDialect d = new OracleDialect();
	static Connection con;

	/** TO_NUMBER, which H2 lacks. */
	public static BigDecimal toNumber(String s) { return new BigDecimal(s.trim()); }

	@BeforeAll
	static void setUp() throws Exception {
		TestSettings.install("{\"source\": {\"date\": {\"src_date\": \"CREATED\"}}, \"tables\": {"
				+ "\"ITEMS\": {\"mask\": \"SECRET\", \"dbtype\": \"date\"}, \"PUBLIC.ITEM/V1\": {\"mask\": \"NOTE\", \"dbtype\": \"date\"}}}");
		d.configure(Map.of("url", "jdbc:h2:mem:x;MODE=Oracle", "uid", "sa", "pwd", ""));
		con = (Connection)d.openConnection();
		try(Statement s = con.createStatement()) {
			s.execute("CREATE ALIAS TO_NUMBER FOR \"pelteno.OracleDialectTest.toNumber\"");
			s.execute("CREATE TABLE ITEMS(ID NUMBER(10) PRIMARY KEY, CODE VARCHAR2(20), AMOUNT NUMBER(10,2), "
					+ "CREATED DATE, TAG RAW(4), SECRET VARCHAR2(10))");
			s.execute("INSERT INTO ITEMS VALUES (1, 'maj', 1.5, TIMESTAMP '2018-01-01 23:45:16', X'0A1BFF00', 'pw1'), "
					+ "(123345, 'major', 12.5, TIMESTAMP '2018-07-01 12:34:23', X'00', 'pw2'), "
					+ "(123456, 'minor', 0, TIMESTAMP '2018-10-10 01:33:55', X'FF', 'pw3')");
			s.execute("CREATE TABLE \"ITEM/V1\"(ID NUMBER(10), NOTE VARCHAR2(10))");
			s.execute("INSERT INTO \"ITEM/V1\" VALUES (7, 'secret')");
			// A table with no columns, for the failure case.
			s.execute("CREATE TABLE NOCOLS()");
		}
	}

	@AfterAll
	static void tearDown() {
		d.close();
		TestSettings.reset();
	}

	/** Each row of the query as {table, 'A', v1, ..., vn}. */
	static List<String[]> rows(String table, String sql) throws Exception {
		List<String[]> rows = new ArrayList<>();
		try(Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while(rs.next()) {
				// Slot 0 holds the table name and slot 1 the first selected column, which limit
				// queries fill with the op code 'A'.
				String[] row = new String[n + 1];
				row[0] = table;
				for(int i = 1; i <= n; i++) row[i] = rs.getString(i);
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	void limitQueryAndNameExpressionRunOnTheReplacement() throws Exception {
		TableInfo t = d.readTableInfo(con, "ITEMS");
		assertEquals(6, t.columns.size());
		// hidden is 1 for the column named in the entry's mask.
		assertEquals(1, t.getColumn("SECRET").hidden);
		// Oracle reports RAW where H2 reports BINARY VARYING.
		t.getColumn("TAG").type = "RAW";
		List<String[]> rows = rows("ITEMS", d.buildLimitQuery(t, 2));
		assertEquals(2, rows.size());
		String[] r = rows.get(0);
		// The masked SECRET comes back as a blank, timestamps carry six fraction digits and RAW
		// comes as hex. The date dbtype adds a ninth item, the read time.
		assertArrayEquals(new String[] {"ITEMS", "A", "1", "maj", "1.5", "2018-01-01 23:45:16.000000", "0A1BFF00", " "},
				java.util.Arrays.copyOf(r, 8));
		assertTrue(r[8].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"), r[8]);
		assertEquals(9, r.length);

		String template = "/@4(%y-%M-%d-%q-%Q-%r-%R-%H)/@1(%8.4i-%8i-%i)/@2(%s-%3s)_part$#@!~";
		String expr = d.buildConcatExpression(t, template);
		NameTemplate nt = new NameTemplate(template);
		// The expression in place of 'A': column 1 is the name, the rest is the select list.
		List<String[]> named = rows("ITEMS", d.buildLimitQuery(t, 10).replace("SELECT\n'A'", "SELECT\n" + expr));
		assertEquals(3, named.size());
		for(String[] row : named) {
			String name = row[1];
			row[1] = "A";
			assertEquals(nt.formatRow(row), name);
		}
		assertEquals("/2018-10-10-10-12-07-12-01/00120000-00123456-123456/MINOR-MIN_part$#@!~", nt.formatRow(named.get(2)));
	}

	@Test
	void specialCharacterNameIsReadFromAnEmptyResult() throws Exception {
		TableInfo t = d.readTableInfo(con, "PUBLIC.ITEM/V1");
		// A name with a slash is read from a query that returns no rows.
		assertTrue(d.lastSql.endsWith("WHERE 1 = 2"), d.lastSql);
		assertEquals("NOTE", ((ColumnInfo)t.columns.get(1)).name);
		assertEquals(1, t.getColumn("NOTE").hidden);
		String[] r = rows(t.getName(), d.buildLimitQuery(t, 5)).get(0);
		assertArrayEquals(new String[] {"PUBLIC.ITEM/V1", "A", "7", " "}, java.util.Arrays.copyOf(r, 4));
		// the entry's dbtype gives the eff_dt item on this path too
		assertTrue(r[4].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"), r[4]);
		// with no schema in the name
		assertEquals(2, d.readTableInfo(con, "ITEM/V1").columns.size());
	}

	@Test
	void tableWithNoColumnsOrAColumnWithNoTypeFails() {
		DatabaseException e = assertThrows(DatabaseException.class, () -> d.readTableInfo(con, "NOCOLS"));
		// A table with no columns gives UNKNOWN_ERROR. A null column type gives NO_COLUMN_TYPE
		// from both the date check and the hex conversion.
		assertEquals(ErrorCode.UNKNOWN_ERROR, e.getCode());
		TableInfo t = d.readTableInfo(con, "ITEMS");
		t.getColumn("CODE").type = null;
		e = assertThrows(DatabaseException.class, () -> d.isDateColumn(t, "CODE"));
		assertEquals(ErrorCode.NO_COLUMN_TYPE, e.getCode());
		e = assertThrows(DatabaseException.class, () -> d.convertRawToHex(t, "CODE"));
		assertEquals(ErrorCode.NO_COLUMN_TYPE, e.getCode());
	}

	@Test
	void dateSqlRuns() throws Exception {
		// toDateLiteral gives the date at midnight, and toDateString gives it back as yyyy-MM-dd.
		String[] r = rows("", "SELECT TO_CHAR(" + d.toDateLiteral("2024-03-05") + ", 'YYYY-MM-DD HH24:MI:SS'), "
				+ d.toDateString("2024-03-05") + " FROM DUAL").get(0);
		assertEquals("2024-03-05 00:00:00", r[1]);
		assertEquals("2024-03-05", r[2]);
	}

	@Test
	void connectionUrlForms() {
		OracleDialect o = new OracleDialect();
		// A db value that starts with ":" gives the SID form host:port:SID, with port 1521 by
		// default. Any other value gives host:port/service, and a url setting wins over host.
		o.configure(Map.of("host", "localhost", "uid", "u", "pwd", "p", "db", ":ORCL"));
		assertEquals("jdbc:oracle:thin:u/p@localhost:1521:ORCL", o.getConnectionUrl());
		o.configure(Map.of("host", "localhost", "port", "1522", "uid", "u", "pwd", "p", "db", "orclpdb"));
		assertEquals("jdbc:oracle:thin:u/p@localhost:1522/orclpdb", o.getConnectionUrl());
		o.configure(Map.of("url", "jdbc:oracle:thin:@//localhost:1521/x", "host", "h"));
		assertEquals("jdbc:oracle:thin:@//localhost:1521/x", o.getConnectionUrl());
	}
}
