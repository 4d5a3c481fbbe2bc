package pelteno;

/**
 * A NULL statement parameter of the given java.sql.Types type.
 */
public class SqlNullType {
	private int sqlType;

	public SqlNullType(int sqlType) { this.sqlType = sqlType; }

	public int getSqlType() { return sqlType; }
}
