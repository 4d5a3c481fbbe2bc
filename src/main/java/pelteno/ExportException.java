package pelteno;

/**
 * An error writing an export file.
 */
public class ExportException extends RuntimeException {
	public ExportException(String message) { super(message); }
}
