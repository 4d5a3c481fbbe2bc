package pelteno;

/**
 * Name and version of this product, sent to the target database as connection attributes.
 */
public class ProductInfo {
	public static final String product = "pelteno";
	public static final String release = "1.0";
	public static final String version = "1";
}
