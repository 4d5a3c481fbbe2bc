package pelteno;

/**
 * Redshift metadata database, reached through the PostgreSQL driver.
 */
public class mr extends JdbcDatabase {
	String[][] parameterDefinitions = { { "host", "text40", "Host name", "Y" }, { "port", "text5", "Port", "Y" },
			{ "db", "text20", "Database", "Y" }, { "uid", "text20", "User Id", "Y" }, { "pwd", "pass20", "Password", "Y" },
			{ "schema", "text20", "Schema", "N" } };

	public String getDriverClassName() { return "org.postgresql.Driver"; }
	public String getJdbcUrl() { return "jdbc:postgresql://" + params.get(HOST_KEY) + ":" + params.get(PORT_KEY) + "/" + params.get(DB_KEY); }
	public String[][] getParamDefs() { return parameterDefinitions; }
	public void setConnectionParams(String paramName, String paramValue) { params.put(paramName, paramValue); }
}
