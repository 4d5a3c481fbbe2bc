package pelteno;

/**
 * Handed to the loaders by callers that follow a merge; the loaders here do not call it.
 */
public interface ProgressMonitor {
}
