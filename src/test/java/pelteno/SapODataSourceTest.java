/*
 * Runs SapODataSource against the SapGateway test server over HTTP and HTTPS. start copies the
 * gateway data with the key "E|1" emptied, starts the gateway with its user and password, and
 * installs settings that mask Paid, give Plants the date dbtype and set a page size of 3. readRows
 * collects an ExtractJob's spool output as text with "\n" line ends. The gateway and the settings
 * are shared by all tests and released in stop.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelteno.stubs.SapGateway;

/** The SAP OData source against the gateway stand-in (stubs/SapGateway.java); each request waits >= 1 s, so cases are grouped. */
class SapODataSourceTest {
	static SapGateway gateway;
	static Path data;

	@BeforeAll
	static void start() throws Exception {
		// the gateway's data with the last delta row's key emptied
		data = Files.createTempFile("sap-data", ".json");
		Files.writeString(data, Files.readString(Path.of("stubs/sap-data.json")).replace("\"E|1\"", "\"\""));
		gateway = new SapGateway(data, "sapuser", "secret1", 0, 0);
		TestSettings.install("{\"tables\": {\"ZSALES_SRV.Orders\": {\"mask\": \"Paid\"}, \"ZSTOCK_SRV.Plants\": {\"dbtype\": \"date\"}},"
			+ " \"source\": {\"date\": {\"src_date\": \"src_date\"}}, \"extract\": {\"sap\": {\"sodata_page\": \"3\"}}}");
	}

	@AfterAll
	static void stop() throws Exception {
		gateway.stop();
		Files.delete(data);
		TestSettings.reset();
	}

	static SapODataSource source(String host, int port, String pwd, String ssl, String certPath) {
		SapODataSource s = new SapODataSource();
		// ssl Y with a certPath selects HTTPS with a client key store, as the last test uses.
		s.configure(Map.of("host", host, "port", "" + port, "client", "100", "uid", "sapuser", "pwd", pwd, "ssl", ssl,
				"certPath", certPath));
		return s;
	}

	static String readRows(SapODataSource s, String table, String startRow, String endRow) {
		StringWriter out = new StringWriter();
		// Only the table and the start and end rows vary; the other arguments are null.
		s.readRows(table, null, startRow, endRow, null, null, null, new ExtractJob("spool", new PrintWriter(out)));
		return out.toString().replace("\r\n", "\n");
	}

	@Test
	void readsTablesCountsAndRows() {
		SapODataSource s = source("localhost", gateway.httpPort(), "secret1", "N", "");
		assertEquals(List.of("default"), s.listSchemas(null));
		assertEquals(List.of("Orders"), s.listEntitySets(null, "default", "ZSALES_SRV"));

		TableInfo ti = s.readTableInfo(null, "ZSALES_SRV.Orders");
		// hidden is 1 only for Paid, the masked column.
		assertEquals("OrderId VARCHAR 20 0, CreatedAt TIMESTAMP 0 0, PickTime TIMESTAMP 0 0, Quantity INT8 0 0, Paid BOOLEAN 0 1",
				((List<ColumnInfo>) ti.columns).stream().map(c -> c.name + " " + c.type + " " + c.length + " " + c.hidden)
						.collect(Collectors.joining(", ")));
		assertEquals(List.of("OrderId"), s.getColumnDefinitions(ti));

		s.loadRowCount("ZSALES_SRV.Orders");
		assertEquals(7, s.count);
		// The CreatedAt bounds and the Paid=true filter together leave two of the seven rows.
		s.countRowsInRange("ZSALES_SRV.Orders", null, "CreatedAt", "2024-01-20T00:00:00", "2024-03-01T00:00:00", "Paid=true");
		assertEquals(2, s.count); // B|1 and C|1

		// all pages (page size 3): op codes from ODQ_CHANGEMODE and ROCANCEL, the empty key as a blank;
		// page 2 fails 3 times, so the request is retried and goes on from page 2 without repeating page 1
		gateway.failPages = 3;
		// Bars inside key values are escaped as "\\|", and each line ends with a bar.
		assertEquals("ZSALES_SRV.DeltaOrders|A|A\\|1|5|2024-01-05 08:00:00|\n"
				+ "ZSALES_SRV.DeltaOrders|U|A\\|1|6|2024-01-06 09:00:00|\n"
				+ "ZSALES_SRV.DeltaOrders|D|A\\|2|12|2024-01-07 10:00:00|\n"
				+ "ZSALES_SRV.DeltaOrders|I|B\\|1|1|2024-01-08 11:00:00|\n"
				+ "ZSALES_SRV.DeltaOrders|A| |2|2024-01-09 12:00:00|\n", readRows(s, "ZSALES_SRV.DeltaOrders", null, null));
		// rowsFetched counts the five delta rows once, despite the retried requests.
		assertEquals(5, s.rowsFetched);

		// rows 2 to 5 ($skip=2, $top=3), the masked last column Paid a blank, durations as times of 1900-01-01
		assertEquals("ZSALES_SRV.Orders|A|B\\|1|2024-01-31 23:59:59|1900-01-01 23:59:59.000|1| |\n"
				+ "ZSALES_SRV.Orders|A|B\\|2|2024-02-01 00:00:00|1900-01-01 00:00:00.000|7| |\n"
				+ "ZSALES_SRV.Orders|A|C\\|1|2024-02-14 12:00:00|1900-01-01 12:00:00.000|3| |\n",
				readRows(s, "ZSALES_SRV.Orders", "2", "5"));
		// recordsRead adds up across reads: 5 delta rows plus 3 order rows.
		assertEquals(8, s.recordsRead);

		// the entry's dbtype date: each line ends with the time it was read
		String[] lines = readRows(s, "ZSTOCK_SRV.Plants", null, null).split("\n");
		assertEquals(2, lines.length);
		// The pattern ends in a millisecond time, since the read time varies from run to run.
		assertTrue(lines[1].matches("ZSTOCK_SRV\\.Plants\\|A\\|2000\\|Lyon\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\|"), lines[1]);
	}

	@Test
	void failsOnWrongPasswordAndUnknownHost() {
		// The right password opens without an error.
		source("localhost", gateway.httpPort(), "secret1", "N", "").openConnection(); // its catalog is its own
		SapODataSource wrongPassword = source("localhost", gateway.httpPort(), "wrong-pw", "N", "");
		RuntimeException e = assertThrows(RuntimeException.class, wrongPassword::openConnection);
		// A 401 from the gateway is reported as CDS965, and a host that does not resolve as
		// CDS963.
		assertTrue(e.getMessage().contains("Error(CDS965): Response code is 401"), e.getMessage());

		SapODataSource unknownHost = source("no-such-host.invalid", 80, "secret1", "N", "");
		e = assertThrows(RuntimeException.class, unknownHost::openConnection);
		assertTrue(e.getMessage().contains("Error(CDS963)"), e.getMessage());
	}

	@Test
	void readsOverHttpsWithClientCertificate() {
		// The JVM trust store properties let the client accept the gateway's certificate. They are
		// cleared in finally so later tests see the default.
		System.setProperty("javax.net.ssl.trustStore", gateway.trustStore().toString());
		System.setProperty("javax.net.ssl.trustStorePassword", SapGateway.TRUST_PASSWORD);
		try {
			SapODataSource s = source("localhost", gateway.httpsPort(), "secret1", "Y", gateway.clientKeyStore().toString());
			assertEquals(List.of("Plants"), s.listEntitySets(null, "default", "ZSTOCK_SRV"));
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}
}
