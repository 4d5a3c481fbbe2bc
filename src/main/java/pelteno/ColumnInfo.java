package pelteno;

/**
 * One column of a table. hidden is 1 for a masked column.
 */
public class ColumnInfo {
	public String name;
	public String type;
	public int hidden = 0;
	public int length;
	public int precision;
	public int colScale;
	public int sqlType;
}
