package pelteno;

import java.io.File;

/**
 * Left-aligned name splitting and the spool folder.
 */
public class NameUtil {

	/**
	 * Splits "schema.table.rest" into {schema, table, rest}; missing parts are null.
	 */
	public static String[] splitName(String name) {
		String[] ret = new String[3];
		if(name == null) return ret;
		String[] parts = name.split("\\.", 3);
		System.arraycopy(parts, 0, ret, 0, parts.length);
		return ret;
	}

	/**
	 * The spool folder, "spool" under the working directory; created when missing.
	 */
	public static String getSourcePath() {
		File dir = new File("spool");
		dir.mkdirs();
		return dir.getPath();
	}
}
