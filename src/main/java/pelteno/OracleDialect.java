/*
 * Generates Oracle connection settings and the SQL that reads a table's rows as text.
 * readTableInfo gathers column metadata, either from an empty query or from the base class, and
 * then applies any mask and dbtype options found in the configuration. appendColumnList and
 * columnExpression use the stored column types to turn each value into a string. buildLimitQuery
 * puts that column list behind a leading constant and caps the rows with ROWNUM. formatDatePart
 * builds SQL for each part of a name template, and buildConcatExpression joins those parts with
 * ||.
 */
package pelteno;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Handles Oracle-specific SQL generation.
 */
public class OracleDialect extends BaseDialect {
  /**
   * quoteIdentifier checks names against this pattern: a letter followed by letters, digits or
   * underscores; any name that fails it is decoded and double-quoted.
   */
  static String identifierPattern = "[A-Za-z][A-Za-z_0-9]*";

  @Override
  public String getDriverClassName() {
    return "oracle.jdbc.driver.OracleDriver";
  }

  @Override
  public String getConnectionUrl() {
    // A non-empty explicit url wins. Otherwise, with no port and db ORCL, the result is
    // jdbc:oracle:thin:uid/pwd@host:1521/ORCL.
    String url = params.get("url");
    if (url != null && url.length() > 0) {
      return url;
    }
    String port = params.get("port");
    if (port == null || port.length() == 0) {
      port = "1521";
    }
    String db = params.get("db");
    if (db == null) {
      db = "";
    } else if (db.startsWith(":")) {
      return "jdbc:oracle:thin:" + params.get("uid") + "/" + params.get("pwd") + "@"
          + params.get("host") + ":" + port + db;
    }
    return "jdbc:oracle:thin:" + params.get("uid") + "/" + params.get("pwd") + "@"
        + params.get("host") + ":" + port + "/" + db;
  }


  /**
   * Override which converts types to strings.
   */
  @Override
  protected void appendColumnList(StringBuffer buf, TableInfo table) {
    // Each item is written with a leading ",\n", so the caller must already have written a first
    // select item; buildLimitQuery writes 'A' for this.
    for (Iterator i = table.columns.iterator(); i.hasNext(); ) {
      buf.append(",\n");      
      ColumnInfo c = (ColumnInfo)i.next();
      // The type is upper-cased here, so these checks ignore case, unlike the exact comparisons in
      // isNumericColumn and isRawColumn.
      String type = c.type.toUpperCase();
      buf.append('\t');
      // A hidden column still takes its place in the list as a one-space literal, so later column
      // positions do not shift.
      if (c.hidden == 1) {
        buf.append("' '");
      } else if (type.equals("BIGINT") || type.equals("BIT") || type.equals("DECIMAL") || type.equals("FLOAT") 
          || type.equals("INT") || type.equals("MONEY") || type.equals("NUMBER") || type.equals("NUMERIC") 
          || type.equals("REAL") || type.equals("SMALLINT") || type.equals("SMALLMONEY") || type.equals("TINYINT")) {
        buf.append(quoteIdentifier(c.name));
      } else if (type.equals("DATE")) {
        buf.append("TO_CHAR(");
        buf.append(quoteIdentifier(c.name));
        buf.append(",'YYYY-MM-DD HH24:MI:SS')");
      } else if (type.equals("DATETIME") || type.equals("DATETIME2") || type.equals("SMALLDATETIME")
                 || type.equals("TIME") || type.equals("TIMESTAMP") || type.startsWith("TIMESTAMP(") || type.startsWith("TIMESTAMP ")) {
        buf.append("TO_CHAR(");
        buf.append(quoteIdentifier(c.name));
        buf.append(",'YYYY-MM-DD HH24:MI:SS.FF6')");
      } else if (type.equals("CLOB")) {
        buf.append(quoteIdentifier(c.name));
      } else if (type.equals("BLOB") || type.equals("LONG") || type.equals("LONG RAW") || type.equals("BINARY_FLOAT") || type.equals("BINARY_DOUBLE")) {
        buf.append("' '");
      } else if (type.equals("RAW")) {
        buf.append("UPPER(RAWTOHEX(");
        buf.append(quoteIdentifier(c.name));
        buf.append("))");
      } else if (type.equals("CHAR") || type.equals("NCHAR") || type.equals("VARCHAR") || type.equals("NVARCHAR") 
                 || type.equals("VARCHAR2") || type.equals("NVARCHAR2")) {
        buf.append(quoteIdentifier(c.name));
      } else {
        // An unknown type is logged and selected unchanged rather than rejected.
        AppContext.log(0, "Warning: Unknown type " + type);
        buf.append(quoteIdentifier(c.name));
      }
    }
    // When an effective date applies, one extra trailing column carries the current system
    // timestamp to milliseconds.
    if (AppContext.hasEffectiveDate(table)) {
      buf.append(",TO_CHAR(SYSTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS.FF3')");
    }
    buf.append("\nFROM ");
    if (table.schema != null) {
      buf.append(quoteIdentifier(table.schema));        
      buf.append(".");
    }
    buf.append(quoteIdentifier(table.tableName));
  }


