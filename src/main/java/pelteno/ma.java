/*
 * Holds the settings and connection target of the metadata database reached through the MariaDB
 * driver. getParamDefs hands out the definitions table, setConnectionParams stores values under
 * each row's first entry, and getJdbcUrl reads them back.
 */
package pelteno;

/**
 * Aurora metadata database, reached through the MariaDB driver.
 */
public class ma extends JdbcDatabase {
	String[][] parameterDefinitions = { { "host", "text40", "Host name", "Y" }, { "port", "text5", "Port", "Y" },
			{ "db", "text20", "Database", "Y" }, { "uid", "text20", "User Id", "Y" }, { "pwd", "pass20", "Password", "Y" },
			{ "schema", "text20", "Schema", "N" } };

	public String getDriverClassName() { return "org.mariadb.jdbc.Driver"; }
	public String getJdbcUrl() { return "jdbc:mariadb://" + params.get(HOST_KEY) + ":" + params.get(PORT_KEY) + "/" + params.get(DB_KEY); }
	public String[][] getParamDefs() { return parameterDefinitions; }
	public void setConnectionParams(String paramName, String paramValue) { params.put(paramName, paramValue); }
}
