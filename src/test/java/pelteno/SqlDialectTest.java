/*
 * Checks the SQL that SqlDialect builds for a SQL Server source: one test runs it on real rows,
 * and the others compare its text. setUp installs the settings before configuring the dialect,
 * opens the connection that all tests share and fills ORDERS. tearDown closes the dialect and
 * clears AppContext. The name expression is compared with NameTemplate.formatRow on the same row,
 * so the SQL and Java forms of a template must agree.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SqlDialect on H2 in MSSQLServer mode, through the drv and url settings. */
public class SqlDialectTest {
	static SqlDialect d = new SqlDialect();
	static Connection con;

	@BeforeAll
	static void setUp() throws Exception {
		TestSettings.install("{\"source\": {\"date\": {\"src_date\": \"DT\"}}, "
				+ "\"tables\": {\"PUBLIC.ORDERS\": {\"mask\": \"SECRET\", \"dbtype\": \"timestamp\"}}}");
		// Without DB_CLOSE_DELAY the in-memory database lives only while a connection to it is
		// open, so con is kept until tearDown.
		d.configure(Map.of("drv", "org.h2.Driver", "url", "jdbc:h2:mem:y;MODE=MSSQLServer", "uid", "sa", "pwd", ""));
		con = (Connection)d.openConnection();
		try(Statement s = con.createStatement()) {
			s.execute("CREATE TABLE ORDERS(ID INT PRIMARY KEY, QTY BIGINT, D DATE, AMT DECIMAL(8,2), "
					+ "NAME VARCHAR(20), DT DATETIME, SECRET VARCHAR(10), UID UNIQUEIDENTIFIER)");
			// QTY exceeds the int range, the names differ in case so that upper-casing shows, and
			// row 2 has a NULL UID.
			s.execute("INSERT INTO ORDERS VALUES (1, 9000000000, DATE '2024-03-05', 12.5, 'minor', "
					+ "TIMESTAMP '2024-03-05 13:04:05', 'pw', '0e984725-c51c-4bf4-9960-e1c80e27aba0'), "
					+ "(2, 3, DATE '2023-12-31', 0, 'Major', TIMESTAMP '2023-12-31 00:00:00', 'pw', NULL)");
		}
	}

	@AfterAll
	static void tearDown() {
		d.close();
		TestSettings.reset();
	}

