package pelteno;

/**
 * Handed to the loaders by callers that follow a load; the loaders here do not call it.
 */
public interface LoadCallback {
}