  @Override
  public boolean isNumericColumn(TableInfo table, String colName) {
    // The type is compared exactly as stored, so a lower-case "number" returns false.
    ColumnInfo col = table.getColumn(colName);
    String type = col.type;
    if (type == null) {
      throw new DatabaseException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
    }
    if (type.equals("INT") || type.equals("BIT") || type.equals("SMALLINT") || type.equals("TINYINT")
        || type.equals("BIGINT") || type.equals("DECIMAL") || type.equals("FLOAT") || type.equals("MONEY") || type.equals("NUMBER") 
        || type.equals("NUMERIC") || type.equals("REAL") || type.equals("SMALLMONEY")) {
      return true;
    } else {
      return false;
    }
  }


  @Override
  protected String[] getQualifiedNameParts(TableInfo table) {
    // The three parts are catalog, schema and table, and Oracle gets no catalog.
    return new String[] {null,table.schema,table.tableName};    
  }

  /**
   * Read the table info for the given table.
   */
  @Override
  @SneakyThrows
  public TableInfo readTableInfo(Object connection, String tableName)
  {
    Connection conn = (Connection)connection;
    TableInfo tableInfo = new TableInfo(tableName);
    boolean hasSpecialChars = false;
    // A null schema adds the text null here, which contains none of the characters being scanned
    // for.
    StringBuffer qualTableName = new StringBuffer(tableInfo.schema + tableInfo.tableName);
    for (int i = 0; i < qualTableName.length(); i++) {
      if (qualTableName.charAt(i) == '\\' 
          || qualTableName.charAt(i) == '['
          || qualTableName.charAt(i) == '%'
          || qualTableName.charAt(i) == '/') {
        hasSpecialChars = true;
        break;
      }
    }
    // Names containing these characters skip the base lookup; in JDBC metadata name patterns, %
    // and the escape character have special meaning. Instead the code runs a query that returns no
    // rows and reads the column details from its result metadata.
    if (hasSpecialChars) {
      lastSql = "SELECT * FROM " + (tableInfo.schema == null ? "" : "\"" + tableInfo.schema + "\".") + "\"" + tableInfo.tableName + "\"" + " WHERE 1 = 2";
      Statement s = conn.createStatement();
      ResultSet rs = s.executeQuery(lastSql);
      ResultSetMetaData md = rs.getMetaData();
      // JDBC column indexes start at 1, hence i+1.
      for (int i = 0; i < md.getColumnCount(); i++) {
        ColumnInfo col = new ColumnInfo();
        col.name = md.getColumnName(i+1);
        col.type = md.getColumnTypeName(i+1);
        if (col.type.equals("CLOB")) {
          tableInfo.hasClobColumn = true;
        }
        // For RAW, the display size is used as the precision instead of getPrecision.
        if (col.type.equals("RAW")) {
          col.precision = md.getColumnDisplaySize(i+1);
        } else {
        col.precision = md.getPrecision(i+1);
        }
        col.colScale = md.getScale(i+1);
        col.sqlType = md.getColumnType(i+1);
        tableInfo.columns.add(col);
      }
      rs.close();
      s.close();
    } else {
      tableInfo = super.readTableInfo(conn, tableName);
    }
    // Both paths must produce at least one column, or the table is rejected.
    if (tableInfo.columns.size() == 0) {
      throw new DatabaseException(ErrorCode.UNKNOWN_ERROR, "No columns found for table " + tableName);
    }
    // A configuration entry keyed by the table name may supply a mask, applied to the columns, and
    // a dbtype.
    MetaDataReader rdr = new MetaDataReader(AppContext.getConfig());
    Map<String,String> options = rdr.getTableEntry(tableInfo.getName());
    if (options != null) {
      String mask = options.get("mask");
      if (mask != null) {
        tableInfo.applyMask(mask);
      }
      tableInfo.dbType = options.get("dbtype");
    }
    return tableInfo;
  }
  
  
  @Override
  protected boolean isRawColumn(TableInfo table, String colName) {
    ColumnInfo col = table.getColumn(colName);
    String type = col.type;
    if (type == null) {
      throw new DatabaseException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
    }
    if (type.equals("RAW")) {
      return true;
    } else {
      return false;
    }
  }


