/*
 * Checks how SingleStoreLoader names target tables and columns from the target, case and merge
 * settings. settings() writes those options into AppContext. target() then asks
 * SourceConnector.create for the connector, which the rds.sstore driver is expected to make a
 * SingleStoreLoader.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TargetNamingTest {

	static SingleStoreLoader target(String driver, String db, String schema, String useSchema, String keepCase) throws Exception {
		settings(driver, db, schema, useSchema, keepCase);
		return (SingleStoreLoader)SourceConnector.create("src");
	}

	static void settings(String driver, String db, String schema, String useSchema, String keepCase) throws Exception {
		TestSettings.install("{\"target\": {\"main\": {\"driver\": \"" + driver + "\", \"db\": \"" + db + "\", \"schema\": \""
				+ schema + "\", \"use_schema\": \"" + useSchema + "\"}}, \"options\": {\"case\": {\"keep_case\": \"" + keepCase
				+ "\"}}, \"loader\": {\"merge\": {\"quote_reserved\": \"N\"}}}");
	}

	@AfterAll
	static void reset() { TestSettings.reset(); }

	/**
	 * Read row one as: db DW and schema Tgt give dw_tgt.orders in mode 0. keep_case Y keeps DW as
	 * written, a hyphen becomes an underscore, a lower-case y counts as Y, and order gets a
	 * trailing underscore.
	 */
	@ParameterizedTest
	@CsvSource({
		"DW, Tgt, N, N, sales.orders,     0, dw_tgt.orders",
		"'', Tgt, N, N, sales.orders,     0, tgt.orders",
		"'', '',  N, N, sales.orders,     1, sales.orders",
		"Dw, '',  N, N, sales.order-items, 2, dw_sales.order_items",
		"'', TGT, Y, N, erp.sales.orders, 3, tgt.orders",
		"'', '',  Y, N, erp.sales.orders, 4, sales.orders",
		"DW, '',  Y, N, erp.order.orders, 5, dw_order.orders",
		"'', '',  N, N, erp.order.orders, 6, erp_order.orders",
		"Dw, '',  N, N, erp.order.orders, 7, dw_erp_order.orders",
		"DW, '',  y, Y, erp.sales.orders, 5, DW_sales.orders",
		"DW, '',  Y, Y, erp.sales.order,  7, DW_erp_sales.order_",
	})
	void buildPathPicksTheModeFromTheTargetSettings(String db, String schema, String useSchema, String keepCase,
			String source, String mode, String expected) throws Exception {
		SingleStoreLoader loader = target("rds.sstore", db, schema, useSchema, keepCase);
		assertEquals(expected, loader.buildPath(source));
		assertEquals(mode, loader.pathMode);
	}

	@Test
	void quoteColumnsNormalizesAndQuotesEachColumn() throws Exception {
		SingleStoreLoader loader = target("rds.sstore", "", "", "N", "N");
		// The space after the second comma becomes a leading underscore, and order gains a
		// trailing one.
		assertEquals("id,order_,_unit_price", loader.quoteColumns("id,order, unit price"));
		assertNull(loader.quoteColumns(null));
	}

	@Test
	void driverModeIsOneOnlyForEmrfs() throws Exception {
		// The mode comes from the installed settings alone, so no loader is built.
		settings("rds.emrfs", "", "", "N", "N");
		assertEquals(1, SourceConnector.getDriverMode());
		settings("rds.sstore", "", "", "N", "N");
		assertEquals(0, SourceConnector.getDriverMode());
	}
}
