package pelteno;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * The settings, read from a JSON file {section: {group: {key: value}}}, and the names of their
 * sections, groups and keys. The file is read again when it has changed.
 */
public class ConfigKeys {
	// metadata database: database.main = {driver, host, port, db, uid, pwd, schema}
	public static final String DATABASE_SECTION = "database";
	public static final String DATABASE_ENTRY = "main";
	public static final String DRIVER_KEY = "driver";
	// source: source.date.src_date names the source date column
	public static final String SOURCE_SECTION = "source";
	public static final String SOURCE_DATE_GROUP = "date";
	// table entries: tables.<table name> = {pkey, mask, dbtype}
	public static final String TABLES_SECTION = "tables";
	// bcp extraction: extract.bcp = {has_header, field_term, row_term, batch_size, encoding}
	public static final String EXTRACT_SECTION = "extract";
	public static final String BCP_GROUP = "bcp";
	public static final String HAS_HEADER = "has_header";
	public static final String FIELD_TERMINATOR = "field_term";
	public static final String ROW_TERMINATOR = "row_term";
	public static final String BATCH_SIZE = "batch_size";
	public static final String ENCODING = "encoding";
	// SAP OData: extract.sap.sodata_page is the page size asked of the server
	public static final String SAP_GROUP = "sap";
	// flags: options.<group>.<key> = "Y" or "N"
	public static final String OPTIONS_SECTION = "options";
	// options.case.keep_case = "Y" keeps the case of target names
	public static final String CASE_GROUP = "case";
	public static final String KEEP_CASE_KEY = "keep_case";
	// target: target.main = {driver, host, port, db, uid, pwd, schema, use_schema, options}, target.extra
	public static final String TARGET_SECTION = "target";
	public static final String TARGET_MAIN = "main";
	public static final String TARGET_EXTRA = "extra";
	public static final String TARGET_DB_KEY = "db";
	public static final String TARGET_SCHEMA_KEY = "schema";
	public static final String USE_SCHEMA_KEY = "use_schema";
	// loader: loader.merge = {sync_deletes, quote_reserved}, each "Y" or "N"
	public static final String LOADER_SECTION = "loader";
	public static final String LOADER_GROUP = "merge";
	public static final String SYNC_DELETES = "sync_deletes";
	public static final String QUOTE_RESERVED_WORDS = "quote_reserved";

	private File file;
	private long timestamp = 0;
	private Map settings;

	public ConfigKeys(String path) {
		file = new File(path);
		load();
	}

	private void load() {
		try {
			timestamp = file.lastModified();
			settings = (Map)JsonParser.parse(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		} catch(Exception e) {
			throw new RuntimeException("Error: cannot read settings " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The settings that AppContext holds.
	 */
	public static ConfigKeys getInstance() {
		return AppContext.getConfig();
	}

	/**
	 * Time the settings file was last changed; a newer file is read again.
	 */
	public synchronized long getTimestamp() {
		if(file.lastModified() != timestamp) load();
		return timestamp;
	}

	public synchronized Map getMap(String section, String group) {
		Map groups = (Map)settings.get(section);
		return groups == null ? null : (Map)groups.get(group);
	}

	public String getString(String section, String group, String key, String defaultValue) {
		Map entry = getMap(section, group);
		Object value = entry == null ? null : entry.get(key);
		return value == null ? defaultValue : value.toString();
	}

	public static boolean isEnabled(String group, String key) {
		return getInstance().getString(OPTIONS_SECTION, group, key, "N").equals("Y");
	}
}
