/*
 * Process-wide job progress kept in public static fields and updated through synchronized setters.
 */
package pelteno;

/**
 * Static job status values.
 *
 */
public class JobStatus {
	public static long rowCount = 0;
	public static long byteCount = 0;
	public static String statusCode = "I";
	public static String statusText = "Idle";
	public static String stepCode = "I";
	public static String stepText = "Idle";

	/**
	 * Replaces the count with the given value rather than adding to it.
	 */
	public static synchronized void setRowCount(long delta) {
		rowCount = delta;
	}
	
	public static synchronized void setByteCount(long delta) {
		byteCount = delta;
	}
	
	/**
	 * A null code or text leaves that field as it was, so either one can be updated alone.
	 */
	public static synchronized void setStatus(String code, String text) {
		if(code != null) statusCode = code;
		if(text != null) statusText = text;
	}
	
	public static synchronized void setStep(String code, String text) {
		if(code != null) stepCode = code;
		if(text != null) stepText = text;
	}

}
