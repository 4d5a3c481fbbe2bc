/*
 * Base class for target-side loaders. A static factory reads the main target options from
 * ConfigKeys, builds the loader that matches the configured driver, and hands it those options and
 * a source name. Subclasses implement the three load methods and may override getSeparator and
 * getPrefix, which buildPath uses to turn a source table name into a quoted destination path. The
 * progress counters, the id range, the cancel flag and pathMode are instance state left for
 * subclasses and same-package code to set or read.
 */
package pelteno;

import java.util.Map;

public abstract class SourceConnector extends DriverBase {
	public static final String HOST_KEY = "host";
	public static final String PORT_KEY = "port";
	public static final String ACCOUNT_KEY = "acc";
	public static final String WAREHOUSE_KEY = "wh";
	public static final String DATABASE_KEY = "db";
	public static final String USER_KEY = "uid";
	public static final String PASSWORD_KEY = "pwd";
	public static final String IAM_ROLE_KEY = "iam_role";
	public static final String BUCKET_KEY = "bucket";
	public static final String DIR_KEY = "dir";
	public static final String TEMP_DIR_KEY = "tdir";
	public static final String EMR_ID_KEY = "emrid";
	public static final String REGION_KEY = "reg";
	public static final String S3_KEY_KEY = "s3key";
	public static final String S3_SKEY_KEY = "s3skey";
	public static final String KMS_KEY = "kms";
	public static final String CHG_TYPE_PREFIX = "chg_type_";
	public static final String SEQ_NO_PREFIX = "seq_no_";
	public static final String SEQ_NO2_PREFIX = "seq_no2_";

	protected boolean initialized = false;

	public static final String PKEY_HASH_KEY = "pkey_hash";
	public static final String REC_HASH_KEY = "rec_hash";
	public static final String CURR_FLAG_KEY = "curr_flag";

	protected long count;
	protected long processed;
	/**
	 * Both start at -1, which getMinId and getMaxId return until a subclass assigns a value.
	 */
	protected long minId = -1;
	protected long maxId = -1;

	protected String tableName;
	protected String sourceName;

	protected boolean cancelled = false;
	/**
	 * Set by buildPath to a digit from "0" to "7" naming the branch that built the last path. It
	 * is package-private, so same-package code can read it.
	 */
	String pathMode;


	/**
	 * factory method
	 * @param sourceName source name
	 * @return source driver object
	 */
	public static SourceConnector create(String sourceName) {
		// Only a driver value beginning with rds.sstore is recognised. The loader gets the whole
		// main target map through configure before its source name is set. Any other value raises
		// NO_DRIVER.
		Map usrOpt = ConfigKeys.getInstance().getMap(ConfigKeys.TARGET_SECTION, ConfigKeys.TARGET_MAIN);
		String driver = (String) usrOpt.get(ConfigKeys.DRIVER_KEY);
		SourceConnector obj = null;
		if (driver.startsWith("rds.sstore")) {
			obj = new SingleStoreLoader();
			obj.configure(usrOpt);
			obj.sourceName = sourceName;
		} else {
			throw new DatabaseException(ErrorCode.NO_DRIVER, "No driver for "+driver);
		}
		return obj;
	}

	/**
	 * Yields 1 only for the rds.emrfs driver; every other value, listed or not, gives 0.
	 */
	public static int getDriverMode() {
		Map usrOpt = ConfigKeys.getInstance().getMap(ConfigKeys.TARGET_SECTION, ConfigKeys.TARGET_MAIN);
		String driver = (String) usrOpt.get(ConfigKeys.DRIVER_KEY);
		if (driver.equals("rds.emrfs")) {
			return 1;
		} else if (driver.equals("rds.redshift") || driver.equals("rds.redmulti") || driver.equals("rds.redemrmulti")) {
			return 0;
		} else if (driver.equals("rds.snowflake") || driver.equals("rds.mssflake")) {
			return 0;
		} else if (driver.equals("rds.mssql")) {
			return 0;
		}
		return 0;
	}

	public long getCount() {
		return count;
	}
	
	public long getProcessed() {
		return processed;
	}

	public long getMinId() {
		return minId;
	}

	public long getMaxId() {
		return maxId;
	}

	/**
	 * Joins the configured database to the second name part in modes 0, 2 and 5; subclasses may
	 * override it.
	 */
	protected String getSeparator() {
		return "_";
	}
	
	/**
	 * When non-empty, stands in for a missing first name part, so buildPath takes the branches for
	 * names that have that part.
	 */
	protected String getPrefix() {
		return "";
	}

