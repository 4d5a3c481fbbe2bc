/*
 * Holds process-wide static state: the loggers, the configuration, the metadata database and a
 * debug flag, each set through a static setter before it is used. Logging goes to the main logger
 * when one is set and to standard output otherwise. Messages that begin with "Error" are also
 * copied to the error logger. The database is rebuilt lazily from the configuration whenever the
 * configuration's timestamp moves past the last one seen, so setConfig must run before getDatabase
 * or hasEffectiveDate.
 */
package pelteno;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;

public class AppContext {
	private final static int MAX_LINE_LENGTH = 80;
	private static Logger logger = null;
	private static Logger errorLogger = null;
	private static ConfigKeys config = null;
	private static Database database = null;
	private static long lastDatabaseCheck = 0;
	@SuppressWarnings("unused")
	private static long lastRefreshTime = 0;	
	private static boolean debug = false;
	
	public static void setLogger(Logger l) { logger = l;}
	public static void setErrorLogger(Logger l) { errorLogger = l;}
	public static Logger getLogger() { return logger;}
	
	public static void setConfig(ConfigKeys cfg) { config = cfg;}
	public static ConfigKeys getConfig() { return config;}
	
	public static void setDatabase(Database db) { database = db; }
	
	/**
	 * The timestamp is recorded even when the reload fails, so a bad database entry is not tried
	 * again until the configuration timestamp changes.
	 */
	public static Database getDatabase() { 
		if(getConfig().getTimestamp() > lastDatabaseCheck) {
			reloadDatabase();
			lastDatabaseCheck = getConfig().getTimestamp();
		}
		return database; }
	
	private static void reloadDatabase() {
		Database db = null;
		Map entry = getConfig().getMap(ConfigKeys.DATABASE_SECTION, ConfigKeys.DATABASE_ENTRY);
		if(entry != null) {
			try {
				// createDriver returns null for an unknown driver code; the current database is
				// then replaced with null and configure is skipped.
				db = (Database) DriverRegistry.createDriver(DriverRegistry.TYPE_METADATA, (String)entry.get(ConfigKeys.DRIVER_KEY));
				AppContext.setDatabase(db);
			} catch(Exception e) {
				AppContext.log(0, e.getMessage());
			}
			if(db != null) {
				db.configure(entry);
			}
		}
	
	}
	
	public static void debugLog(String program, String area, String msg) {
		if(debug) { 
			if(logger != null) {
				logger.write(0, "Debug:" + program + ":" + area + ":" + msg);
			}else
				System.out.println("Debug:" + program + ":" + area + ":" + msg);
		}
	}
	
	public static void log(int level, String msg) {
		if(logger == null) {
			System.out.println("No log file");
			if(level == 0)
				System.out.println(msg);
		}
		else {
			logger.write(level, msg);
			// A message such as "Error(X1): ..." reaches both loggers; any other text reaches only
			// the main logger.
			if(errorLogger != null && msg.startsWith("Error")) {
				errorLogger.write(level, msg);
			}
		}
	}
	
	/**
	 * Prints the message to the console if its level is within the logger's level
	 */
	public static void consoleLog(int level, String msg) {
		// With a logger, prints only when level is at or below the logger's level.
		if(logger == null || level <= logger.getLevel()) {
			System.out.println(Logger.formatLine(level, msg));
			return;
		}
	}
	
	
	/**
	 * Writes the stack trace of the exception to the log, or to the console if there is no log
	 */
	public static void logException(Exception e) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(os));
		if(logger == null)
			System.out.println(os.toString());
		else 
			logger.write(0, os.toString());
	}
	
	public static boolean isDebug() { return debug; }
	public static void setDebug(boolean d) { debug = d; }
	
	/**
	 * Assumes the current logger is a FileLogger; any other logger type fails the cast.
	 */
	public static PrintWriter getWriter() { return ((FileLogger)logger).getWriter(); }
	
	/**
	 * Keeps only the first line, trimmed, and caps it at 80 characters: a 100-character line
	 * becomes its first 77 characters plus "...", which is exactly 80.
	 */
	public static String truncateMessage(String message) {
		if(message == null) return "";
		int p = message.indexOf("\n");
		if( p != -1)
			message = message.substring(0,p).trim();
		if(message.length() > MAX_LINE_LENGTH) 
			message = message.substring(0, MAX_LINE_LENGTH - 3) + "...";
		return message;
	}
	
	public static String getSourceDateColumn() {
		return getConfig().getString(ConfigKeys.SOURCE_SECTION, ConfigKeys.SOURCE_DATE_GROUP, "src_date", "").toLowerCase();
	}
	
	/**
	 * True only when a source date column is configured (default "src_date") and the table's
	 * dbType is a date or time type.
	 */
	public static boolean hasEffectiveDate(TableInfo table) {
		if(getSourceDateColumn().length() <= 0 ||
			!(MetaDataReader.isDateType(table.dbType) || MetaDataReader.isTimeType(table.dbType)))
			return false;
		else return true;
	}

}
