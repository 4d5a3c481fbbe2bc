package pelteno;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Base of the JDBC loaders that merge an Avro dump into a target table. The S3-style loads of
 * SourceConnector are not offered here.
 */
public abstract class BaseLoader extends SourceConnector {
	protected Connection connection;
	/** The statement, or step, being run; logged when it fails. */
	protected String sql;
	/** The target's data columns, without metaColumn and timestampColumn. */
	protected List<String> selectColumns;
	/** The effective-date column that the dump carries for date tables. */
	protected String metaColumn = "eff_dt";
	/** The last column of a soft-delete target: the load time of a row, or the time it was deleted. */
	protected String timestampColumn = "load_ts";
	protected String loadTimestamp;
	protected long insertRows;
	protected long rowsLoaded;
	protected String errorMessage;
	protected Set<String> reservedWords;

	public abstract String getDriverName();

	public abstract String buildConnectionUrl();

	public Connection openConnection() throws Exception {
		Class.forName(getDriverName());
		return DriverManager.getConnection(buildConnectionUrl(), params.get(USER_KEY), params.get(PASSWORD_KEY));
	}

	public void closeConnection(Connection conn) throws Exception {
		conn.close();
	}

	public abstract String getDefaultValue(ColumnInfo col);

	public abstract String[] splitQualifiedName(String qualifiedName);

	public abstract void mergeLoad(TableInfo stTable, String key, String partition, String filter, String transforms,
			String[] columns, int batchID, String dumpFile, String where, ProgressMonitor progress);

	public abstract void loadPartitioned(TableInfo stTable, String key, String whereClause, String partition);

	public abstract void dropTableIfExists(String tableName);

	public abstract int getParallelism();

	protected abstract String[] getReservedWords();

	/**
	 * The table name the dump is staged for: the target table itself ("schema.table").
	 */
	protected String getTempFileName(String tableName) {
		return tableName;
	}

	/**
	 * Takes the target's data columns, back-quoted as loadAvroFile writes them, as selectColumns and
	 * stamps loadTimestamp for this merge.
	 */
	protected void prepareAvroFile(String tableName, AvroFileWriter dumpFile) throws Exception {
		selectColumns = new ArrayList<String>();
		for(Object c : loadRecords(tableName).columns) {
			String name = ((ColumnInfo)c).name;
			if(!name.equalsIgnoreCase(metaColumn) && !name.equalsIgnoreCase(timestampColumn)) selectColumns.add("`" + name + "`");
		}
		loadTimestamp = new SimpleDateFormat(DateConstants.TIMESTAMP_FORMAT).format(new Date());
	}

	/**
	 * The target table's columns, in table order, read on the open connection.
	 */
	protected TableInfo loadRecords(String tableName) throws Exception {
		TableInfo table = new TableInfo(tableName);
		try(Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 2")) {
			ResultSetMetaData md = rs.getMetaData();
			for(int i = 1; i <= md.getColumnCount(); i++) {
				ColumnInfo col = new ColumnInfo();
				col.name = md.getColumnName(i);
				col.type = md.getColumnTypeName(i);
				col.sqlType = md.getColumnType(i);
				table.columns.add(col);
			}
		}
		return table;
	}

	/**
	 * Narrows the delete of rows missing from the dump to the where condition, when one is given.
	 */
	protected String getMergeFilter(TableInfo stTable, String key, String filter, String transforms, String[] columns,
			int batchID, String where, ProgressMonitor progress) {
		return where == null || where.trim().length() == 0 ? "" : "AND (" + where + ")\n";
	}

	/**
	 * Hook run after a successful merge, before the dump file is deleted; nothing to do here.
	 */
	protected void afterMerge(TableInfo stTable, String key, String filter, String transforms, String[] columns,
			int batchID, String where, ProgressMonitor progress) {
	}

	public void load(TableInfo tab, String rootDir, String bucket, String s3dir, String[] cols,
			int numFiles, String md5Sum, LoadCallback acb) {
		throw new LoaderException("Load from files not supported by " + getClass().getSimpleName());
	}

	public void loadSplit(TableInfo tm, String bucket, String s3dir, String tableKey, String keyColumn,
			String[] cols, int numFiles, String md5Sum, String iamRole, LoadCallback acb) {
		throw new LoaderException("Split load not supported by " + getClass().getSimpleName());
	}

	public void loadSimple(TableInfo tm, String rootDir, String bucket, String s3folder) {
		throw new LoaderException("Simple load not supported by " + getClass().getSimpleName());
	}
}
