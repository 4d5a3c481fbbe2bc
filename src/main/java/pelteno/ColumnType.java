package pelteno;

/**
 * Column types a source reports as its default.
 */
public enum ColumnType {
	TYPE_CHAR
}
