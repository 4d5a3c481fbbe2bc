/*
 * Shared time-unit multipliers in milliseconds, date-time format patterns and default date parts;
 * the year, month and day defaults join with dashes into DEFAULT_DATE.
 */
package pelteno;

/**
 * Centralized date constants for application
 *
 */
public class DateConstants {
	// time related constants
	public static final long MILLIS_PER_SECOND = 1000;
	public static final long MILLIS_PER_MINUTE = 1000*60;
	public static final long MILLIS_PER_HOUR = 1000*60*60;
	/**
	 * 86,400,000 ms, which still fits in an int before being widened to long.
	 */
	public static final long MILLIS_PER_DAY = 1000*60*60*24;
	/**
	 * The L suffix makes the whole product long arithmetic; a week comes to 604,800,000 ms.
	 */
	public static final long MILLIS_PER_WEEK = 1000L*60*60*24*7;
	
	//Timestamp formats
	public static final String ISO_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static final String TIMESTAMP_MILLIS_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	
	//Defaults
	public static final String DEFAULT_YEAR = "1900";
	public static final String DEFAULT_MONTH = "01";
	public static final String DEFAULT_DAY = "01";
	
	public static final String ZERO = "0";
	public static final String UNDERSCORE = "_";
	
	public static final String DEFAULT_DATE = DEFAULT_YEAR + "-" + DEFAULT_MONTH + "-" + DEFAULT_DAY;
	
}
