package pelteno;

/**
 * Redshift metadata database, reached through the PostgreSQL driver; it takes the same settings
 * as the Aurora one.
 */
public class mr extends ma {
	public String getDriverClassName() { return "org.postgresql.Driver"; }
	public String getJdbcUrl() { return "jdbc:postgresql://" + params.get(HOST_KEY) + ":" + params.get(PORT_KEY) + "/" + params.get(DB_KEY); }
}
