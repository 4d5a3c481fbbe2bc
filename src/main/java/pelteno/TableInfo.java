package pelteno;

import java.util.ArrayList;
import java.util.List;

/**
 * A table's name and columns. The name is split on dots from the right into table, schema and
 * catalog.
 */
public class TableInfo {
	public String tableName;
	public String schema;
	public String catalog;
	public List columns = new ArrayList();
	public boolean hasClobColumn = false;
	public String dbType;
	public String dateColumn;
	private String name;

	public TableInfo(String name) {
		this.name = name;
		String[] parts = NameUtils.splitName(name);
		catalog = parts[0];
		schema = parts[1];
		tableName = parts[2];
	}

	public String getName() { return name; }

	public ColumnInfo getColumn(String colName) {
		for(Object c : columns) {
			if(((ColumnInfo)c).name.equalsIgnoreCase(colName)) return (ColumnInfo)c;
		}
		return null;
	}

	/**
	 * The name as a valid Avro record name: letters, digits and '_', not starting with a digit.
	 */
	public String getRecordName() {
		String s = NameUtils.normalizeName(name);
		return s.length() == 0 || Character.isDigit(s.charAt(0)) ? "_" + s : s;
	}

	/**
	 * Hides the columns named in the comma separated mask.
	 */
	public void applyMask(String mask) {
		for(String colName : mask.split(",")) {
			ColumnInfo col = getColumn(colName.trim());
			if(col != null) col.hidden = 1;
		}
	}
}
