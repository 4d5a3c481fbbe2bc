package pelteno;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the source readers: the connection, the table info, the extraction query and its SQL
 * hooks, and the row lines written to the job's writer.
 */
public abstract class BaseDialect extends DriverBase {
	protected Connection connection;
	protected String lastSql;
	protected TableInfo tableInfo;
	protected String spoolBase;
	protected PrintWriter output;
	protected String stage;
	protected String offset;
	public long recordsRead = 0;
	protected long rowsFetched = 0;
	protected long count = 0;
	protected TableInfo currentTable;

	public String getDriverClassName() { return null; }

	public String getConnectionUrl() { return null; }

	public Object openConnection() {
		try {
			Class.forName(getDriverClassName());
			connection = DriverManager.getConnection(getConnectionUrl(), params.get("uid"), params.get("pwd"));
			return connection;
		} catch(Exception e) {
			throw new DatabaseException(ErrorCode.CONNECTION_ERROR, "Error connecting: " + e.getMessage(), e);
		}
	}

	public void close() {
		try {
			if(connection != null) connection.close();
		} catch(Exception e) {
			AppContext.log(1, "Info: close " + e);
		}
		connection = null;
	}

	/**
	 * Reads the columns from the JDBC metadata, then applies the table's settings entry (mask,
	 * dbtype).
	 */
	public TableInfo readTableInfo(Object con, String name) {
		TableInfo table = new TableInfo(name);
		try {
			DatabaseMetaData md = ((Connection)con).getMetaData();
			ResultSet rs = md.getColumns(table.catalog, table.schema, table.tableName, null);
			while(rs.next()) {
				ColumnInfo col = new ColumnInfo();
				col.name = rs.getString("COLUMN_NAME");
				col.type = rs.getString("TYPE_NAME");
				col.sqlType = rs.getInt("DATA_TYPE");
				col.length = col.precision = rs.getInt("COLUMN_SIZE");
				col.colScale = rs.getInt("DECIMAL_DIGITS");
				if("CLOB".equalsIgnoreCase(col.type)) table.hasClobColumn = true;
				table.columns.add(col);
			}
			rs.close();
		} catch(Exception e) {
			throw new DatabaseException(ErrorCode.UNKNOWN_ERROR, "Error reading table " + name + ": " + e.getMessage(), e);
		}
		Map entry = new MetaDataReader(AppContext.getConfig()).getTableEntry(name);
		if(entry != null) {
			if(entry.get("mask") != null) table.applyMask((String)entry.get("mask"));
			table.dbType = (String)entry.get("dbtype");
			if(AppContext.hasEffectiveDate(table)) table.dateColumn = AppContext.getSourceDateColumn();
		}
		return table;
	}

	/**
	 * SELECT 'A', the columns, FROM the table, and the extraction rule as WHERE when given.
	 */
	public String buildQuery(TableInfo table, String catalog, String schema, String tableName, String tableLs,
			String extractionRule, String outpath) {
		StringBuffer buf = new StringBuffer("SELECT 'A'");
		appendColumnList(buf, table);
		if(extractionRule != null && extractionRule.length() > 0) buf.append("\nWHERE ").append(extractionRule);
		lastSql = buf.toString();
		return lastSql;
	}

	// SQL hooks
	protected void appendColumnList(StringBuffer buf, TableInfo table) {}
	public boolean isNumericColumn(TableInfo table, String colName) { return false; }
	protected boolean isRawColumn(TableInfo table, String colName) { return false; }
	public boolean isDateColumn(TableInfo table, String colName) { return false; }
	protected String getSubstringFunction() { return null; }
	protected String convertRawToHex(TableInfo table, String colName) { return colName; }
	protected String toDateLiteral(String dateString) { return null; }
	protected String toDateString(String dateString) { return null; }
	protected String buildConcatExpression(TableInfo table, String template) { return null; }
	protected abstract String formatDatePart(ExpressionToken part, String colName);
	protected String[] getQualifiedNameParts(TableInfo table) { return null; }
	protected String buildLimitQuery(TableInfo table, int limitRows) { return null; }

	/** An SQL string literal. */
	public String quoteString(String text) {
		return "'" + text.replace("'", "''") + "'";
	}

	/** A plain identifier as it is written. */
	protected String formatIdentifier(String ident) {
		return ident;
	}

	// Row output
	public void setJob(ExtractJob job) {
		spoolBase = job.getSpoolBase();
		output = job.getWriter();
	}

	public void write(String line) {
		output.println(line);
	}

	/** Escapes '\', '|' and line breaks in one field of a row line. */
	public String escapeField(String text) {
		return text.replace("\\", "\\\\").replace("|", "\\|").replace("\n", "\\n").replace("\r", "\\r");
	}

	public void setStage(String stage) { this.stage = stage; }

	public void setOffset(String offset) { this.offset = offset; }

	// OData helpers
	/** Element name ("d:" and the column name) to the column's Edm type. */
	protected HashMap getColumnMap(TableInfo table) {
		HashMap map = new HashMap();
		for(Object c : table.columns) map.put("d:" + ((ColumnInfo)c).name, ((ColumnInfo)c).type);
		return map;
	}

	/**
	 * The escaped value of a column element, or null for what the caller handles itself: elements
	 * that are not columns, and dates and times (Edm types or TIMESTAMP, SapODataSource's mapped name).
	 */
	protected String resolveValue(HashMap columnMap, String element, String text) {
		String type = (String)columnMap.get(element);
		if(type == null || type.toLowerCase().matches("edm\\.(date|datetime|datetimeoffset|time)|timestamp")) return null;
		return escapeField(text);
	}

	/** Seconds in a duration such as "10H20M30S" (the part after "PT"). */
	protected long parseDuration(String text) {
		return java.time.Duration.parse("PT" + text).getSeconds();
	}

	protected String getPrefix() { return ""; }

	// What SapODataSource overrides; these defaults do what its own empty ones do.
	public String getSourceName() { return null; }
	public String getConnectionName() { return null; }
	protected void appendCreateTable(StringBuffer buf, TableInfo ti) {}
	protected String quoteTableName(TableInfo ti, String schema) { return null; }
	protected String getQueryPrefix() { return null; }
	protected String getSelectSql(TableInfo ti, String schema) { return null; }
	public boolean supportsTable(TableInfo ti, String schema) { return false; }
	protected boolean requiresSelect(TableInfo ti, String allCols) { return false; }
	public boolean hasWhereClause(TableInfo ti, String filter) { return false; }
	public ColumnType getDefaultType() { return ColumnType.TYPE_CHAR; }
	public void loadRowCount(String tname) {}
	public void countRowsInRange(String tname, String sql, String column, String startDateStr, String endDateStr, String filter) {}
	public void fetchRows(String sql, String tname, int limit, int offset, String filter) {}
	public void clearTable(String sql, String type, String user) {}
	public void fetchRowsInRange(String sql, String file, String type, String user, String filter) {}
	public long readRows(String tname, String idColumn, String startRow, String endRow, String sql, String type, String filter, ExtractJob job) { return 0; }
	public void clearCache(Object con) {}
	protected String getColumnType(ColumnInfo col) { return null; }
	public boolean supportsBatch() { return false; }
}
