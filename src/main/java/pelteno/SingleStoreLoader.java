/*
 * Stages a batch of rows from an Avro dump file into a SingleStore table over JDBC, then applies
 * it to the target with set-based SQL statements. mergeLoad drives the work: it opens the shared
 * connection field, drops any leftover staging table, creates an empty staging copy of the target
 * and fills it with LOAD DATA LOCAL INFILE. It then optionally deletes or stamps target rows
 * missing from the batch and inserts batch rows whose keys are new. dropTableIfExists runs on that
 * shared connection, so it only works after mergeLoad has opened it, while loadAvroFile and
 * getParallelism open connections of their own. The sql field always holds the statement last
 * attempted, so the failure log can show it.
 */
package pelteno;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;

/**
 * SingleStore flavour of BaseLoader; every method here either overrides a base hook or is a helper
 * used by mergeLoad, and all state it touches (params, connection, sql, counters, column lists,
 * reservedWords) comes from inherited members.
 */
public class SingleStoreLoader extends BaseLoader {

    /**
     * Driver class name for SingleStore's JDBC driver, consumed by the base class when it loads
     * the driver before connecting.
     */
    @Override
    public String getDriverName() {
        return "com.singlestore.jdbc.Driver";
    }

    @Override
    public String buildConnectionUrl() {
        String port = params.get("port");
        String db = params.get("db");
        String options = params.get("options");
        // allowLocalInfile=true is required for the LOAD DATA LOCAL INFILE statement that
        // loadAvroFile issues; the connection attributes tag sessions with the product name and a
        // version of the form release + "b" + version, and any extra options follow with a leading
        // ampersand.
        return "jdbc:singlestore://"
            + params.get("host")
            + (( port == null || port.length() == 0 ) ? "" : ":" + port )
            + (( db == null || db.length() == 0 ) ? "" : "/" + db )
            + "?allowLocalInfile=true&connectionAttributes=program_name:"+ProductInfo.product+",program_version:"+ProductInfo.release+"b"+ProductInfo.version+""
            + (( options == null || options.length() == 0 ) ? "" : "&" + options )
            ;
    }

    /**
     * Returns the raw db parameter, which mergeLoad passes to setCatalog; it may be null if the
     * parameter was never set.
     */
    public String getDatabaseName() {
        return params.get("db");
    }

    /**
     * Picks a literal used as a column's default, matched on the upper-cased type name by prefix;
     * col.type must be non-null or toUpperCase throws. Numeric families give -1, DATE and
     * TIMESTAMP types give the epoch literal, and everything else, including unrecognised types,
     * gets a single-space string literal.
     */
    @Override
    public String getDefaultValue(ColumnInfo col)   {
        String type = col.type;
        // Upper-casing makes the tests case-insensitive, so int(11) and INT(11) both match the INT
        // prefix.
        String strType = type.toUpperCase();
        String retValue = "' '";

        // Prefix matching covers sized and related names: DECIMAL(10,2) matches DECIMAL and
        // INTEGER matches INT, both yielding -1.
        if(strType.startsWith("DECIMAL")
            ||strType.startsWith("NUMERIC")
            ||strType.startsWith("FLOAT")
            ||strType.startsWith("INT")
            ||strType.startsWith("BIGINT")
            ||strType.startsWith("NUMBER")
            ||strType.startsWith("DOUBLE")  )   {
            retValue = "-1";
        }
        else if (strType.equals("DATE")
        ||strType.startsWith("TIMESTAMP")) {
            // DATE must match exactly, so a type such as DATETIME skips this branch and falls
            // through to the single-space default, while any TIMESTAMP variant, e.g. TIMESTAMP(6),
            // takes the epoch literal.
            retValue = getEpochDateLiteral();
        }
        else if (strType.startsWith("CHAR")
            ||strType.startsWith("VARCHAR")
            ||strType.startsWith("BPCHAR"))     {
            // Assigns the same value retValue already starts with, so character types and every
            // unmatched type end with identical results.
            retValue = "' '";
        }
        return retValue;
    }

    /**
     * TO_DATE expression for midnight on 1970-01-01, built from a fixed string with an explicit
     * format mask, so it needs no parameters.
     */
    public String getEpochDateLiteral()   {
        return "TO_DATE('1970-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')";
    }

    /**
     * Maps a qualified name to the three-slot layout that dropTableIfExists passes to
     * DatabaseMetaData.getTables as catalog, schema pattern and table name pattern.
     */
    @Override
    public String[] splitQualifiedName(String qualifiedName) {
        String[] nodes = NameUtils.splitName(qualifiedName);
        // Returns string with three array elements
        // index [0] contains the database name
        // index [1] is always null
        // index [2] contains the table name
        String[] strs = new String[3];
        // Only nodes[1] and nodes[2] from NameUtils.splitName are used; the result therefore
        // depends on splitName always returning at least three elements.
        strs[0] = nodes[1];
        // A null schema pattern tells JDBC getTables not to narrow the search by schema, leaving
        // the catalog (database) and table name to do the matching.
        strs[1] = null;
        strs[2] = nodes[2];
        return strs;
    }