	/**
	 * Splits the source name into three parts. It then picks one of eight layouts from whether the
	 * first part, target schema, target database and use-schema flag are set, and records the
	 * choice in pathMode.
	 */
	public String buildPath(String fullTablename) {
		String database = ConfigKeys.getInstance().getString(ConfigKeys.TARGET_SECTION, ConfigKeys.TARGET_MAIN, ConfigKeys.TARGET_DB_KEY, "");
		String sep = getSeparator();
		String schema = ConfigKeys.getInstance().getString(ConfigKeys.TARGET_SECTION, ConfigKeys.TARGET_MAIN, ConfigKeys.TARGET_SCHEMA_KEY, "");
		String schemaFlag = ConfigKeys.getInstance().getString(ConfigKeys.TARGET_SECTION, ConfigKeys.TARGET_MAIN, ConfigKeys.USE_SCHEMA_KEY, "N");
		// Unless keep-case is enabled, the three settings are lowercased, so the flag test below
		// then matches y in either case.
		if (!ConfigKeys.isEnabled(ConfigKeys.CASE_GROUP, ConfigKeys.KEEP_CASE_KEY)) {
			database = database.toLowerCase();
			schema = schema.toLowerCase();
			schemaFlag = schemaFlag.toLowerCase();
		}
		String prefix = getPrefix();

		String[] ret = NameUtils.splitName(fullTablename);
		if (ret[0] == null && prefix.length() > 0) {
			ret[0] = prefix;
		}

		String result = null;
		if (ret[0] == null) {
			// dest tab = schema.table
			if (schema.length() > 0) {
				pathMode = "0";
				// With a schema set, the database, when present, becomes a prefix. Database dw and
				// schema stage give dw_stage. followed by the quoted third part when the separator
				// is the default _.
				result = (database.length() == 0 ? "" : database + sep) 
						+ schema + "." + quoteIdentifier(NameUtils.normalizeName(ret[2]));
			} else if (database.length() == 0) {
				// dest tab = db.table	
				pathMode = "1";
				result = quoteIdentifier(NameUtils.normalizeName(ret[1])) + "." + quoteIdentifier(NameUtils.normalizeName(ret[2]));
			} else {
				// dest tab = dst_schema."db_table"
				pathMode = "2";
				// Database and second part are normalized separately, joined by the separator,
				// then quoted as one identifier: dw and sales give one name built from dw_sales.
				result = quoteIdentifier(NameUtils.normalizeName(database) + sep + NameUtils.normalizeName(ret[1])) + "." + quoteIdentifier(NameUtils.normalizeName(ret[2]));
			}
		} else {
			if (schema.length() > 0) {
				pathMode = "3";
				result = schema + "." + quoteIdentifier(NameUtils.normalizeName(ret[2]));
			} else if (schemaFlag.equals("y")) {
				if (database.length() == 0) {
					// dest_tab = db.table	
					pathMode = "4";
					result = quoteIdentifier(NameUtils.normalizeName(ret[1])) + "." + quoteIdentifier(NameUtils.normalizeName(ret[2]));
				} else {
					// dest_tab = dst_db."db_table"
					pathMode = "5";
					// As in mode 2, the two parts are joined by the separator before quoting.
					result = quoteIdentifier(NameUtils.normalizeName(database) + sep + NameUtils.normalizeName(ret[1])) + "." + quoteIdentifier(NameUtils.normalizeName(ret[2]));
				}
			} else {
				// schema.table
				if (database.length() == 0) {
					// dst tab = schema_table
					pathMode = "6";
					// Modes 6 and 7 join with a literal underscore rather than getSeparator. In
					// mode 7 the database and first part are normalized together as one string.
					result = quoteIdentifier(NameUtils.normalizeName(ret[0]) + "_" + NameUtils.normalizeName(ret[1])) 
							+ "." + quoteIdentifier(NameUtils.normalizeName(ret[2]));
				} else {
					// dst tab = dst_db."db_schema_table"
					pathMode = "7";
					result = quoteIdentifier(NameUtils.normalizeName(database + "_" + ret[0]) + "_" + NameUtils.normalizeName(ret[1])) 
					+ "." + quoteIdentifier(NameUtils.normalizeName(ret[2]));
				}
			}
		}
		return result;
	}
	
	protected Map getSecondaryOptions() {
		return ConfigKeys.getInstance().getMap(ConfigKeys.TARGET_SECTION, ConfigKeys.TARGET_EXTRA);
	}
	
	protected Map getOptions() {
		return ConfigKeys.getInstance().getMap(ConfigKeys.TARGET_SECTION, ConfigKeys.TARGET_MAIN);
	}

	protected String getOption(String key) {
		return (String) getOptions().get(key);
	}
	
	/**
	 * A null list comes back unchanged. Otherwise each comma-separated name is normalized and
	 * quoted, and the results are rejoined with commas and no spaces.
	 */
	public String quoteColumns(String columns) {
		if (columns == null) {
			return columns;
		}
		String[] arr = columns.split(",");
		String ret = "";
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				ret += ",";
			}
			ret += quoteIdentifier(NameUtils.normalizeName(arr[i]));
		}
		return ret;
	}

	/**
	 * flags that target system allows concurrent table load
	 */
	public boolean supportsParallel() {
		// allows parallelism by default
		return true;
	}

	/**
	 * Only sets the flag; nothing here interrupts a load already in progress.
	 */
	public void cancelTask() {
		cancelled = true;
	}

	public TaskType getTaskType() {
		return TaskType.DAT_CLEAN;
	}
	
	/**
	 * load specified table
	 */
	public abstract void load(TableInfo tab, String rootDir, String bucket, String s3dir, String[] cols, 
			int numFiles, String md5Sum, LoadCallback acb);
	
	public abstract void loadSplit(TableInfo tm, String bucket, String s3dir, String tableKey, String keyColumn, 
				String[] cols, int numFiles, String md5Sum, String iamRole, LoadCallback acb);
	
	public abstract void loadSimple(TableInfo tm, String rootDir, String bucket, String s3folder);

	
}
