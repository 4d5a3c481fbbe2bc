package pelteno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root of every driver: its code, its settings and the row-line format.
 */
public abstract class DriverBase {
	protected String driverName;
	protected Map<String,String> params = new HashMap<String,String>();

	public void setDriverName(String driverName) { this.driverName = driverName; }

	/**
	 * Takes the driver's settings; values are kept as text.
	 */
	public void configure(Map settings) {
		params = new HashMap<String,String>();
		for(Object e : settings.entrySet()) {
			Map.Entry entry = (Map.Entry)e;
			params.put((String)entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
		}
	}

	/**
	 * Rows {name, widget, label, required} describing the settings the driver takes.
	 */
	public String[][] getParamDefs() {
		return new String[0][];
	}

	public String quoteIdentifier(String name) {
		return "\"" + name + "\"";
	}

	/**
	 * Splits a row line "table|op|v1|...|vn|" into its fields, undoing the escaping of '\', '|'
	 * and line breaks.
	 */
	public static String[] parse(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		for(int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if(c == '\\' && i + 1 < line.length()) {
				char n = line.charAt(++i);
				field.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else if(c == '|') {
				fields.add(field.toString());
				field.setLength(0);
			} else field.append(c);
		}
		if(field.length() > 0) fields.add(field.toString());
		return fields.toArray(new String[0]);
	}
}
