/*
 * Extracts a SQL Server table to pipe-delimited output by running a text-only SELECT through the
 * bcp command-line tool into a spool file, then reading that file back. extractResult opens a
 * connection, reads table metadata into tableInfo and builds the query, for which appendColumnList
 * supplies column expressions that turn every value into text. loadRecords then calls
 * runBcpExport, decodes the spool file with the same encoding setting that getEncodingFlags turns
 * into bcp flags, and rejoins records split across lines with splitRecord and mergeContinuation.
 * Each record is written with the table name in front, and close() runs when extraction ends. The
 * remaining overrides answer dialect questions for shared query building: column type classes, hex
 * conversion, date literals and CONCAT expressions built from name templates.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SqlServerExtractor extends BaseDialect {
    /**
     * loadRecords sets hasHeader, the two terminators and batchSize from the bcp config group on
     * every call; result holds the record count from the latest extractResult run.
     */
    boolean hasHeader; String fieldTerminator, rowTerminator; int batchSize; long result;
    public SqlServerExtractor() {
    }

    @Override
    public String getDriverClassName() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    public String getConnectionUrl() {
        String port = params.get("port");
        if (port == null || port.length() == 0) {
            port = "1433";
        }
        String db = params.get("db");
        if (db == null) {
            db = "";
        } else if (db.length() > 0) {
            db = ";DatabaseName=" + db;
        }
        String options = params.get("options");

        return "jdbc:sqlserver://" + params.get("host") + ":" + port +
            db + (options == null || options.length() == 0 ? "" : (";" + options));
    }

    /**
     * Turns each column into a SQL expression that yields text, then appends the FROM clause.
     * Every column, the first included, is preceded by a comma, so the buffer must already hold an
     * earlier select item; loadRecords counts that item as the extra field in colCount + 1.
     */
    @Override
    protected void appendColumnList(StringBuffer sqlBuffer, TableInfo inTableInfo) {
        Iterator iter = inTableInfo.columns.iterator();

        while (iter.hasNext()) {
            sqlBuffer.append(",\n");

            ColumnInfo col = (ColumnInfo)iter.next();
            String baseColumnType = col.type.toUpperCase();

            // Get rid of IDENTITY descriptor
            if (baseColumnType.endsWith(" IDENTITY")) {
                // " IDENTITY" is 9 characters, so "INT IDENTITY" becomes "INT" and matches the INT
                // branch below.
                baseColumnType = baseColumnType.substring(0, baseColumnType.length() - 9);
            }

            sqlBuffer.append("\t");

            // A hidden column still yields a one-space literal, so the number and order of output
            // fields stay the same.
            if (col.hidden == 1) {
                sqlBuffer.append("' '");
                } else if (baseColumnType.equals("BIGINT") || baseColumnType.equals("BIT") ||
                    baseColumnType.equals("DATE") || baseColumnType.equals("DECIMAL") ||
                    baseColumnType.equals("INT") || baseColumnType.equals("NUMERIC") ||
                    baseColumnType.equals("SMALLINT") || baseColumnType.equals("TINYINT")) {
                    // The numeric and date types are cast straight to text, with the column name
                    // in double quotes.
                    sqlBuffer.append("CAST(\"");
                    sqlBuffer.append(col.name).append("\" AS VARCHAR(100))");
                } else if (baseColumnType.equals("MONEY")) {
                    // MONEY and SMALLMONEY pass through DECIMAL with 4 decimal places first, so
                    // the text keeps a fixed scale of four digits.
                    sqlBuffer.append("CAST(CAST(").append(col.name).append(" AS DECIMAL(19,4)) AS VARCHAR)");
                } else if (baseColumnType.equals("SMALLMONEY")) {
                    sqlBuffer.append("CAST(CAST(").append(col.name).append(" AS DECIMAL(10,4)) AS VARCHAR)");
                } else if (baseColumnType.equals("FLOAT") || baseColumnType.equals("REAL")) {
                    // STR with length 42 and 38 decimals fills its result with asterisks when the
                    // value does not fit; only then is the wider 310-character STR used, and LTRIM
                    // removes the left padding that STR adds.
                    sqlBuffer.append("CASE WHEN LTRIM(STR(");
                    sqlBuffer.append(col.name).append(", 42, 38))='******************************************' THEN LTRIM");
                    sqlBuffer.append("(STR(").append(col.name).append(", 310, 38)) ELSE LTRIM(STR(").append(col.name);
                    sqlBuffer.append(", 42, 38)) END");
            } else if (baseColumnType.equals("DATETIME") || baseColumnType.equals("DATETIME2") ||
                baseColumnType.equals("SMALLDATETIME")) {
                // CONVERT style 21 gives yyyy-mm-dd hh:mi:ss.mmm, and the result is cut to at most
                // 26 characters.
                sqlBuffer.append("SUBSTRING(CONVERT(VARCHAR, ");
                sqlBuffer.append(col.name).append(", 21),1,26)");
            } else if (baseColumnType.equals("UNIQUEIDENTIFIER")) {
                sqlBuffer.append("CONCAT('', \"").append(col.name).append("\")");
            } else if (baseColumnType.equals("TIME")) {
                // CONVERT style 8 gives the time as hh:mi:ss.
                sqlBuffer.append("CASE \"").append(col.name).append("\" WHEN NULL THEN '' ");
                sqlBuffer.append("ELSE CONVERT(VARCHAR, \"").append(col.name).append("\", 8) END");
            } else if (baseColumnType.equals("CLOB")) {
                sqlBuffer.append("' '");
            } else if (baseColumnType.equals("VARBINARYx")) {
                if (col.length > 4096 || col.length == -1)
                    sqlBuffer.append("cast('' as xml).value('xs:hexBinary(sql:column(\"").append(col.name).append("\") )','varchar(max)')");
                else
                    sqlBuffer.append("cast('' as xml).value('xs:hexBinary(sql:column(\"").append(col.name).append("\") )','varchar(").append(col.length * 2).append(")')");
            } else if (baseColumnType.equals("IMAGE") || baseColumnType.equals("VARBINARY") || baseColumnType.equals("BINARY")) {
                // CONVERT style 1 from VARBINARY(MAX) to VARCHAR gives hex text with a 0x prefix.
                sqlBuffer.append("CONVERT(VARCHAR(MAX), CONVERT(VARBINARY(MAX), ");
                sqlBuffer.append(col.name).append("), 1)");
            } else if (baseColumnType.equals("TIMESTAMP")) {
                // A TIMESTAMP value is 8 bytes, so its hex text fills exactly 16 characters.
                sqlBuffer.append("cast('' as xml).value('xs:hexBinary(sql:column(\"").append(col.name).append("\") )','varchar(16)')");
            } else if (baseColumnType.equals("BINARYx")) {
                if (col.length > 4096)
                    sqlBuffer.append("CONVERT(CHAR(MAX),\"");
                else
                    sqlBuffer.append("CONVERT(CHAR(").append(col.length * 2).append("),\"");
                sqlBuffer.append(col.name).append("\", 2)");
            } else if (baseColumnType.equals("DATETIMEOFFSET")) {
                // Style 20 gives yyyy-mm-dd hh:mi:ss followed by the offset; keeping 19 characters
                // drops the offset.
                sqlBuffer.append("SUBSTRING(CONVERT(VARCHAR, \"").append(col.name).append("\", 20),1,19)");
            } else if (baseColumnType.equals("XMLx")) {
                sqlBuffer.append("SUBSTRING(\"").append(col.name).append("\", 1, 65535)");
            } else
                sqlBuffer.append("\"").append(col.name).append("\"");
        }

        // When the table has an effective date, the current server time is added as one more text
        // column after all real columns.
        if (AppContext.hasEffectiveDate(inTableInfo))
            sqlBuffer.append(",").append("CONVERT(VARCHAR, GETDATE(), 21)");

        // The catalog is added only when set, so the name is either catalog.schema.table or
        // schema.table, each part in double quotes.
        sqlBuffer.append("\nFROM ");
        if (inTableInfo.catalog != null) {
            sqlBuffer.append("\"").append(inTableInfo.catalog).append("\"");
            sqlBuffer.append(".");
        }
        sqlBuffer.append("\"").append(inTableInfo.schema).append("\"");
        sqlBuffer.append(".");
        sqlBuffer.append("\"").append(inTableInfo.tableName).append("\"");
    }

    protected long extractResult(String prefix, String catalog, String schema, String tableName, String tableLs,
        String extractionRule, String outpath, ExtractJob in_job) {
        // errLoc records how far extraction got, so the OT191 message shows whether the failure
        // came before or after the query was built.
        setJob(in_job);
        setStage("0");
        String errLoc = "1"; // Location of error

        String extSql = null;

        Connection con = null;
        // "default:" is 8 characters, so a prefix of default:orders becomes orders before the
        // table metadata is read.
        if (prefix.startsWith("default:"))
            prefix = prefix.substring(8);

        try {
            // Attach to tables
            con = (Connection)openConnection();
            tableInfo = readTableInfo(con, prefix);

            AppContext.log(4, "Connected EXT (" + con + ")");
            errLoc = "3";
            extSql = buildQuery(tableInfo, catalog, schema, tableName, tableLs, extractionRule, outpath);

            errLoc = "4";
            result = loadRecords(extSql, tableInfo);
        } catch(DatabaseException e1) {
            throw e1;
        } catch(Exception e) {
            AppContext.log(0, "Error(OT191-" + errLoc + "): Error extracting " + e);
            throw new DatabaseException(
                ErrorCode.UNKNOWN_ERROR, "Error extracting data", e);
        } finally {
            // close() runs on success and failure alike, after result has been set or the
            // exception is on its way out.
            close();
        }

        return result;
    }

    public long loadRecords(String sql, TableInfo tableInfo) {
        try {
            stage = "1";

            // The bcp settings are read again on every call; hasHeader is true only when the
            // setting is Y in any case, and it defaults to Y.
            hasHeader = ConfigKeys.getInstance().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.BCP_GROUP, ConfigKeys.HAS_HEADER, "Y").toUpperCase().equals("Y");
            fieldTerminator = ConfigKeys.getInstance().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.BCP_GROUP, ConfigKeys.FIELD_TERMINATOR, "");
            rowTerminator = ConfigKeys.getInstance().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.BCP_GROUP, ConfigKeys.ROW_TERMINATOR, "");

            String strBatchSize = ConfigKeys.getInstance().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.BCP_GROUP, ConfigKeys.BATCH_SIZE, "0");
            try {
                batchSize = Integer.parseInt(strBatchSize);
            } catch (Exception e) {
                // Keep the previous batch size on a bad value
            }

            // effCount is 1 when a source date column is configured and the table defines one,
            // adding one expected field per record.
            int effCount = 0;
            if (AppContext.getSourceDateColumn().length() > 0 && MetaDataReader.isDefined(tableInfo.dateColumn))
                effCount = 1;

            int colCount = tableInfo.columns.size();

            String outFile = null;
            AppContext.log(2, 
                "Info(ME188): Stage pre-bcp");
            // The table's catalog, when set, is passed as the bcp -d database.
            outFile = runBcpExport(spoolBase, tableInfo.catalog, sql);
            AppContext.log(2, 
                "Info(ME190): Stage post-bcp");

            String inEnc = ConfigKeys.getInstance().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.BCP_GROUP, ConfigKeys.ENCODING, "utf-8").toLowerCase();

                // The spool file is decoded with the same encoding setting that chose the bcp
                // flags in getEncodingFlags; -w writes UTF-16 little-endian without a byte order mark.
                BufferedReader rdrTxt = new BufferedReader(
                    new InputStreamReader(new FileInputStream(outFile), inEnc.equals("utf-16") ? "UTF-16LE" : inEnc));
                // priorLine keeps the last physical line read, so mergeContinuation can tell
                // whether it ended on a delimiter.
                String line = null;
                String priorLine = null;
            String prevOut = null;
            long records = 0;

            while ((line = rdrTxt.readLine()) != null) {
                // Blank lines are skipped; splitting one would give no fields at all.
                if (line.length() == 0)
                    continue;

                String[] columns = splitRecord(line);

                // A record may span several lines; join them until all columns are present
                priorLine = line;
                // A record is complete once it has colCount + 1 + effCount fields; with 3 columns
                // and an effective date that is 5, so a line holding only 2 fields pulls in
                // further lines until 5 are present.
                while (columns.length < (colCount + 1 + effCount)) {
                    String extraLine = rdrTxt.readLine();
                    // At end of file the partial record is written with the fields gathered so
                    // far.
                    if (extraLine == null)
                        break;
                    columns = mergeContinuation(columns, extraLine, priorLine);
                    priorLine = extraLine;
                    }
                    
                // The record becomes |f1|f2|...| with each field passed through escapeField, then
                // the table name is put in front when written.
                StringBuffer sb = new StringBuffer();
                sb.append('|');

                for (int i = 0; i < columns.length; ++i) {
                    // A record whose first field is empty is logged as bad but is still counted
                    // and written.
                    if (i == 0 && columns[0].length() == 0) {
                        AppContext.log(0, "Error: Bad record <" + line + ">");
                    }
                    if (i == 0)
                        ++recordsRead;
                    sb.append(escapeField(columns[i]));
                    sb.append('|');
                }

                // records counts every parsed record, including duplicates that are not written,
                // so the return value can exceed the lines written.
                ++records;
                // Skip a record identical to the one written just before
                if (prevOut == null || !prevOut.equals(sb.toString())) {
                    write(tableInfo.getName() + sb.toString());
                    prevOut = sb.toString();
                }
                // Output is flushed after each record, so written lines reach the stream even if a
                // later record fails.
                output.flush();
            }
            // The spool file is deleted only after the whole file has been read; on an exception
            // it stays in place.
            rdrTxt.close();

            (new File(outFile)).delete();
            return records;
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, leaves through rethrow unchanged.
            throw rethrow(thrown);
        }
    }

    @Override
    protected String[] getQualifiedNameParts(TableInfo tableInfo) {
        // SQL Server names have three parts, so the catalog is returned along with schema and
        // table name.
        return new String[] { tableInfo.catalog, tableInfo.schema, tableInfo.tableName };
    }

    /**
     * Splits on the secondary delimiter without treating quotes specially. With delimiter # the
     * line a#b gives [a, b], and a#b# also gives [a, b] because the loop stops once the position
     * reaches the line's end, so a trailing empty field is never added.
     */
    protected String[] splitRecord(String line) {
        ArrayList list = new ArrayList();

        int nLineLen = line.length();

        int nFirst = 0;

        int nFieldSepLen = ExportTarget.delimiterSecondary.length();
        int nSkipCheck = 0;

        while (nSkipCheck < nLineLen) {
            int nNext = line.indexOf(ExportTarget.delimiterSecondary, nSkipCheck);

            if (nNext == -1) {
                list.add(line.substring(nFirst, nLineLen));
                nFirst = nLineLen;
                break;
            } else {
                list.add(line.substring(nFirst, nNext));
                nSkipCheck = nNext + nFieldSepLen;
                nFirst = nNext + nFieldSepLen;
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Joins a continuation line into a record that splitRecord left short. When the new line holds
     * a delimiter, or the prior line ended on one, the last field is rejoined with the new line
     * and split again; otherwise the whole line is added to the last field.
     */
    protected String[] mergeContinuation(String[] prioColumns, String line, String priorLine) {
        if (line.indexOf(ExportTarget.delimiterSecondary) != -1 || priorLine.endsWith(ExportTarget.delimiterSecondary)) {
            ArrayList list = new ArrayList(Arrays.asList(prioColumns));

            // This adds back the empty field that splitRecord drops after a trailing delimiter, so
            // the new text starts a field of its own.
            if (priorLine.endsWith(ExportTarget.delimiterSecondary))
                list.add("");
            // The line break inside a field becomes one space: fields [1, ab] and line cd#2 give
            // ab cd#2, then [1, ab cd, 2].
            String line1 = (String)list.remove(list.size() - 1) + " " + line;
            int nLineLen = line1.length();

            int nFirst = 0;

            int nFieldSepLen = ExportTarget.delimiterSecondary.length();
            int nSkipCheck = 0;

            while (nSkipCheck < nLineLen) {
                int nNext = line1.indexOf(ExportTarget.delimiterSecondary, nSkipCheck);

                if (nNext == -1) {
                    list.add(line1.substring(nFirst, nLineLen));
                    nFirst = nLineLen;
                    break;
                } else {
                    list.add(line1.substring(nFirst, nNext));
                    nSkipCheck = nNext + nFieldSepLen;
                    nFirst = nNext + nFieldSepLen;
                }
            }
            return (String[]) list.toArray(new String[list.size()]);
        } else {
            // This branch changes the given array in place and returns it, adding no field.
            prioColumns[prioColumns.length - 1] += " " + line;
        }
        return prioColumns;
    }

    /**
     * Replaces the first ? with '0xparam1' and the next ? with '0xparam2'; "x > ? AND x <= ?" with
     * 0A and FF gives "x > '0x0A' AND x <= '0xFF'". When fewer placeholders exist, the extra
     * parameters are ignored.
     */
    protected String bindHexParameters(String sql, String param1, String param2) {
        int posQ = sql.indexOf("?");
        if (posQ != -1) {
            sql = sql.substring(0, posQ) + "'0x" + param1 + "'" + sql.substring(posQ + 1);
        }
        posQ= sql.indexOf("?");
        if (posQ != -1) {
            sql = sql.substring(0, posQ) + "'0x" + param2 + "'" + sql.substring(posQ + 1);
        }
        return sql;
    }

    protected String runBcpExport(String outBase, String database, String sql) {
        try {
            Process process = null;
            // bcp writes the data to ./spool/<outBase>.din and its row errors to the same path
            // plus .err; the spool directory must already exist.
            String outTxtFile = "./spool/" + outBase + ".din";
            // Every double quote in the query is doubled before the query becomes bcp's first
            // argument.
            sql = sql.replaceAll("\"", "\"\"");
            String port = params.get("port");
            List<String> exe = new ArrayList<String>();
            exe.add("bcp");
            exe.add(sql);
            exe.add("queryout");
            exe.add(outTxtFile);
            exe.add("-e");
            exe.add(outTxtFile + ".err");
            exe.add("-S");
            // bcp takes the server as host,port; the port is left off when it is null or empty.
            exe.add(params.get("host") + (port == null || port.length() == 0 ? "" : ("," + port)));
            // With no catalog, -d is left off and bcp uses the login's default database.
            if (database != null) {
                exe.add("-d");
                exe.add(database);
            }
            exe.add("-U");
            exe.add(String.valueOf(params.get("uid")));
            // The flags come back with spaces around them, so they are trimmed and split into
            // separate arguments; "-c -C 65001" becomes three.
            String encodingFlags = getEncodingFlags().trim();
            if (encodingFlags.length() > 0) {
                exe.addAll(Arrays.asList(encodingFlags.split("\\s+")));
            }
            exe.add("-P");
            // The password is passed to bcp inside braces.
            exe.add("{" + params.get("pwd") + "}");
            // Fields end with the primary delimiter, and rows end with the primary delimiter
            // followed by a newline, which bcp reads from the \n escape.
            exe.add("-t" + ExportTarget.delimiterPrimary);
            exe.add("-r" + ExportTarget.delimiterPrimary + "\\n");
            // -q turns on quoted identifiers, matching the double-quoted names in the query, and
            // -b sets the batch size to 100000 rows.
            exe.add("-q");
            exe.add("-b");
            exe.add("100000");
            try {
                process = new ProcessBuilder(exe).start();
                OutputStream stdin = process.getOutputStream();

                // Both output streams get readers started before waitFor, so bcp's output is
                // collected while it runs and can be logged if it fails.
                ProcessOutputReader stdout = new ProcessOutputReader(process.getInputStream());
                stdout.start();

                ProcessOutputReader stderr = new ProcessOutputReader(process.getErrorStream());
                stderr.start();

                // bcp is given no input, so its stdin is closed at once.
                stdin.close();

                // A nonzero exit code logs bcp's standard output and error line by line and then
                // fails the extraction.
                int retcode = process.waitFor();
                if (retcode != 0) {
                    String[] lines = stdout.getResponse().split("\\n");

                    AppContext.log(0, "Extract error - Standard output of session below");
                    for (int i = 0; i < lines.length; ++i) {
                        AppContext.log(0, "\t" + lines[i]);
                    }

                    lines = stderr.getResponse().split("\\n");

                    AppContext.log(0, "Extract error - Standard error of session below");
                    for (int i = 0; i < lines.length; ++i) {
                        AppContext.log(0, "\t" + lines[i]);
                    }

                    throw new Exception("Error(MJE369): Error extracting table");
                } else {
                    // Delete error file
                    File err = new File(outTxtFile + ".err");
                    // On success the error file is removed, so only a failed run leaves a .err
                    // file beside the spool file.
                    err.delete();
                }
            } catch (Exception e) {
                throw e;
            }

            return outTxtFile;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Maps the encoding setting to bcp flags: utf-8 gives character mode with code page 65001,
     * utf-16 gives -w Unicode mode, and any other value gives plain character mode. The setting is
     * lower-cased, so UTF-8 and utf-8 match.
     */
    public String getEncodingFlags() {
        String inEnc = ConfigKeys.getInstance().getString(ConfigKeys.EXTRACT_SECTION, ConfigKeys.BCP_GROUP, ConfigKeys.ENCODING, "utf-8").toLowerCase();

        if (inEnc.equals("utf-8"))
            return " -c -C 65001 ";
        else if (inEnc.equals("utf-16")) {
            return " -w ";
        } else
            return " -c ";
    }

    @Override
    public boolean isNumericColumn(TableInfo tableInfo, String columnName) {
        // " IDENTITY" is removed before matching, so "BIGINT IDENTITY" counts as numeric; only the
        // types listed in the two branches return true.
        ColumnInfo col = tableInfo.getColumn(columnName);
        String ucColumnType = col.type.toUpperCase();

        // Get rid of IDENTITY descriptor
        if (ucColumnType.endsWith(" IDENTITY")) {
            ucColumnType = ucColumnType.substring(0, ucColumnType.length() - 9);
        }

        if (ucColumnType == null) {
            throw new DatabaseException(
                ErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
        } else if ((ucColumnType.equals("INT")) || (ucColumnType.equals("INTEGER")) ||
            (ucColumnType.equals("BIT")) || (ucColumnType.equals("SMALLINT")) ||
            (ucColumnType.equals("TINYINT")) || (ucColumnType.equals("BIGINT"))
                || (ucColumnType.equals("DECIMAL"))) {
            return true;
        } else if ((ucColumnType.equals("FLOAT")) || (ucColumnType.equals("MONEY")) ||
            (ucColumnType.equals("NUMBER")) || (ucColumnType.equals("NUMERIC")) ||
            (ucColumnType.equals("REAL")) || (ucColumnType.equals("SMALLMONEY"))) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean isRawColumn(TableInfo tableInfo, String columnName) {
        // Only RAW and UNIQUEIDENTIFIER count as raw, after any " IDENTITY" suffix is removed.
        ColumnInfo col = tableInfo.getColumn(columnName);
        String ucColumnType = col.type.toUpperCase();

        if (ucColumnType == null) {
            throw new DatabaseException(
                ErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
        } else {
            // Get rid of IDENTITY descriptor
            if (ucColumnType.endsWith(" IDENTITY")) {
                ucColumnType = ucColumnType.substring(0, ucColumnType.length() - 9);
            }

            if (ucColumnType.equals("RAW") || ucColumnType.equals("UNIQUEIDENTIFIER"))
                return true;
            else
                return false;
        }
    }

    @Override
    public boolean isDateColumn(TableInfo tableInfo, String columnName) {
        // Unlike the numeric and raw checks, this compares the type without removing an "
        // IDENTITY" suffix.
        ColumnInfo col = tableInfo.getColumn(columnName);
        String ucColumnType = col.type.toUpperCase();

        if (ucColumnType == null) {
            throw new DatabaseException(
                ErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
        } else if (ucColumnType.equals("DATE") || (ucColumnType.equals("DATETIME")) ||
                (ucColumnType.equals("DATETIME2") ||
                (ucColumnType.equals("SMALLDATETIME"))) || ucColumnType.equals("DATETIMEOFFSET")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String getSubstringFunction() {
        return "SUBSTRING";
    }

    @Override
    protected String convertRawToHex(TableInfo tableInfo, String columnName) {
        // Raw types are turned into text with CONCAT against an empty string; other columns are
        // returned as the bare name, without quotes.
        ColumnInfo col = tableInfo.getColumn(columnName);
        String ucColumnType = col.type.toUpperCase();

        if (ucColumnType == null) {
            throw new DatabaseException(
                ErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
        } else {
            // Get rid of IDENTITY descriptor
            if (ucColumnType.endsWith(" IDENTITY")) {
                ucColumnType = ucColumnType.substring(0, ucColumnType.length() - 9);
            }

            if (ucColumnType.equals("RAW") || ucColumnType.equals("UNIQUEIDENTIFIER"))
                return "CONCAT('',\"" + columnName + "\")";
            else
                return columnName;
        }
    }

    @Override
    protected String buildConcatExpression(TableInfo tableInfo, String template) {
        // Each template part becomes one formatDatePart expression, and all of them are joined as
        // CONCAT arguments in template order.
        NameTemplate tmpl = new NameTemplate(template);
        StringBuilder builder = new StringBuilder();

        builder.append("CONCAT(");
        boolean first = true;
        Iterator it = tmpl.getParts().iterator();
        while(it.hasNext()) {
            ExpressionToken part = (ExpressionToken)it.next();
            // A column index of -1 marks literal text, which needs no column name.
            String columnName = ((part.getColumnIndex() == -1) ? "" : ((ColumnInfo)tableInfo.columns.get(part.getColumnIndex())).name);

            String expr = formatDatePart(part, columnName);
            if (first)
                first = false;
            else
                builder.append(",");
            builder.append(expr);
        }
        // CONCAT takes at least two arguments, so a single part is joined to an empty string.
        if (tmpl.getParts().size() == 1)
            builder.append(",''");
        builder.append(")");

        return builder.toString();
    }

    @Override
    protected String formatDatePart(ExpressionToken part, String colName) {
        // A literal part is returned as its text in single quotes.
        if (part.getColumnIndex() == -1) {
            return "'" + part.getText() + "'";
        } else {
            int[] formatArgs = part.getFormatArgs();
            int width = formatArgs[0];
            int scale = formatArgs[1];

            StringBuilder expr = new StringBuilder();

            switch (part.getFormatCode()) {
                // Year, month and day come from FORMAT on the column, and a null value falls back
                // to the DateConstants defaults.
                case 'y':
                    return "COALESCE(FORMAT(" + colName + ",'yyyy'), '" + DateConstants.DEFAULT_YEAR + "')";
                // Q gives the last month of the quarter through integer division: month 5 gives
                // ((5-1)/3)*3+3 = 6, so 06, and month 11 gives 12; a null date gives 03.
                case 'Q':
                    return "COALESCE(FORMAT(((CAST(FORMAT(" 
                    + colName + ",'MM') AS INT)-1)/3)*3 + 3,'00'), '03')";
                // R gives the last month of the half-year: month 5 gives ((5-1)/6)*6+6 = 6, and
                // month 11 gives 12; a null date gives 06.
                case 'R':
                    return "COALESCE(FORMAT(((CAST(FORMAT(" 
                    + colName + ",'MM') AS INT)-1)/6)*6 + 6,'00'), '06')";
                case 'M':
                    return "COALESCE(FORMAT(" + colName + ",'MM'), '" + DateConstants.DEFAULT_MONTH + "')";
                // q gives the first month of the quarter: month 5 gives ((5-1)/3)*3+1 = 4, so 04,
                // and month 11 gives 10.
                case 'q':
                    return "COALESCE(FORMAT(((CAST(FORMAT(" 
                    + colName + ",'MM') AS INT)-1)/3)*3 + 1,'00'), '01')";
                // r gives the first month of the half-year: month 5 gives 01 and month 11 gives
                // ((11-1)/6)*6+1 = 7, so 07.
                case 'r':
                    return "COALESCE(FORMAT(((CAST(FORMAT(" 
                    + colName + ",'MM') AS INT)-1)/6)*6 + 1,'00'), '01')";
                case 'd':
                    return "COALESCE(FORMAT(" + colName + ",'dd'), '" + DateConstants.DEFAULT_DAY + "')";
                case 'H':
                    return "COALESCE(FORMAT(" + colName + ",'HH'), '00')";
                // For a number, a width and scale of -1 mean unset; with both unset the value is
                // used as is, with null becoming 0.
                case 'i':
                    if (width == -1 && scale == -1)
                        return "COALESCE(" + colName + ", 0)";
                    try {
                        String exp = "";
                        // ROUND with a nonzero third argument truncates, so scale 2 turns 1234
                        // into 12 and then 1200, cutting the value down to a multiple of 100.
                        if (scale != -1)
                            exp = "ROUND(" + colName + "/POWER(10," + scale + "),0,1)*POWER(10," + scale + ")";
                        else
                            exp = colName;
                        if (width == -1)
                            return exp;
                        // The FORMAT pattern holds width zeros, which pad the number on the left:
                        // width 5 turns 1200 into 01200, and null gives 0.
                        expr.append("COALESCE(FORMAT(" + exp + ",'");
                        for (int i = 0; i < width; ++i)
                            expr.append("0");
                        expr.append("'), '0')");
                        return expr.toString();
                    } catch (NumberFormatException e) {
                        break;
                    }
                // String parts drop to the code after the switch, which upper-cases the value; a
                // width keeps only the first width characters, and null becomes
                // DateConstants.UNDERSCORE. Unknown format codes give the literal '?'.
                case 's':
                    break;
                default:
                    return "'?'";
            }
            // String parts, optionally cut to the given width
            if (width == -1)
                return "COALESCE(UPPER(" + colName + "), '" + DateConstants.UNDERSCORE + "')";
            else
                return "COALESCE(UPPER(SUBSTRING(CONCAT(''," + colName + "),1," + width + ")), '" + DateConstants.UNDERSCORE + "')";
        }
    }

    @Override
    protected String toDateLiteral(String field) {
        // Style 126 reads the quoted string as an ISO 8601 date such as 2020-01-31.
        return "CONVERT(DATE," + quoteString(field) + ",126)";
    }

    @Override
    protected String toDateString(String field) {
        // Style 20 gives yyyy-mm-dd hh:mi:ss, and the first 10 characters keep only the date.
        return "SUBSTRING(CONVERT(VARCHAR," + quoteString(field) + ",20),1,10)";
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call T is inferred as RuntimeException and the cast is erased, so the original
        // Throwable, checked or not, is thrown unchanged. The method never returns; its return
        // type only lets callers write throw rethrow(x).
        throw (T) thrown;
    }
}
