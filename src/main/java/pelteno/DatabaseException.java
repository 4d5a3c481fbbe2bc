/*
 * Database failures with an ErrorCode; every constructor ends in the three-argument one, which
 * hands code, message and cause to ReportedException.
 */
package pelteno;

/**
 * A database error.
 */
public class DatabaseException extends ReportedException {
	/**
	 * Defaults to UNKNOWN_ERROR.
	 */
	public DatabaseException(String message) { this(ErrorCode.UNKNOWN_ERROR, message, null); }
	public DatabaseException(ErrorCode code, String message) { this(code, message, null); }
	public DatabaseException(ErrorCode code, String message, Throwable cause) { super(code, message, cause); }
}
