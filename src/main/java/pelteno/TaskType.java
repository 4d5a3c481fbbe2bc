package pelteno;

/**
 * Kinds of loader task.
 */
public enum TaskType {
	DAT_CLEAN
}