  @Override
  public boolean isDateColumn(TableInfo table, String colName) {
    ColumnInfo col = table.getColumn(colName);
    String type = col.type == null ? null : col.type.toUpperCase();
    if (type == null) {
      throw new DatabaseException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
    }
    // Any type starting with TIMESTAMP counts, including forms with a precision or time-zone
    // suffix.
    if (type.equals("DATE") || type.startsWith("TIMESTAMP")) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Return the string to represent the substring function.
   */
  @Override
  protected String getSubstringFunction()
  {
    return "SUBSTR";
  }


  /**
   * If the given column is a RAW column, return an expression that
   * converts its value to hex; otherwise return the column name unchanged.
   */
  @Override
  protected String convertRawToHex(TableInfo table, String colName)
  {
    ColumnInfo col = table.getColumn(colName);
    String type = col.type == null ? null : col.type.toUpperCase();
    if (type == null) {
      throw new DatabaseException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + col.name + " is null");
    }
    if (type.equals("RAW")) {
      // The column name is embedded exactly as passed, without quoting.
      return "RAWTOHEX(" + colName + ")";
    } else {
      return colName;
    }
  }


  /**
   * Return the SQL to convert a date literal for this dialect.
   */
  @Override
  protected String toDateLiteral(String dateString)
  {
    return "TO_DATE(" + quoteString(dateString) + ",'YYYY-MM-DD')";    
  }
  
  
  /**
   * Return the SQL to convert a date literal back to a string for this
   * dialect.
   */
  @Override
  protected String toDateString(String dateString)
  {
    return "TO_CHAR(TO_DATE(" + quoteString(dateString) + ",'YYYY-MM-DD'),'YYYY-MM-DD')";    
  }
  
  
  /**
   * Build a string concatenation SQL expression.
   */
  @Override
  protected String buildConcatExpression(TableInfo table, 
                                         String nameTemplateStr)
  {
    NameTemplate nameTemplate = new NameTemplate(nameTemplateStr);
    StringBuilder buf = new StringBuilder();
    // Literal parts have column index -1 and an empty column name. For example, a literal X_
    // followed by a y part gives 'X_'||TO_CHAR(col,'YYYY').
    for (ExpressionToken part : (List<ExpressionToken>) nameTemplate.getParts()) {
      String colName = part.getColumnIndex() == -1? "" 
        : ((ColumnInfo) table.columns.get(part.getColumnIndex())).name;
      String datePart = formatDatePart(part, colName);
      if (buf.length() > 0) {
        buf.append("||");
      }
      buf.append(datePart);
    }
    return buf.toString();
  }