	@Test
	void selectListAndNameExpressionRunOnH2() throws Exception {
		TableInfo t = d.readTableInfo(con, "PUBLIC.ORDERS");
		// Counting from ID as 1, @5 is NAME and @1 is ID. %s upper-cases the value and %3s keeps
		// three characters, so row 1 gives MINOR-MIN/1.
		String template = "@5(%s-%3s)/@1(%i)";
		String sql = d.buildQuery(t, null, null, null, null, null, null);
		NameTemplate nt = new NameTemplate(template);
		// The name expression first, then the select list: {name, v1, ..., vn, timestamp}.
		String named = sql.replace("SELECT 'A'", "SELECT " + d.buildConcatExpression(t, template));
		try(Statement s = con.createStatement(); ResultSet rs = s.executeQuery(named)) {
			assertTrue(rs.next());
			// The table name and the 'A' marker come first, then result columns 2 to 9, so @1
			// lands on row[2] and @5 on row[6]. The time in column 10 is left out.
			String[] row = new String[10];
			row[0] = "PUBLIC.ORDERS";
			row[1] = "A";
			for(int i = 2; i < 10; i++) row[i] = rs.getString(i);
			// The masked SECRET reads as one space, not 'pw'.
			assertArrayEquals(new String[] {"PUBLIC.ORDERS", "A", "1", "9000000000", "2024-03-05", "12.50", "minor",
					"2024-03-05 13:04:05", " ", "0e984725-c51c-4bf4-9960-e1c80e27aba0"}, row);
			assertTrue(rs.getString(10).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:.*"), rs.getString(10));
			assertEquals(10, rs.getMetaData().getColumnCount());
			assertEquals("MINOR-MIN/1", rs.getString(1));
			assertEquals(nt.formatRow(row), rs.getString(1));
			assertTrue(rs.next());
			assertEquals("MAJOR-MAJ/2", rs.getString(1));
			assertFalse(rs.next());
		}
		// a template of one part
		try(Statement s = con.createStatement();
				ResultSet rs = s.executeQuery("SELECT " + d.buildConcatExpression(t, "@5(%s)") + " FROM ORDERS WHERE ID = 1")) {
			assertTrue(rs.next());
			assertEquals("MINOR", rs.getString(1));
		}
	}

	/** H2 has no FORMAT nor ROUND's truncate argument, so these are read through. */
	@Test
	void formatDatePartForEachCode() {
		// Integer division maps a month to its period: for month 5, %q gives ((5-1)/3)*3+1 = 4, %Q
		// gives 6, %r gives 1 and %R gives 6. %.2i truncates to hundreds, so 1234 becomes 1200.
		String[][] cases = {
				{"%y", "FORMAT(DT,'yyyy')"}, {"%M", "FORMAT(DT,'MM')"}, {"%d", "FORMAT(DT,'dd')"}, {"%H", "FORMAT(DT,'HH')"},
				{"%q", "FORMAT(((CAST(FORMAT(DT,'MM') AS INT)-1)/3)*3 + 1,'00')"},
				{"%Q", "FORMAT(((CAST(FORMAT(DT,'MM') AS INT)-1)/3)*3 + 3,'00')"},
				{"%r", "FORMAT(((CAST(FORMAT(DT,'MM') AS INT)-1)/6)*6 + 1,'00')"},
				{"%R", "FORMAT(((CAST(FORMAT(DT,'MM') AS INT)-1)/6)*6 + 6,'00')"},
				{"%6i", "FORMAT(DT,'000000')"}, {"%.2i", "ROUND(DT/POWER(10,2),0,1)*POWER(10,2)"},
				{"%6.2i", "FORMAT(ROUND(DT/POWER(10,2),0,1)*POWER(10,2),'000000')"}, {"%x", "'?'"}};
		for(String[] c : cases) assertEquals(c[1], d.formatDatePart(new ExpressionToken(c[0], "6"), "DT"), c[0]);
		// A literal token comes out as a quoted string, whatever column is passed.
		assertEquals("'-'", d.formatDatePart(new ExpressionToken("-"), ""));
	}

	@Test
	void columnChecks() throws Exception {
		TableInfo t = d.readTableInfo(con, "PUBLIC.ORDERS");
		// SQL Server reports these two where H2 reports TIMESTAMP and UUID.
		t.getColumn("DT").type = "datetime";
		t.getColumn("UID").type = "uniqueidentifier";
		assertTrue(d.isNumericColumn(t, "QTY"));
		assertFalse(d.isNumericColumn(t, "NAME"));
		assertTrue(d.isDateColumn(t, "DT"));
		assertTrue(d.isRawColumn(t, "UID"));
		assertEquals("NAME", d.convertRawToHex(t, "NAME"));
		try(Statement s = con.createStatement();
				ResultSet rs = s.executeQuery("SELECT " + d.convertRawToHex(t, "UID") + " FROM ORDERS WHERE ID = 2")) {
			assertTrue(rs.next());
			// Row 2's NULL UID is expected as an empty string, not NULL.
			assertEquals("", rs.getString(1));
		}
		// With no type recorded, each of the four checks throws DatabaseException.
		t.getColumn("NAME").type = null;
		assertThrows(DatabaseException.class, () -> d.isNumericColumn(t, "NAME"));
		assertThrows(DatabaseException.class, () -> d.isRawColumn(t, "NAME"));
		assertThrows(DatabaseException.class, () -> d.isDateColumn(t, "NAME"));
		assertThrows(DatabaseException.class, () -> d.convertRawToHex(t, "NAME"));
	}
}
