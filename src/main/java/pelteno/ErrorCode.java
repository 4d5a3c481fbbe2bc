package pelteno;

/**
 * Codes carried by reported errors.
 */
public enum ErrorCode {
	UNKNOWN_ERROR, NO_COLUMN_TYPE, NO_DRIVER, CONNECTION_ERROR, PARTITIONS_NOT_SUPPORTED, PRIMARY_KEY_NOT_FOUND
}
