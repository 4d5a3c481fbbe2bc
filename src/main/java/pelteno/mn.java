package pelteno;

/**
 * No metadata database: nothing to reach, so the connection is always fine.
 */
public class mn extends Database {
	@Override
	public String checkConnection() { return null; }
}
