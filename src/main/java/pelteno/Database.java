package pelteno;

/**
 * A metadata database driver.
 */
public abstract class Database extends DriverBase {

	/**
	 * Returns null when the database can be reached, otherwise the error message.
	 */
	public abstract String checkConnection();
}
