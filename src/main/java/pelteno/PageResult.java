package pelteno;

/**
 * Rows read from the pages of a feed.
 */
public class PageResult {
	public long rows = 0;
}