    /**
     * Merges one batch into the target table in a fixed order: open connection, drop stale staging
     * table, create empty staging table, bulk load the Avro file, optionally delete or stamp rows
     * absent from the batch, insert rows with new keys, drop the staging table, then run
     * afterMerge. Rows whose keys already exist in the target are not changed by the insert step.
     */
    @Override
    public void mergeLoad(TableInfo stTable, String key, String partition, String filter, String transforms,
            String[] columns, int batchID, String dumpFile, String where, ProgressMonitor progress) {
        // A non-null partition is rejected before any connection or file is opened, so nothing
        // needs cleaning up on this path.
        if (partition != null) {
            throw new LoaderException(ErrorCode.PARTITIONS_NOT_SUPPORTED,
                    "Partitions not supported in Snowflake");
        }

        try {
            // count accumulates affected rows across the sync and insert statements of this call,
            // so it must start at zero for each batch.
            count = 0;
            // The temporary file name is derived from the staging table's name and is handed to
            // both the Avro writer and prepareAvroFile below.
            String tempFileName = getTempFileName(stTable.getName());
            {
                // The writer supplies the output schema, output table, primary key, file path and
                // the isSupported flag that steer every later SQL statement.
                AvroFileWriter avroDumpFile = new AvroFileWriter(
                        AppContext.getConfig(), stTable, tempFileName, dumpFile);
                try {
                    sql = "Create Connection";
                    // The connection is stored in the shared field rather than a local, because
                    // dropTableIfExists and the finally block below both read that field.
                    connection = openConnection();

                    // Setting sql before each step means the failure log in the outer catch
                    // reports which step was running, even for steps that are not SQL.
                    sql = "Set DB to " + getDatabaseName();
                    connection.setCatalog(getDatabaseName());
                } catch (ReportedException e) {
                    // Already-reported errors pass through untouched; anything else is printed and
                    // wrapped as a connection error so callers see one error code for setup
                    // failures.
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new LoaderException(ErrorCode.CONNECTION_ERROR,
                            "Error creating connection", e);
                }
                // The staging name combines the output table and batch ID, e.g. output table
                // ORDERS with batchID 7 gives STX_ORDERS_7 in the output schema, so batches with
                // different IDs do not share a staging table.
                String tempTableName = "STX_" + avroDumpFile.getOutputTable() + "_" + batchID;
                String tempTableNameFull =
                    avroDumpFile.getOutputSchema() + "."+ tempTableName;
                // Removes a staging table left by an earlier run with the same batch ID, which
                // would otherwise make the CREATE TABLE below fail.
                dropTableIfExists(tempTableNameFull);
                {
                    // The file is prepared before any data SQL runs, so loadRecords and
                    // loadAvroFile below see it ready.
                    prepareAvroFile(tempFileName, avroDumpFile);
                    // Create the empty temp table
                    Statement stmt = connection.createStatement();
                    TableInfo loadcolumns = null;
                    // CREATE TABLE ... AS SELECT with an always-false filter copies the target's
                    // column definitions without rows, then adds op_ as a one-character string
                    // column, the meta column when the table has an effective date, and a sequence
                    // column whose type comes from the wide numeric literal 9999999999.
                    sql = "CREATE TABLE " + tempTableNameFull +"\n"
                            + getTableClause(avroDumpFile.getPrimaryKey())
                            + " AS\n"
                            + "SELECT 'X' op_,\n"
                            + StringUtil.formatList(selectColumns, "%", ",")
                            + (AppContext.hasEffectiveDate(stTable) ? (","+metaColumn+"\n") : "")
                            + ",9999999999 AS "+SEQ_NO_PREFIX+"\n"
                            + "FROM "+ avroDumpFile.getOutputSchema()
                            + "." + avroDumpFile.getOutputTable() + "\n"
                            + getEmptyFilter()
                            ;
                    // The row count from the CREATE is not used; updated is reassigned by the
                    // later statements before it is added to count.
                    int updated = stmt.executeUpdate(sql);
                    stmt.close();
                    // Load the avro file into the temp table
                    try {
                        // loadRecords describes the columns present in the temporary file, and
                        // that description decides which staging columns the LOAD DATA mapping
                        // fills.
                        loadcolumns = loadRecords( tempFileName);
                        // The load writes into the staging table on a separate connection inside
                        // loadAvroFile, and isSupported decides whether the last described column
                        // is skipped in the mapping.
                        loadAvroFile(
                                avroDumpFile.getOutputSchema() + "."
                                + tempTableName, avroDumpFile
                                .getFilePath(), loadcolumns, avroDumpFile.isSupported() );
                        AppContext.log(3, "Loaded data for "
                                + avroDumpFile.getOutputName());
                    } catch (Exception e) {
                        // Rethrows the same exception unchanged, so load failures reach the outer
                        // catch exactly as the load raised them.
                        throw e;
                    }
                    // A fresh statement is needed because the earlier one was closed after the
                    // CREATE.
                    stmt = connection.createStatement();
                    String keys = avroDumpFile.getPrimaryKey();
                    // A primary key is required because both the sync and insert statements match
                    // staging and target rows by key.
                    if (keys == null) {
                        throw new LoaderException(ErrorCode.PRIMARY_KEY_NOT_FOUND, "Primary key not found");
                    }
                    // Key names are stripped of quotes, upper-cased and re-joined with commas. For
                    // example, keys a,b give keyList "A,B". ks[0] is kept for the IS NULL test in the
                    // insert. The comparisons in the merge statements depend on the target's key
                    // columns matching these upper-cased names.
                    String[] ks = keys.split(",");
                    String keyList = "";
                    for(int i = 0; i < ks.length; i++) {
                        ks[i] = StringUtil.stripQuotes(ks[i]);
                        if (keyList.length() > 0) {
                            keyList = keyList + ",";
                        }
                        keyList = keyList + ks[i].toUpperCase();
                    }
                    // Sync of deletes is off unless the loader configuration sets it; the default
                    // is N.
                    String syncDeletes = ConfigKeys.getInstance().getString(
                            ConfigKeys.LOADER_SECTION, ConfigKeys.LOADER_GROUP,
                            ConfigKeys.SYNC_DELETES, "N");
                    // Only the exact string Y enables it, so y or Yes leave target rows untouched.
                    if(syncDeletes.equals("Y")) {
                        if (avroDumpFile.isSupported() ) {
                            // When isSupported is true, rows whose keys no longer appear in the
                            // batch are kept and only have timestampColumn set to
                            // CURRENT_TIMESTAMP; getMergeFilter appends further conditions that
                            // limit which target rows are considered.
                            sql = "UPDATE " + avroDumpFile.getOutputSchema() + "."
                                    + avroDumpFile.getOutputTable() + "\n"
                                    + "SET " + timestampColumn+ " = CURRENT_TIMESTAMP\n"
                                    + "WHERE ("+ StringUtil.formatCsv( keyList, "%", "," )+ ") NOT IN "
                                    + "(SELECT "+ StringUtil.formatCsv( keyList, "%", "," )
                                    + " FROM "+ tempTableNameFull + ")\n"
                                    + getMergeFilter(stTable, key, filter,
                                        transforms, columns, batchID, where, progress)
                                 ;
                        } else {
                            // When isSupported is false, target rows whose key tuple is absent
                            // from the staging table are physically deleted, again narrowed by
                            // getMergeFilter.
                            sql = "DELETE FROM "
                                    + avroDumpFile.getOutputSchema() + "."
                                    + avroDumpFile.getOutputTable() + " \n"
                                    + "WHERE ("+ StringUtil.formatCsv( keyList, "%", "," )+ ") NOT IN "
                                    + "(SELECT "+ StringUtil.formatCsv( keyList, "%", "," )
                                    + " FROM "+ tempTableNameFull + ")\n"
                                    + getMergeFilter(stTable, key, filter,
                                        transforms, columns, batchID, where, progress)
                                 ;
                        }
                        // Rows changed or removed by the sync step are counted together with the
                        // inserts that follow.
                        updated = stmt.executeUpdate(sql);
                        count += updated;
                    }
                    // Inserts only staging rows with no key match in the target: the LEFT OUTER
                    // JOIN leaves b columns NULL for unmatched rows, and testing the first key
                    // column for NULL selects exactly those.
                    if ( avroDumpFile.isSupported() ) {
                        // This variant also copies the staging row's meta column and writes
                        // loadTimestamp as a quoted literal into the last target column, so the
                        // target's column order must line up with selectColumns followed by those
                        // two.
                        sql = "INSERT INTO "
                                + avroDumpFile.getOutputSchema() + "."
                                + avroDumpFile.getOutputTable() + "\n"
                                + "SELECT " + StringUtil.formatList( selectColumns,
                                        "a.%", "," ) + ",a."+ metaColumn
                                        + ",'" + loadTimestamp + "'" + "\n"
                                + "FROM " + tempTableNameFull + " a\n"
                                + "LEFT OUTER JOIN "
                                        + avroDumpFile.getOutputSchema() + "." + avroDumpFile.getOutputTable()
                                        + " b\n" + "\t"
                                        + "ON  " + StringUtil.formatCsv( keyList, "a.% = b.%", "\n\tAND ")
                                        + "\n"
                                        + "WHERE b." + ks[0].toUpperCase() + " IS NULL";
                    } else {
                        // This variant copies only selectColumns, so the target's column order
                        // must match that list exactly.
                        sql = "INSERT INTO "
                                + avroDumpFile.getOutputSchema() + "."
                                + avroDumpFile.getOutputTable() + "\n"
                                + "SELECT " + StringUtil.formatList( selectColumns,
                                        "a.%", "," ) + "\n" + "FROM " + tempTableNameFull + " a\n"
                                + "LEFT OUTER JOIN "
                                        + avroDumpFile.getOutputSchema() + "."
                                        + avroDumpFile.getOutputTable() + " b\n"
                                + "\t" + "ON  " + StringUtil.formatCsv( keyList, "a.% = b.%", "\n\tAND " )
                                        + "\n" + "WHERE b." + ks[0].toUpperCase()
                                        + " IS NULL";
                    }

                    // The insert runs on the same statement as the sync step and its row count is
                    // added to the running total.
                    updated = stmt.executeUpdate(sql);
                    count += updated;
                    // insertRows is set from count, which at this point already includes any rows
                    // touched by the sync step, not only inserted rows.
                    insertRows = count;
                    stmt.close();

                     //Drop temp tables
                   dropTableIfExists(tempTableNameFull);

                   // afterMerge runs after the staging table is gone and receives the same filter
                   // arguments as getMergeFilter.
                   afterMerge(stTable, key, filter, transforms, columns, batchID, where, progress);

                    // rowsLoaded gets the same total as insertRows.
                    rowsLoaded = count;
                }
                // The output file is removed only after every SQL step succeeded; on any exception
                // this line is skipped.
                avroDumpFile.deleteOutput();
            }
        } catch (Exception e) {
            // Any failure in the merge is logged with the exception and a binary dump of the last
            // attempted statement from the shared sql field.
            AppContext.log(0, "Error(SDT319): Error " + e);
            AppContext.log(0, "Error(SDT319): bindump error "+StringUtil.binDump(sql));
            errorMessage = e.getMessage();
            // Reported exceptions keep their own type and code; all others are wrapped with the
            // unknown-error code and the message is also kept in errorMessage.
            throw e instanceof ReportedException ? (ReportedException) e : new LoaderException(ErrorCode.UNKNOWN_ERROR, errorMessage, e);
        } finally {
            // Runs on success and failure alike, so the shared connection opened above is always
            // released if it was opened.
            if (connection != null) {
                try {
                    closeConnection(connection);
                    // Clearing the field prevents later calls from reusing a closed connection; a
                    // failure while closing is only logged so it cannot mask the original error.
                    connection = null;
                } catch (Exception e) {
                    AppContext.log(0, "Error(RDT090): Error " + e);
                }
            }
        }

    }

