package pelteno;

/**
 * Right-aligned splitting and normalizing of qualified names.
 */
public class NameUtils {

	/**
	 * Splits "catalog.schema.table" from the right into {catalog, schema, table}; missing parts
	 * are null.
	 */
	public static String[] splitName(String name) {
		String[] ret = new String[3];
		if(name == null) return ret;
		String[] parts = name.split("\\.", -1);
		for(int i = parts.length - 1, j = 2; i >= 0; i--, j--) {
			if(j == 0) {
				ret[0] = String.join(".", java.util.Arrays.copyOfRange(parts, 0, i + 1));
				break;
			}
			ret[j] = parts[i];
		}
		return ret;
	}

	/**
	 * The name as a target identifier: each character other than a letter, a digit or '_'
	 * becomes '_', so "order-items" gives "order_items".
	 */
	public static String normalizeName(String name) {
		return name.replaceAll("[^A-Za-z0-9_]", "_");
	}
}
