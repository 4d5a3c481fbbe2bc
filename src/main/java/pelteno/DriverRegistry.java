/*
 * Maps driver codes to implementation classes, grouped by driver kind. Each table row holds a
 * code, a display label and a class name. The TYPE_ constants are 1-based positions in
 * driverTablesByType, and TYPE_FILE and TYPE_FILE_ALT both reach the file table. createDriver
 * finds a row by exact code and instantiates its class by reflection. getDriverParams builds a
 * throwaway driver only to read its parameter definitions.
 */
package pelteno;

public class DriverRegistry {

	public static final int	TYPE_SOURCE_DB = 1;
	public static final int	TYPE_FILE = 2;
	public static final int	TYPE_FILE_ALT = 3;
	public static final int	TYPE_TARGET = 4;
	public static final int	TYPE_NOTIFY = 5;
	public static final int	TYPE_METADATA = 6;
	public static final int TYPE_COMMS = 7;
	
	private static String[][] sourceDriverTable = 
		{
			{"rds.oracle11", "Oracle 11g", "eo"}, 
			{"rds.oracle11rds", "Oracle 11g RDS", "eol"},
			{"rds.oracle11lm", "Oracle 11g LogMiner", "eol"},
			{"rds.oracle12lm", "Oracle 12c LogMiner", "eol"},
			{"rds.oracle11lmr", "Oracle Remote LogMiner", "eor"},
			{"rds.oracle11lmrm", "Oracle Fast Remote LogMiner", "eom"},
			{"rds.oracle11lmc", "Oracle Continuous LogMiner", "eoc"},
			{"rds.oracle11rac", "Oracle 11g RAC", "erc"},
			{"rds.oraclefe", "Oracle full extracts", "ef"},
			{"rds.oraclets", "Oracle with timestamps", "et"},
			{"rds.ms2005", "Microsoft SQL Server 2005", "em5"},
			{"rds.ms2008", "Microsoft SQL Server 2008+", "em"},
			{"rds.msrds", "Microsoft SQL Server RDS", "em"},
			{"rds.msadbct", "Microsoft SQL Server (Change Tracking)", "emc"},
			{"rds.msadbtr", "Microsoft SQL Server (Triggers)", "emt"}
			};
	
	private static String[][] targetDriverTable = 
		{
			{"rds.emrfs", "EMR/S3", "le3"}, 
			{"rds.redemr", "AWS Redshift (EMR)", "lr3"},
			{"rds.redshift", "AWS Redshift", "lr"},
			{"rds.redmulti", "AWS Redshift Multiload", "lrm"},
			{"rds.redmultifast", "AWS Redshift Fast Multiload", "lrf"},
			{"rds.s3repo", "S3 Repository", "ls"},
			{"rds.postgres", "Postgres", "lp"},
			{"rds.vertica", "Vertica", "lv"}
			};

	private static String[][] fileDriverTable = {
		{"dir", "Directory", "a"},
		{"ftp", "Ftp Transfer", "b"},
		{"s3", "AWS S3", "s"},
		{"s3iam", "AWS S3 (Access using IAM)", "si"},
		{"s3kms", "AWS S3 (Access using KMS)", "sk"},
		{"s3kmsiam", "AWS S3 (Access using IAM+KMS)", "ski"},
		{"s3full", "AWS S3 with full data", "sf"}
	};
	
	private static String[][] metadataDriverTable = {
		{"none", "No metadata database", "pelteno.mn"},
		{"dest.redshift", "Use destination database (Redshift)", "pelteno.mr"},
		{"rds.aurora", "AWS Aurora", "pelteno.ma"}
	};
	
	private static String[][] notifyDriverTable = {
		{"tls", "SMTP using TLS", "mm"}
	};
	
	private static String[][] commsDriverTable = {
		{"none", "No Comms Driver", "none"},
		{"comms.sns", "Use Simple Notification Service (SNS)", "snscomms"}
	};
		
	/**
	 * Order must match the TYPE_ constants, which are read at index type - 1: TYPE_METADATA (6),
	 * for example, reads metadataDriverTable at index 5.
	 */
	private static String[][][] driverTablesByType = {
			sourceDriverTable,
			fileDriverTable,
			fileDriverTable,
			targetDriverTable, 
			notifyDriverTable, 
			metadataDriverTable,
			commsDriverTable};
	
	/**
	 * Returns the shared array itself, and throws for a type outside 1 to 7.
	 */
	public static String[][] getDriverOptions(int type) {
		return driverTablesByType[type -1];
	}
	
	/**
	 * Returns null when no driver matches or the driver cannot be created.
	 */
	public static String[][] getDriverParams(int type, String code) {
		try {
			DriverBase driver = (DriverBase)createDriver(type, code);
			return driver.getParamDefs();
		} catch(Exception e) {
		}
		return null;
	}

	/**
	 * Returns null for an unknown code, a class that cannot be loaded, a type out of range, or a
	 * class that is not a DriverBase; the stack trace is printed only in debug mode. Each call
	 * creates a new instance through the class's no-argument constructor.
	 */
	public static DriverBase createDriver(int type, String driverName) {
		try {
			for(int i = 0; i < driverTablesByType[type -1].length; i++) {
				if(driverTablesByType[type -1][i][0].equals(driverName)) {
					DriverBase newDriver = (DriverBase)Class.forName(driverTablesByType[type -1][i][2]).newInstance();
					newDriver.setDriverName(driverName);
					return newDriver;
				}
			}
		} catch(Exception e) {
			if(AppContext.isDebug())
				e.printStackTrace();
		}
		return null;
	}
}
