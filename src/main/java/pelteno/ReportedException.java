package pelteno;

/**
 * An error that carries an ErrorCode.
 */
public class ReportedException extends RuntimeException {
	private ErrorCode code;

	public ReportedException(ErrorCode code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public ErrorCode getCode() { return code; }
}