    /**
     * Partitioned loading is not offered for this target, so every call throws immediately.
     */
    @Override
    public void loadPartitioned(TableInfo stTable, String key, String whereClause, String partition) {
        throw new LoaderException("Partitions not supported in SingleStore");
    }

    /**
     * Drops the named table only when database metadata shows it exists, using the shared
     * connection field, which must already be open as mergeLoad ensures. The name is expected in
     * the qualified form that splitQualifiedName accepts.
     */
    @Override
    public void dropTableIfExists(
            String tableName) {
        Statement stmt = null;
        try {
            // The statement is created first so the finally block below can close it whatever
            // happens during the lookup or drop.
            stmt = connection.createStatement();
            try {
                boolean found = false;
                // names supplies the catalog and table pattern for the metadata query, while
                // nameParts supplies the text compared against each returned row.
                String[] names = splitQualifiedName(tableName);
                String nameParts[] = tableName.split("\\.");
                DatabaseMetaData metaData = connection.getMetaData();
                String[] types = { "TABLE" };
                // JDBC table name patterns treat underscore and percent as wildcards, so names
                // like STX_ORDERS_7 can match other tables; the exact comparison in the loop keeps
                // only the intended one.
                ResultSet rs = metaData.getTables(names[0],
                        names[1], names[2], types);
                while (rs.next()) {
                    // tableName must contain a dot, otherwise nameParts[1] is out of range and the error
                    // is rethrown by the outer catch. Only the text after the first dot is
                    // compared, and the comparison is case-sensitive.
                    if (rs.getString("TABLE_NAME").equals(nameParts[1])) {
                        found = true;
                        break;
                    }
                }
                rs.close();
                // If no exact match is found, no DROP is issued and the call returns quietly after
                // a debug log entry.
                if (found) {
                    AppContext.debugLog("LDR", "RSL389", "Dropping table " + tableName);
                    sql = "DROP TABLE " + tableName;
                    stmt.executeUpdate(sql);
                    AppContext.debugLog("LDR", "RSL389", "Dropped table " + tableName);
                } else {
                    AppContext.debugLog("LDR", "RSL389", "Table exists "
                            + tableName);
                }
            } catch (SQLException e) {
                // SQL errors from the lookup or the drop are logged as information and swallowed,
                // so callers such as mergeLoad continue as if the table were gone.
                AppContext.log(1,"Info(RL797): Drop " + tableName + " caused " + e);
                return;
            } finally
            {
                // Closing the statement here covers the normal path, the found and not-found
                // paths, and the early return after an SQL error.
                stmt.close();
            }
        } catch (Throwable throwable) {
            // Any other error, including one thrown while closing the statement, propagates
            // unchecked through rethrow.
            throw rethrow(throwable);
        }
    }

    /**
     * Estimates parallelism from the cluster size on a connection of its own, closed automatically
     * with its statement by try-with-resources. Any error returns the fallback 9999.
     */
    @Override
    public int getParallelism() {
        int parallelism = 9999;

        try (Connection conn = openConnection(); Statement stmt = conn.createStatement()) {
            // Adds up the CPUs of all nodes whose type is LEAF in the information_schema view.
            sql = "SELECT SUM(num_cpus)\n" +
                    "FROM information_schema.mv_nodes\n" +
                    "WHERE type = 'LEAF'";
            ResultSet rs = stmt.executeQuery(sql);

            if (rs.next()) {
                // Divides total leaf CPUs by 8 using integer division, e.g. 4 leaves with 16 CPUs
                // each give 64 / 8 = 8, and 5 total CPUs give 0. A NULL sum is read by getInt as
                // 0, which also yields 0.
                parallelism = rs.getInt(1) / 8;
            }

            // Clean up
            rs.close();

            return parallelism;

        } catch (Exception e) {
            // Errors are not logged or rethrown; the caller only sees the same 9999 used when no
            // row comes back.
            return 9999;
        }
    }


