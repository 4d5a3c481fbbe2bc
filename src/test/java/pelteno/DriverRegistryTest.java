/*
 * Checks DriverRegistry's lookups: the option rows for each driver type, the drivers created from
 * an option code, and the parameter definitions of the metadata drivers.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Driver options per type, drivers created by code, their parameter definitions. */
class DriverRegistryTest {

	@Test
	void metadataDriversByCode() {
		String[][] options = DriverRegistry.getDriverOptions(DriverRegistry.TYPE_METADATA);
		// The metadata options map in order to mn, mr and ma, each keyed by the code in column 0
		// of its row.
		assertEquals(3, options.length);
		Class<?>[] classes = { mn.class, mr.class, ma.class };
		for(int i = 0; i < options.length; i++)
			assertEquals(classes[i], DriverRegistry.createDriver(DriverRegistry.TYPE_METADATA, options[i][0]).getClass(), options[i][0]);
		String[][] defs = DriverRegistry.getDriverParams(DriverRegistry.TYPE_METADATA, "rds.aurora");
		String[] keys = { JdbcDatabase.HOST_KEY, JdbcDatabase.PORT_KEY, JdbcDatabase.DB_KEY, JdbcDatabase.UID_KEY, JdbcDatabase.PWD_KEY, JdbcDatabase.SCHEMA_KEY };
		for(int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], defs[i][0]);
			assertEquals(4, defs[i].length);
		}
		// mr inherits ma's definitions, so both codes give the same rows; none gives an empty
		// array, not null.
		assertArrayEquals(defs, DriverRegistry.getDriverParams(DriverRegistry.TYPE_METADATA, "dest.redshift"));
		assertEquals(0, DriverRegistry.getDriverParams(DriverRegistry.TYPE_METADATA, "none").length);
	}

	@Test
	void optionsForEveryTypeAndCodesThatGiveNoDriver() {
		// Types run from TYPE_SOURCE_DB to TYPE_COMMS. Type 8 lies past the table, so
		// getDriverOptions throws while createDriver returns null.
		for(int type = DriverRegistry.TYPE_SOURCE_DB; type <= DriverRegistry.TYPE_COMMS; type++) {
			assertTrue(DriverRegistry.getDriverOptions(type).length > 0);
			for(String[] row : DriverRegistry.getDriverOptions(type))
				assertEquals(3, row.length);
		}
		assertSame(DriverRegistry.getDriverOptions(DriverRegistry.TYPE_FILE), DriverRegistry.getDriverOptions(DriverRegistry.TYPE_FILE_ALT));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> DriverRegistry.getDriverOptions(8));
		// A code with no driver for the given type gives null from both createDriver and
		// getDriverParams.
		assertNull(DriverRegistry.createDriver(DriverRegistry.TYPE_METADATA, "rds.unknown"));
		assertNull(DriverRegistry.createDriver(DriverRegistry.TYPE_SOURCE_DB, "rds.oracle11"));
		assertNull(DriverRegistry.createDriver(8, "none"));
		assertNull(DriverRegistry.getDriverParams(DriverRegistry.TYPE_METADATA, "rds.unknown"));
	}
}