  /**
   * Return the SQL required to format a template part.  Code is:
   *   H - hour (00..23)
   *   M - month (01..12)
   *   Q - last month of the quarter
   *   R - last month of the half-year
   *   q - first month of the quarter
   *   r - first month of the half-year
   *   d - day of month
   *   y - year
   *   i - number, optionally truncated and zero-padded
   *   s - upper-cased string, optionally cut to a length
   * Literal parts are quoted; unknown codes give '?'.
   */
  @Override
  public String formatDatePart(ExpressionToken part, String colName) {
    if (part.getColumnIndex() == -1) {
      // Literal text is placed between single quotes as given.
      return "'" + part.getText() + "'";
    }
    int[] formatParts = part.getFormatArgs();
    // The format arguments are length and decimal places, and -1 means the argument is absent.
    int len = formatParts[0];
    int places = formatParts[1];
    String col;
    switch (part.getFormatCode()) {
    case 'd':
      return "TO_CHAR(" + colName + ",'DD')";
    case 'Q':
      // For month 5: TRUNC((5-1)/3) is 1, so 1*3+3 gives 06. LTRIM removes the sign space that
      // TO_CHAR puts in front.
      return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/3)*3 + 3,'09'))";
    case 'R':
      // For month 8: TRUNC(7/6) is 1, so 1*6+6 gives 12.
      return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/6)*6 + 6,'09'))";
    case 'H':
      return "TO_CHAR(" + colName + ",'HH24')";
    case 'M':
      return "TO_CHAR(" + colName + ",'MM')";
    case 'q':
      // For month 5: TRUNC(4/3) is 1, so 1*3+1 gives 04.
      return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/3)*3 + 1,'09'))";
    case 'r':
      return "LTRIM(TO_CHAR(TRUNC(TO_NUMBER(TO_CHAR(" + colName + ",'MM')-1)/6)*6 + 1,'09'))";
    case 's':  
      // s leaves the switch and is handled by the upper-casing code after it.
      break;
    case 'i':
      // With places 2 and len 5, the value 12345 becomes TRUNC(12345/100)*100, which is 12300, and
      // is formatted with '00000' as 12300.
      if (len == -1 && places == -1) {
        return colName;
      } else {
        try {
          col = "";
          if (places != -1) {
            col = "TRUNC(" + colName + "/POWER(10," + places + "))*POWER(10," + places + ")";
          } else {
            col = colName;
          }
          if (len == -1) {
            return col;
          }
          col = "LTRIM(TO_CHAR(" + col + ",'";
          for (int j = 0; j < len; j++) {
            col += "0";
          }
          return col + "'))";
        } catch (NumberFormatException nfx) {
          break;
        }
      }
    case 'y':
      return "TO_CHAR(" + colName + ",'YYYY')";
    default:
      return "'?'";
    }
    // For s with a length of 3, only the first three characters are kept and then upper-cased.
    if (len != -1) {
      return "UPPER(SUBSTR(" + colName + ",1," + len + "))";
    } else {
      return "UPPER(" + colName + ")";
    }
  }
  

  /**
   * Each branch yields non-null text: a null becomes 0, the 1970-01-01 date or a single space,
   * depending on the type.
   */
  public String columnExpression(ColumnInfo col) {
    String type = col.type;
    if (type.equals("NUMBER")) {
      if (col.colScale == 0) {
        return "nvl(" + quoteIdentifier(col.name) + ",0)";
      } else if (col.colScale == -1) {
        return "case when mod(" + quoteIdentifier(col.name) + ",1) = 0 and " + quoteIdentifier(col.name) + " BETWEEN -9999999999999 AND 9999999999999 " +
            "then trim(" + quoteIdentifier(col.name) + "||'') " +
        "else nvl(ltrim(to_char(" + quoteIdentifier(col.name) + ",'0.000000EEEE')),'0') end";
      } else {
        // For precision 8 and scale 2, this writes five 9s, then 0., then 00, giving the mask
        // '999990.00'.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < col.precision - col.colScale - 1; i++) {
          buf.append("9");
        }
        buf.append("0.");
        for (int i = 0; i < col.colScale; i++) {
          buf.append("0");
        }
        return "nvl(ltrim(to_char(" + quoteIdentifier(col.name) + ",'" + buf + "')),'0')";
      }
    } else if (type.equals("FLOAT")) {
      return "nvl(to_char(" + quoteIdentifier(col.name) + "),'0')";
    } else if (type.equals("DATE")) {
      // DATE is padded with .000000 so its text has the same shape as a timestamp.
      return "TO_CHAR(nvl(" + quoteIdentifier(col.name) + ",to_date('1970-01-01','yyyy-MM-dd')),"
      + "'YYYY-MM-DD HH24:MI:SS')||'.000000'";
    } else if (type.startsWith("TIMESTAMP")) {
      return "TO_CHAR(nvl(" + quoteIdentifier(col.name) + ",to_date('1970-01-01','yyyy-MM-dd')),"
      + "'YYYY-MM-DD HH24:MI:SS.FF')";
    } else if (type.startsWith("LONG")) {
      return "' '";
    } else if (type.startsWith("RAW")) {
      return "NVL(UPPER(RAWTOHEX(" + quoteIdentifier(col.name) + ")), ' ')";
    } else {
      return "nvl(" + quoteIdentifier(col.name) + ",' ')";
    }
  }
  
  
  /**
   * Build a query that selects at most the given number of rows.
   */
  @Override
  protected String buildLimitQuery(TableInfo table, int limitRows) {
    StringBuffer buf = new StringBuffer();
    // The constant 'A' is the first select item, so every column appended after it can start with
    // a comma.
    buf.append("SELECT\n");
    buf.append("'A'");
    appendColumnList(buf, table);
    // The row cap goes after the FROM clause that appendColumnList writes.
    buf.append("\nWHERE ROWNUM <= " + limitRows);
    return buf.toString();
  }
  
 
  public String getCurrentDateFunction() {
    return "SYSDATE";
  }
  
  
  public String getCurrentTimestampQuery() {
    return "SELECT SYSDATE FROM DUAL";
  }

  
  public String getConcatOperator() {
    return "||";
  }


  @Override
  public String quoteIdentifier(String ident) {
    if (Pattern.matches(identifierPattern, ident)) {
      return formatIdentifier(ident);
    } else {
      // Any other name is decoded through MetaDataReader and wrapped in double quotes.
      return "\"" + MetaDataReader.decode(ident) + "\"";
    }
  }

  
}