    /**
     * Bulk-loads the Avro file into the staging table with LOAD DATA LOCAL INFILE, mapping each
     * Avro field to the column of the same name. canDelete drops the last described column from
     * the mapping, and op_ and seq_no_ are always mapped.
     */
    private
    void loadAvroFile(String tempLocation,
            String fileName, TableInfo load, boolean canDelete) {
        try {
            StringBuilder cols = new StringBuilder();
            // limit is how many described columns are mapped, e.g. five columns with canDelete
            // true give 4, so the fifth is skipped.
            int limit = load.columns.size() - (canDelete ? 1 : 0);
            // op_ is mapped first, which also means the builder is never empty and every later
            // column is preceded by a comma.
            cols.append("`op_` <- %::op_");
            int i = 0;
            for (ColumnInfo col : (List<ColumnInfo>) load.columns) {
                if (cols.length() > 0) {
                    cols.append(",");
                }
                // Each mapping has the form `name` <- %::name, backquoting the staging column
                // while reading the Avro field by the same name.
                cols.append("`"+col.name+"`" + " <- %::"+ col.name );
                // The break is checked after appending, so at least one described column is always
                // mapped when the list is non-empty, even when limit is zero or negative.
                if (++i >= limit) {
                    break;
                }
            }
            // Sequence number goes last
            cols.append(",`seq_no_` <- %::seq_no_");

            // This load uses its own connection, separate from the shared field, so mergeLoad's
            // connection stays open and unaffected.
            Connection conn = openConnection();
            // The file name and table are concatenated into the statement text; the LOCAL form
            // requires the allowLocalInfile flag set in buildConnectionUrl.
            sql = "LOAD DATA LOCAL INFILE '" + fileName +"' INTO TABLE " + tempLocation + " FORMAT AVRO (" + cols + ")";
            // The try-with-resources closes both the statement and this load's connection once the
            // load and commit finish or fail.
            try (conn; Statement stmt = conn.createStatement()) {
                stmt.executeUpdate( sql );
                // Committing here makes the loaded rows visible before mergeLoad's own connection
                // reads the staging table.
                conn.commit();
            }


        } catch (Throwable throwable) {
            // Checked and unchecked failures alike propagate to mergeLoad without being wrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Extra table clause inserted after the staging table name in mergeLoad's CREATE statement; it
     * is empty here, and subclasses can return key-based text instead.
     */
    protected String getTableClause(String key) {
        return "";
    }

    /**
     * A condition that is never true, so mergeLoad's CREATE ... AS SELECT copies column
     * definitions but no rows.
     */
    protected String getEmptyFilter() {
        return "WHERE 1 = 2";
    }

    /**
     * Makes a column name usable in SQL when it collides with a reserved word: with the
     * quote-reserved-words setting Y it is wrapped in backquotes, otherwise an underscore is
     * appended. For example, order becomes `order` or order_, while a non-reserved name such as
     * amount is returned unchanged.
     */
    @Override
    public String quoteIdentifier(String colName) {
        // The reserved-word set is built once, on first use, from getReservedWords and then reused
        // for every later call.
        if (reservedWords == null) {
            reservedWords = new HashSet<String>();
            String[] words = getReservedWords();
            for (int i = 0; i < words.length; i++) {
                reservedWords.add(words[i].toUpperCase());
            }
        }
        // Both the stored words and the looked-up name are upper-cased, so Order, order and ORDER
        // are all treated as reserved.
        if(reservedWords.contains(colName.toUpperCase()))
        {
            String quoteReserved = (ConfigKeys.
                    getInstance().getString(ConfigKeys.LOADER_SECTION,ConfigKeys.LOADER_GROUP,
                            ConfigKeys.QUOTE_RESERVED_WORDS, "N"));
            // The configured value is lower-cased first, so both Y and y enable quoting; the
            // default N appends an underscore.
            if(quoteReserved.toLowerCase().equals("y"))
                return "`"+colName+"`";
            else
                return colName + "_";
        }
        return colName;
    }

    /**
     * Reserved words and built-in names for SingleStore, read once by quoteIdentifier to fill its
     * lookup set.
     */
    @Override
    protected String[] getReservedWords() {
        // A new array is built on each call; quoteIdentifier calls this only while its set is
        // still null.
        return new String[] {
               "_2PC",
               "ABI",
               "ABORT",
               "ABS",
               "ACCOUNT",
               "ACOS",
               "ACTION",
               "ACTIVATE",
               "ADD",
               "ADDDATE",
               "ADDTIME",
               "AES_DECRYPT",
               "AES_ENCRYPT",
               "AFTER",
               "AGAINST",
               "AGGREGATE",
               "AGGREGATES",
               "AGGREGATOR",
               "AGGREGATOR_ID",
               "AGGREGATOR_PLAN_HASH",
               "AGGREGATORS",
               "ALGORITHM",
               "ALL",
               "ALTER",
               "ANALYZE",
               "AND",
               "ANTI_JOIN",
               "ANY_VALUE",
               "APPROX_COUNT_DISTINCT",
               "APPROX_COUNT_DISTINCT_ACCUMULATE",
               "APPROX_COUNT_DISTINCT_COMBINE",
               "APPROX_COUNT_DISTINCT_ESTIMATE",
               "APPROX_GEOGRAPHY_INTERSECTS",
               "APPROX_PERCENTILE",
               "ARGHISTORY",
               "ARRANGE",
               "ARRANGEMENT",
               "ARRAY",
               "AS",
               "ASC",
               "ASCII",
               "ASENSITIVE",
               "ASIN",
               "ASM",
               "AST",
               "ASYNC",
               "AT",
               "ATAN",
               "ATAN2",
               "ATTACH",
               "ATTRIBUTE",
               "AUTHORIZE",
               "AUTO",
               "AUTO_INCREMENT",
               "AUTO_REPROVISION",
               "AUTOSTATS",
               "AUTOSTATS_CARDINALITY_MODE",
               "AUTOSTATS_ENABLED",
               "AUTOSTATS_HISTOGRAM_MODE",
               "AUTOSTATS_SAMPLING",
               "AVAILABILITY",
               "AVG",
               "AVG_ROW_LENGTH",
               "AVRO",
               "AZURE",
               "BACKGROUND",
               "BACKGROUND_MERGER",
               "_BACKGROUND_THREADS_FOR_CLEANUP",
               "BACKTRACE",
               "BACKUP",
               "BACKUP_HISTORY",
               "BACKUP_ID",
               "BASE64",
               "BASIC",
               "BATCH",
               "BATCHES",
               "BATCH_INTERVAL",
               "_BATCH_SIZE_LIMIT",
               "BEFORE",
               "BEGIN",
               "_BEGIN_SUBPARTITION",
               "BETWEEN",
               "BIGINT",
               "BIN",
               "BINARY",
               "_BINARY",
               "BIT",
               "BIT_AND",
               "BIT_COUNT",
               "BIT_OR",
               "BIT_XOR",
               "BLOB",
               "BLOBCACHE",
               "BM25",
               "BM25_GLOBAL",
               "BOOL",
               "BOOLEAN",
               "BOOTSTRAP",
               "BOTH",
               "BOTTOMLESS",
               "BOTTOMLESS_PLANCACHE",
               "BREAK",
               "BROKEN",
               "_BT",
               "BSON",
               "BSON_ARRAY_CONTAINS_BSON",
               "BSON_ARRAY_PUSH",
               "BSON_ARRAY_SLICE",
               "BSON_BUILD_ARRAY",
               "BSON_BUILD_OBJECT",
               "BSON_COMPARE",
               "BSON_EXCLUDE_MASK",
               "BSON_EXTRACT_ALL_BSON",
               "BSON_EXTRACT_BIGINT",
               "BSON_EXTRACT_BINARY",
               "BSON_EXTRACT_BOOL",
               "BSON_EXTRACT_BSON",
               "BSON_EXTRACT_DATETIME",
               "BSON_EXTRACT_DOUBLE",
               "BSON_EXTRACT_STRING",
               "BSON_GET_TYPE",
               "BSON_INCLUDE_MASK",
               "BSON_LENGTH",
               "BSON_MATCH_ANY",
               "BSON_MATCH_ANY_EXISTS",
               "BSON_MERGE",
               "BSON_NORMALIZE",
               "BSON_NORMALIZE_ASC",
               "BSON_NORMALIZE_DESC",
               "BSON_NORMALIZE_NO_ARRAY",
               "BSON_SET_BSON",
               "BSON_UPDATE",
               "BTREE",
               "BUCKET",
               "BUCKET_COUNT",
               "BY",
               "BYTE",
               "BYTE_LENGTH",
               "CACHE",
               "CALL",
               "CALL_FOR_PIPELINE",
               "CALLFUNC",
               "CANONICAL",
               "CASCADE",
               "CASE",
               "CAST",
               "CATALOG",
               "CATALOGS",
               "CDC",
               "CEIL",
               "CEILING",
               "CHAIN",
               "CHANGE",
               "CHAR",
               "CHARACTER",
               "CHARACTER_LENGTH",
               "CHAR_LENGTH",
               "CHARSET",
               "CHECK",
               "_CHECK_CAN_CONNECT",
               "_CHECK_CONSISTENCY",
               "_CHECK_PITR",
               "CHECKSUM",
               "_CHECKSUM",
               "CLEANUP",
               "CLEAR",
               "_CLEAR_LEAKED_BLOBS",
               "CLIENT",
               "CLIENT_FOUND_ROWS",
               "CLONE",
               "CLOUD",
               "CLUSTER",
               "CLUSTERED",
               "CNF",
               "COALESCE",
               "COEFFICIENT",
               "COERCIBILITY",
               "COLLATE",
               "COLLATION",
               "COLLECT",
               "COLLOCATED",
               "COLUMN",
               "COLUMN_FORMAT",
               "COLUMNAR",
               "COLUMNS",
               "COLUMNSTORE",
               "COLUMNSTORE_SEGMENT_ROWS",
               "COMMENT",
               "COMMIT",
               "_COMMIT_LOG_TAIL",
               "_COMMIT_TIMESTAMP",
               "COMMITTED",
               "COMPACT",
               "COMPILE",
               "COMPRESSED",
               "COMPRESSION",
               "COMPUTE",
               "COMPUTEID",
               "CONCAT",
               "CONCAT_WS",
               "CONCURRENT",
               "CONDITION",
               "CONNECTION",
               "CONNECTION_ADMIN",
               "CONNECTION_ID",
               "CONNECTIONS",
               "CONFIG",
               "CONSTRAINT",
               "CONTINUE",
               "_CONTINUE_REPLAY",
               "CONV",
               "CONVERT",
               "CONVERT_TZ",
               "COPY",
               "COPYMERGE",
               "_CORE",
               "CORRELATION",
               "CORRELATE",
               "COS",
               "COT",
               "COUNT",
               "CREATE",
               "CREDENTIALS",
               "CROSS",
               "CUBE",
               "CSV",
               "CUME_DIST",
               "CURDATE",
               "CURRENT",
               "CURRENT_DATE",
               "CURRENT_SECURITY_GROUPS",
               "CURRENT_SECURITY_ROLES",
               "CURRENT_TIME",
               "CURRENT_TIMESTAMP",
               "CURRENT_USER",
               "CURSOR",
               "CURTIME",
               "DATA",
               "DATABASE",
               "DATABASES",
               "DATE",
               "DATE_ADD",
               "DATEDIFF",
               "DATE_FORMAT",
               "DATE_SUB",
               "DATE_TRUNC",
               "DATETIME",
               "DAY",
               "DAY_HOUR",
               "DAY_MICROSECOND",
               "DAY_MINUTE",
               "DAYNAME",
               "DAYOFMONTH",
               "DAYOFWEEK",
               "DAYOFYEAR",
               "DAY_SECOND",
               "_DDL",
               "DEACTIVATE",
               "DEBUG",
               "_DEBUGCTL",
               "DEC",
               "DECIMAL",
               "DECLARE",
               "DECODE",
               "DEEP",
               "DEFAULT",
               "DEFINED",
               "DEFINER",
               "DEGREES",
               "DELAYED",
               "DELAY_KEY_WRITE",
               "DELETE",
               "DELTA_STREAM",
               "DENSE_RANK",
               "DESC",
               "DESCRIBE",
               "DESCRIPTION",
               "DESERIALIZE",
               "DESTROY",
               "DETACH",
               "DETACHED",
               "DETERMINISTIC",
               "DIFFERENTIAL",
               "DIRECTORY",
               "DISABLE",
               "DISCARD",
               "_DISCONNECT",
               "DISK",
               "DISTINCT",
               "DISTINCTROW",
               "DISTRIBUTED_JOINS",
               "DIV",
               "DO",
               "DOT_PRODUCT",
               "DOUBLE",
               "DOWNLOAD",
               "DROP",
               "DROPPED",
               "_DROP_PROFILE",
               "_DRAIN_CONNECTIONS",
               "DSTREE",
               "DUAL",
               "DUMP",
               "DUPLICATE",
               "DURATION_THRESHOLD_MS",
               "DYNAMIC",
               "EACH",
               "EARLIEST",
               "_EAT_MEMORY",
               "ECHO",
               "ELECTION",
               "ELSE",
               "ELSEIF",
               "ELT",
               "ENABLE",
               "ENABLE_OVERWRITE",
               "ENCLOSED",
               "END",
               "_END_SUBPARTITION",
               "ENGINE",
               "ENGINES",
               "ENSURE_ONLINE_NODES",
               "ENSURE_PARTITION_SAFETY",
               "ENUM",
               "ERRORS",
               "ERROR_IF_GREATER_THAN_1",
               "ESCAPED",
               "ESTIMATE",
               "EUCLIDEAN_DISTANCE",
               "EVENT",
               "EVENTS",
               "_EVICT",
               "EXCEPT",
               "EXECUTE",
               "_EXECUTE_IMMEDIATE",
               "EXISTS",
               "EXIT",
               "EXP",
               "EXPLAIN",
               "EXPORT",
               "EXTENDED",
               "EXTENSION",
               "EXTENSIONS",
               "EXTERNAL",
               "EXTERNAL_HOST",
               "EXTERNAL_PORT",
               "EXTRACT",
               "EXTRACTOR",
               "EXTRACTORS",
               "EGRESS",
               "EXTRA_JOIN",
               "_FAILOVER",
               "FAILED",
               "FAILED_LOGIN_ATTEMPTS",
               "FAILURE",
               "FALSE",
               "FAULT",
               "FETCH",
               "FIELD",
               "FIELDS",
               "FILE",
               "FILES",
               "FILL",
               "FIRST",
               "FIRST_VALUE",
               "FIX_ALTER",
               "FIX_FULLTEXT",
               "FIXED",
               "F32",
               "F64",
               "FLOAT",
               "FLOAT4",
               "FLOAT8",
               "FLOOR",
               "FLUSH",
               "FOLLOWING",
               "FOR",
               "FORCE",
               "FORCE_COMPILED_MODE",
               "FORCE_INTERPRETER_MODE",
               "FOREGROUND",
               "FOREIGN",
               "FORMAT",
               "FORWARD",
               "FOUND_ROWS",
               "FREQ",
               "FROM",
               "FROM_BASE64",
               "FROM_DAYS",
               "FROM_UNIXTIME",
               "FS",
               "_FSYNC",
               "FULL",
               "FULLTEXT",
               "FUNCTION",
               "FUNCTIONS",
               "GC",
               "GCS",
               "GET_FORMAT",
               "_GC",
               "_GCX",
               "GENERATE",
               "GEOGRAPHY",
               "GEOGRAPHY_AREA",
               "GEOGRAPHY_CONTAINS",
               "GEOGRAPHY_DISTANCE",
               "GEOGRAPHY_INTERSECTS",
               "GEOGRAPHY_LATITUDE",
               "GEOGRAPHY_LENGTH",
               "GEOGRAPHY_LONGITUDE",
               "GEOGRAPHYPOINT",
               "GEOGRAPHY_POINT",
               "GEOGRAPHY_WITHIN_DISTANCE",
               "GEOMETRY",
               "GEOMETRY_AREA",
               "GEOMETRY_CONTAINS",
               "GEOMETRY_DISTANCE",
               "GEOMETRY_FILTER",
               "GEOMETRY_INTERSECTS",
               "GEOMETRY_LENGTH",
               "GEOMETRYPOINT",
               "GEOMETRY_POINT",
               "GEOMETRY_WITHIN_DISTANCE",
               "GEOMETRY_X",
               "GEOMETRY_Y",
               "GIN",
               "GLOBAL",
               "GLUE",
               "GRANT",
               "GRANTS",
               "GREATEST",
               "GROUP",
               "GROUPING",
               "GROUPS",
               "GROUP_CONCAT",
               "GROW",
               "GVN",
               "GZIP",
               "HADOOP",
               "HANDLE",
               "HARD_CPU_LIMIT_PERCENTAGE",
               "HASH",
               "HAS_TEMP_TABLES",
               "HAVING",
               "HDFS",
               "HEARTBEAT_NO_LOGGING",
               "HEX",
               "HIGHLIGHT",
               "HIGH_PRIORITY",
               "HIVE",
               "HOLD",
               "HOLDING",
               "HOST",
               "HOSTS",
               "HOUR",
               "HOUR_MICROSECOND",
               "HOUR_MINUTE",
               "HOUR_SECOND",
               "HTTP",
               "I8",
               "I16",
               "I32",
               "I64",
               "ICEBERG",
               "IDENTIFIED",
               "IF",
               "IFNULL",
               "IGNORE",
               "IMPORT",
               "IN",
               "INCREMENTAL",
               "INDEX",
               "INDEXES",
               "INDEX_OPTIONS",
               "INET_ATON",
               "INET_NTOA",
               "INET6_ATON",
               "INET6_NTOA",
               "INFER",
               "INFERRED",
               "INFILE",
               "_INIT_PROFILE",
               "INIT",
               "INITCAP",
               "INITIALIZE",
               "INJECT",
               "INNER",
               "INOUT",
               "INSENSITIVE",
               "INSERT",
               "INSERT_METHOD",
               "INSTANCE",
               "INSTR",
               "INT",
               "INT1",
               "INT2",
               "INT3",
               "INT4",
               "INT8",
               "INTEGER",
               "_INTERNAL_DYNAMIC_TYPECAST",
               "_INTERNAL_FIRST_COLUMN",
               "_INTERNAL_TEXT_TO_JSON",
               "INTERPRETER_MODE",
               "INTERSECT",
               "INTERVAL",
               "INTO",
               "INVOKER",
               "IS",
               "IS_BSON_NULL",
               "_IS_DELETED",
               "ISNULL",
               "ISNUMERIC",
               "ISOLATION",
               "ITERATE",
               "JAVA",
               "JOIN",
               "JSON",
               "JSON_AGG",
               "JSON_ARRAY_CONTAINS_DOUBLE",
               "JSON_ARRAY_CONTAINS_JSON",
               "JSON_ARRAY_CONTAINS_STRING",
               "JSON_ARRAY_PUSH_DOUBLE",
               "JSON_ARRAY_PUSH_JSON",
               "JSON_ARRAY_PUSH_STRING",
               "JSON_BUILD_OBJECT",
               "JSON_BUILD_ARRAY",
               "JSON_DELETE_KEY",
               "JSON_EXCLUDE_MASK",
               "JSON_EXTRACT",
               "JSON_EXTRACT_DOUBLE",
               "JSON_EXTRACT_JSON",
               "JSON_EXTRACT_STRING",
               "JSON_EXTRACT_BIGINT",
               "JSON_GET_TYPE",
               "JSON_INCLUDE_MASK",
               "JSON_LENGTH",
               "JSON_KEYS",
               "JSON_MATCH_ANY",
               "JSON_MATCH_ANY_EXISTS",
               "JSON_MERGE_PATCH",
               "JSON_SET_DOUBLE",
               "JSON_SET_JSON",
               "JSON_SET_STRING",
               "JSON_SPLICE_DOUBLE",
               "JSON_SPLICE_JSON",
               "JSON_SPLICE_STRING",
               "KAFKA",
               "KEY",
               "KEY_BLOCK_SIZE",
               "KEYS",
               "KILL",
               "KILLALL",
               "LAG",
               "LAST",
               "_LAST_COMMIT_TIMESTAMP",
               "LAST_DAY",
               "LAST_INSERT_ID",
               "LAST_VALUE",
               "LATERAL",
               "LATEST",
               "LCASE",
               "LEAD",
               "LEADING",
               "LEAF",
               "LEAST",
               "LEAVE",
               "LEAVES",
               "LEFT",
               "LENGTH",
               "LEVEL",
               "LICENSE",
               "LIKE",
               "LIMIT",
               "LIMITS",
               "LINES",
               "LINK",
               "LINKS",
               "LLVM",
               "LN",
               "LOAD",
               "LOADDATA_WHERE",
               "_LOAD",
               "LOCAL",
               "LOCALTIME",
               "LOCALTIMESTAMP",
               "LOCATE",
               "LOCATION",
               "LOCK",
               "LOCKFREE",
               "LOG",
               "LOG10",
               "LOG2",
               "LONG",
               "LONGBLOB",
               "LONGTEXT",
               "LOOP",
               "LOWER",
               "LOW_PRIORITY",
               "LPAD",
               "_LS",
               "LTRIM",
               "LZ4",
               "MANAGEMENT",
               "_MANAGEMENT_THREAD",
               "MASTER",
               "MATCH",
               "MATCH_ELEMENTS",
               "MATCH_PARAM_BIGINT_STRICT",
               "MATCH_PARAM_BINARY_STRICT",
               "MATCH_PARAM_BOOL_STRICT",
               "MATCH_PARAM_BSON",
               "MATCH_PARAM_DATETIME_STRICT",
               "MATCH_PARAM_DOUBLE_STRICT",
               "MATCH_PARAM_JSON",
               "MATCH_PARAM_STRING_STRICT",
               "MATERIALIZED",
               "MAX",
               "MAXVALUE",
               "MAX_CONCURRENCY",
               "MAX_ERRORS",
               "MAX_OFFSETS_PER_BATCH_PARTITION",
               "MAX_PARTITIONS_PER_BATCH",
               "MAX_QUEUE_DEPTH",
               "MAX_RETRIES_PER_BATCH_PARTITION",
               "MAX_ROWS",
               "MBC",
               "MD5",
               "MPL",
               "MEDIAN",
               "MEDIUMBLOB",
               "MEDIUMINT",
               "MEDIUMTEXT",
               "MEMBER",
               "MEMO",
               "MEMORY",
               "MEMORY_PERCENTAGE",
               "MEMSQL",
               "MEMSQL_DESERIALIZE",
               "MEMSQL_IMITATING_KAFKA",
               "MEMSQL_SERIALIZE",
               "MERGE",
               "METADATA",
               "METADATA_ONLY",
               "METRICS",
               "MICROSECOND",
               "MIDDLEINT",
               "MIGRATE",
               "MILESTONE",
               "MIN",
               "MIN_ROWS",
               "MINUS",
               "MINUTE",
               "MINUTE_MICROSECOND",
               "MINUTE_SECOND",
               "MOD",
               "MODE",
               "MODEL",
               "MODIFIES",
               "MODIFY",
               "MONGODB",
               "MONTH",
               "MONTHNAME",
               "MONTHS_BETWEEN",
               "MOVE",
               "MYSQL",
               "NAMES",
               "NAMED",
               "NAMESPACE",
               "NATIONAL",
               "NATURAL",
               "NCHAR",
               "NO",
               "NODE",
               "NONE",
               "NO_QUERY_REWRITE",
               "NOPARAM",
               "NOT",
               "NOW",
               "NO_WRITE_TO_BINLOG",
               "NORELY",
               "NTH_VALUE",
               "NTILE",
               "NULL",
               "NULLCOLS",
               "NULLIF",
               "NULLS",
               "NUMERIC",
               "NVARCHAR",
               "OBJECT",
               "OBSERVE",
               "OCTET_LENGTH",
               "OFF",
               "OFFLINE",
               "OFFSET",
               "OFFSETS",
               "ON",
               "ONLINE",
               "ONLY",
               "OPEN",
               "OPTIMIZATION",
               "OPTIMIZE",
               "OPTIMIZER",
               "OPTIMIZER_STATE",
               "OPTION",
               "OPTIONALLY",
               "OPTIONS",
               "OR",
               "ORDER",
               "ORDERED_SERIALIZE",
               "ORPHAN",
               "OUT",
               "OUTBOUND",
               "OUT_OF_ORDER",
               "OUTER",
               "OUTFILE",
               "OVER",
               "OVERWRITE",
               "PACK_KEYS",
               "PAIRED",
               "PARQUET",
               "PARTITION",
               "PARTITION_ID",
               "PARTITION_ROW_ID",
               "PARTITIONING",
               "PARTITIONS",
               "PASSWORD",
               "PASSWORD_LOCK_TIME",
               "PARSER",
               "PAUSE",
               "_PAUSE_REPLAY",
               "PERCENT_RANK",
               "PERCENTILE_CONT",
               "PERCENTILE_DISC",
               "PERIODIC",
               "PERSISTED",
               "PI",
               "PIN",
               "PIPELINE",
               "PIPELINES",
               "PIVOT",
               "PLAN",
               "PLANCACHE",
               "METRIC",
               "PLUGINS",
               "POOL",
               "POOLS",
               "PORT",
               "POSITION",
               "POW",
               "POWER",
               "PRE_REWRITE",
               "PRECEDING",
               "PRECISION",
               "PREPARE",
               "PRIMARY",
               "PRIVILEGES",
               "PROCEDURE",
               "PROCEDURES",
               "PROCESS",
               "PROCESSLIST",
               "PROFILE",
               "PROFILES",
               "PROJECTION",
               "PROJECTIONS",
               "PROMETHEUS_EXPORTER",
               "PROMOTE",
               "PROXY",
               "PURGE",
               "QUARTER",
               "QUERIES",
               "QUERY",
               "QUERY_COMPLETION",
               "QUERY_MEMORY_PERCENTAGE",
               "QUERY_TEXT",
               "QUERY_TIMEOUT",
               "QUEUE",
               "RADIANS",
               "RAND",
               "RANGE",
               "RANGE_SEARCH_OPTIONS",
               "RANK",
               "READ",
               "_READ",
               "READS",
               "REAL",
               "REBALANCE",
               "RECORD",
               "RECURSIVE",
               "REDUCE",
               "REDUCE_ACC",
               "REDUCE_INDEX",
               "REDUCE_VALUE",
               "REDUNDANCY",
               "REDUNDANT",
               "REFERENCE",
               "REFERENCES",
               "REGEXP",
               "REGEXP_MATCH",
               "REGISTRY",
               "RELEASE",
               "RELOAD",
               "RELY",
               "REMOTE",
               "REMOVE",
               "RENAME",
               "REOPTIMIZE",
               "REPAIR",
               "_REPAIR_TABLE",
               "REPEAT",
               "REPEATABLE",
               "_REPL",
               "_REPROVISIONING",
               "REPLACE",
               "REPLICATE",
               "REPLICATING",
               "REPLICATION",
               "REPRO",
               "REPRODUCTION",
               "DURABILITY",
               "REQUIRE",
               "RESOURCE",
               "RESOURCE_POOL",
               "RESET",
               "RESTART",
               "RESTORE",
               "RESTRICT",
               "RESULT",
               "_RESURRECT",
               "RETRY",
               "RETURN",
               "RETURNS",
               "REVERSE",
               "REVOKE",
               "RG_POOL",
               "RIGHT",
               "RIGHT_ANTI_JOIN",
               "RIGHT_SEMI_JOIN",
               "RIGHT_STRAIGHT_JOIN",
               "RLIKE",
               "ROLE",
               "ROLES",
               "ROLLBACK",
               "ROLLUP",
               "ROOT",
               "ROUND",
               "ROUTINE",
               "ROW",
               "ROWDAT_1",
               "ROW_COUNT",
               "ROW_FORMAT",
               "ROW_NUMBER",
               "ROWS",
               "ROWSTORE",
               "ROWTYPE",
               "RPAD",
               "_RPC",
               "RTRIM",
               "RUNNING",
               "S3",
               "SAFE",
               "SAMPLE",
               "SAVE",
               "SAVEPOINT",
               "SCALAR",
               "SCHEMA",
               "SCHEMAS",
               "SCHEMA_BINDING",
               "SEARCH_OPTIONS",
               "SECOND",
               "SECOND_MICROSECOND",
               "SECRET",
               "SEC_TO_TIME",
               "SECURITY",
               "SELECT",
               "SEMI_JOIN",
               "SEGMENT_ID",
               "_SEND_THREADS",
               "_SET_QUERIABLE",
               "SENSITIVE",
               "SEPARATOR",
               "SERIAL",
               "SERIALIZABLE",
               "SERIALIZE",
               "SERIES",
               "SERVICE",
               "SERVICE_USER",
               "SESSION",
               "SESSION_USER",
               "SET",
               "SECURITY_LISTS_INTERSECT",
               "SHA",
               "SHALLOW",
               "SHALLOW_COPY_TABLE",
               "SHA1",
               "SHA2",
               "SHARD",
               "SHARDED",
               "SHARDED_ID",
               "SHARE",
               "SHOW",
               "SHUTDOWN",
               "SIGMOID",
               "SIGN",
               "SIGNAL",
               "SITE",
               "SIGNED",
               "SIMULATE",
               "SIN",
               "SIZE",
               "SKIP",
               "SKIPPED_BATCHES",
               "SLAVE",
               "_SLAVES",
               "SLEEP",
               "_SLEEP",
               "SMALLINT",
               "SNAPSHOT",
               "_SNAPSHOT",
               "_SNAPSHOTS",
               "SNOWFLAKE",
               "SOFT_CPU_LIMIT_PERCENTAGE",
               "SONAME",
               "SORT",
               "SPARSE",
               "SPATIAL",
               "SPATIAL_CHECK_INDEX",
               "SPECIFIC",
               "SPLIT",
               "SQL",
               "SQL_BIG_RESULT",
               "SQL_BUFFER_RESULT",
               "SQL_CACHE",
               "SQL_CALC_FOUND_ROWS",
               "SQLEXCEPTION",
               "SQL_MODE",
               "SQL_NO_CACHE",
               "SQL_NO_LOGGING",
               "SQL_SMALL_RESULT",
               "SQLSTATE",
               "SQLWARNING",
               "SQRT",
               "SSL",
               "SSL_RELOAD",
               "STAGE",
               "START",
               "_START_TIMESTAMP",
               "STARTING",
               "STATE",
               "STATISTICS",
               "_STATEMENT",
               "STATS",
               "STATUS",
               "STD",
               "STDDEV",
               "STDDEV_POP",
               "STDDEV_SAMP",
               "STOP",
               "STOP_ON_ERROR",
               "STORAGE",
               "STORAGEID",
               "STR_TO_DATE",
               "STRAIGHT_JOIN",
               "STRING",
               "SUBDATE",
               "SUB_PARTITIONS",
               "SUBSTR",
               "SUBSTRING",
               "SUBSTRING_INDEX",
               "SUCCESS",
               "SUM",
               "SUPER",
               "SYNC_SNAPSHOT",
               "SYNC",
               "_SYNC",
               "_SYNC2",
               "_SYNC_PARTITIONS",
               "_SYNC_PLANS",
               "_UPDATE_PERMISSIONS_CACHE",
               "_SYNC_SNAPSHOT",
               "SYNCHRONIZE",
               "SYSTEM_VARIABLES_ADMIN",
               "SYS_GUID",
               "TABLE",
               "TABLE_CHECKSUM",
               "TABLES",
               "TABLESPACE",
               "TAGS",
               "TAIL",
               "TAN",
               "TARGET_SIZE",
               "TASK",
               "TELEMETRY",
               "TEMPLATE",
               "TEMPORARY",
               "TEMPTABLE",
               "TERM",
               "_TERM_BUMP",
               "TERMINATE",
               "TERMINATED",
               "TEST",
               "TEXT",
               "THEN",
               "TIME",
               "TIMEDIFF",
               "TIME_BUCKET",
               "TIME_FORMAT",
               "TIMEOUT",
               "TIMESTAMP",
               "TIMESTAMPADD",
               "TIMESTAMPDIFF",
               "TIMEZONE",
               "TIME_TO_SEC",
               "TINYBLOB",
               "TINYINT",
               "TINYTEXT",
               "TO",
               "TO_BASE64",
               "TO_CHAR",
               "TO_DATE",
               "TO_DAYS",
               "TO_JSON",
               "TO_NUMBER",
               "TO_SECONDS",
               "TO_TIMESTAMP",
               "TRACE",
               "TRACE_ALL_FAILED_EXECUTIONS",
               "TRADITIONAL",
               "TRAILING",
               "TRANSFERABLE",
               "TRANSFORM",
               "TRANSACTION",
               "_TRANSACTIONS_EXPERIMENTAL",
               "TRIGGER",
               "TRIGGERS",
               "TRIM",
               "TRUE",
               "TRUNC",
               "TRUNCATE",
               "TWO_PHASE",
               "_TWOPCID",
               "_TX_ID",
               "TYPE",
               "UCASE",
               "UI",
               "UNBOUNDED",
               "UNCOMMITTED",
               "UNDEFINED",
               "UNDO",
               "UNENFORCED",
               "UNHEX",
               "UNHOLD",
               "UNICODE",
               "UNION",
               "UNIQUE",
               "_UNITTEST",
               "UNIX_TIMESTAMP",
               "UNKNOWN",
               "_UNLOAD",
               "UNLOCK",
               "UNPIVOT",
               "UNSIGNED",
               "UPDATE",
               "UPGRADE",
               "UPPER",
               "USAGE",
               "USE",
               "USER",
               "USERS",
               "USING",
               "UTC_DATE",
               "UTC_TIME",
               "UTC_TIMESTAMP",
               "_UTF8",
               "UUID",
               "VALUE",
               "VALUES",
               "VARBINARY",
               "VARCHAR",
               "VARCHARACTER",
               "_VARIABLE_COLLECT",
               "_VARIABLE_SCALAR",
               "VARIABLES",
               "VARIANCE",
               "VAR_POP",
               "VAR_SAMP",
               "VARYING",
               "VECTOR",
               "VECTOR_INDEX",
               "VECTOR_KTH_ELEMENT_I8",
               "VECTOR_KTH_ELEMENT_I16",
               "VECTOR_KTH_ELEMENT_I32",
               "VECTOR_KTH_ELEMENT_I64",
               "VECTOR_KTH_ELEMENT_F32",
               "VECTOR_KTH_ELEMENT_F64",
               "VECTOR_KTH_ELEMENT",
               "VECTOR_SUBVECTOR_I8",
               "VECTOR_SUBVECTOR_I16",
               "VECTOR_SUBVECTOR_I32",
               "VECTOR_SUBVECTOR_I64",
               "VECTOR_SUBVECTOR_F32",
               "VECTOR_SUBVECTOR_F64",
               "VECTOR_SUBVECTOR",
               "VECTOR_SORT_I8",
               "VECTOR_SORT_I16",
               "VECTOR_SORT_I32",
               "VECTOR_SORT_I64",
               "VECTOR_SORT_F32",
               "VECTOR_SORT_F64",
               "VECTOR_SORT",
               "VECTOR_NUM_ELEMENTS_I8",
               "VECTOR_NUM_ELEMENTS_I16",
               "VECTOR_NUM_ELEMENTS_I32",
               "VECTOR_NUM_ELEMENTS_I64",
               "VECTOR_NUM_ELEMENTS_F32",
               "VECTOR_NUM_ELEMENTS_F64",
               "VECTOR_NUM_ELEMENTS",
               "VECTOR_SUB",
               "VECTOR_SUM_I8",
               "VECTOR_SUM_I16",
               "VECTOR_SUM_I32",
               "VECTOR_SUM_I64",
               "VECTOR_SUM_F32",
               "VECTOR_SUM_F64",
               "VECTOR_SUM",
               "VERSION",
               "VIEW",
               "VOID",
               "VOTING",
               "WAIT",
               "_WAKE",
               "WARM",
               "WARNINGS",
               "WASM",
               "WEBSERVICE",
               "WEEK",
               "WEEKDAY",
               "WEEKOFYEAR",
               "WHEN",
               "WHERE",
               "WHILE",
               "WINDOW",
               "WIT",
               "WITH",
               "WITH_TEMPORAL_CONVERSION",
               "WITHIN",
               "_WM_HEARTBEAT",
               "WM_MEMORY_MB",
               "WORK",
               "WORKLOAD",
               "WORKSPACE",
               "WORKSPACE_ID",
               "WRITE",
               "_XACT",
               "XACT_ID",
               "XOR",
               "YEAR",
               "YEAR_MONTH",
               "ZEROFILL",
               "_MEMSQL_TABLE_ID_LOOKUP",
               "ORIGINALLY_PRIMARY_KEY",
    };
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable is erased at runtime, and callers let T be inferred as an
        // unchecked type, so checked exceptions escape without a throws clause. The
        // RuntimeException return type lets callers write throw rethrow(e), which tells the
        // compiler the path ends there.
        throw (T) thrown;
    }
}
