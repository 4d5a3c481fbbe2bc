package pelteno;

import java.util.Map;

/**
 * Reads the table entries {pkey, mask, dbtype} kept in the settings, one group per table name.
 */
public class MetaDataReader {
	private ConfigKeys config;

	public MetaDataReader(ConfigKeys config) {
		this.config = config;
	}

	public Map getTableEntry(String tableName) {
		return config.getMap(ConfigKeys.TABLES_SECTION, tableName);
	}

	public String getDbType(String tableName) {
		Map entry = getTableEntry(tableName);
		return entry == null ? null : (String)entry.get("dbtype");
	}

	public static boolean isDateType(String type) {
		return "date".equalsIgnoreCase(type);
	}

	public static boolean isTimeType(String type) {
		return "time".equalsIgnoreCase(type) || "timestamp".equalsIgnoreCase(type);
	}

	public static boolean isDefined(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Undoes the %XX escaping of special characters in names: "a%2Eb" gives "a.b".
	 */
	public static String decode(String s) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else sb.append(c);
		}
		return sb.toString();
	}
}
