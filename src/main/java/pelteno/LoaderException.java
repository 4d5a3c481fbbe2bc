/*
 * Loader failures with an ErrorCode; the shorter constructors default to UNKNOWN_ERROR and no
 * cause before reaching ReportedException.
 */
package pelteno;

/**
 * A loader error.
 */
public class LoaderException extends ReportedException {
	public LoaderException(String message) { this(ErrorCode.UNKNOWN_ERROR, message, null); }
	public LoaderException(ErrorCode code, String message) { this(code, message, null); }
	public LoaderException(ErrorCode code, String message, Throwable cause) { super(code, message, cause); }
}
