/*
 * Builds SQL Server query text for the shared dialect logic. Connection settings come from the
 * params map under drv and url. appendColumnList writes the select list and FROM clause, and the
 * type predicates classify columns by their upper-cased type name. buildConcatExpression turns a
 * name template into a CONCAT call, passing each template part through formatDatePart.
 * formatDatePart maps a format code and its length and scale arguments to FORMAT, SUBSTRING or
 * ROUND expressions.
 */
package pelteno;

import java.util.Iterator;
import java.util.List;

/**
 * implementation of SQL dialect used by MS SQL Server
 */
public class SqlDialect extends BaseDialect {

    @Override
    public String getDriverClassName() {
        return params.get("drv");
    }

    @Override
    public String getConnectionUrl() {
        return params.get("url");
    }

    @Override
    protected void appendColumnList(StringBuffer buf, TableInfo tm) {
        // Every column, the first included, is written after a comma and newline. The caller's
        // text before this list therefore has to end with a select item.
        for (Iterator it = tm.columns.iterator(); it.hasNext();) {
        	buf.append(",\n");
        	ColumnInfo col = (ColumnInfo) it.next();
        	String type = col.type.toUpperCase();
        	buf.append('\t');
            // Hidden columns keep their position as a single-space literal, so the column count
            // and order still match the table.
            if (col.hidden == 1) {
                buf.append("' '");
			} else if (type.equals("BIGINT")) {
				buf.append("CAST(\"").append(col.name).append("\" AS VARCHAR)");
			} else if (type.equals("BIT")) {
				buf.append("CAST(\"").append(col.name).append("\" AS VARCHAR)");
			} else if (type.equals("DATE")) {
				buf.append("CAST(\"").append(col.name).append("\" AS VARCHAR)");
			} else if (type.equals("DECIMAL")) {
				buf.append("CAST(\"").append(col.name).append("\" AS VARCHAR)");
			} else if (type.equals("INT")) {
				buf.append("CAST(\"").append(col.name).append("\" AS VARCHAR)");
			} else if (type.equals("NUMERIC")) {
				buf.append("CAST(\"").append(col.name).append("\" AS VARCHAR)");
			} else if (type.equals("SMALLINT")) {
				buf.append("CAST(\"").append(col.name).append("\" AS VARCHAR)");
			} else if (type.equals("TINYINT")) {
				buf.append("CAST(\"").append(col.name).append("\" AS VARCHAR)");
			} else if (type.equals("VARBINARY")) {
				buf.append("CAST(\"").append(col.name).append("\" AS VARCHAR)");
			} else {
				buf.append("\"").append(col.name).append("\"");
			}
        }

		// An extra CURRENT_TIMESTAMP column follows the table's columns when the table has an
		// effective date.
		if (AppContext.hasEffectiveDate(tm)) {
			buf.append(',');
			buf.append("CURRENT_TIMESTAMP");
		}
        buf.append("\nFROM ");
		// Schema and table are always emitted; catalog is put in front only when non-null.
		if (tm.catalog != null) {
			buf.append("\"").append(tm.catalog).append("\"").append(".");
		}
        buf.append("\"").append(tm.schema).append("\"").append(".");
        buf.append("\"").append(tm.tableName).append("\"");
    }

    @Override
    protected String getSubstringFunction() {
        return "SUBSTRING";
    }

    @Override
    public boolean isNumericColumn( TableInfo tm, String colName ) {
        ColumnInfo cm = tm.getColumn(colName);
        // A column whose type is null raises DatabaseException rather than being treated as
        // non-numeric.
        String typ = cm.type == null ? null : cm.type.toUpperCase();
        if (typ == null) {
            throw new DatabaseException("Type for column " + cm.name + " is null");
        }
        if (typ.equals("INTEGER")
        		|| typ.equals("INT")
        		|| typ.equals("BIT") 
        		|| typ.equals("SMALLINT") 
        		|| typ.equals("TINYINT")
        		|| typ.equals("BIGINT")
        		|| typ.equals("DECIMAL") 
        		|| typ.equals("FLOAT")
        		|| typ.equals("MONEY") 
        		|| typ.equals("NUMBER") 
        		|| typ.equals("NUMERIC") 
        		|| typ.equals("REAL") 
        		|| typ.equals("SMALLMONEY") ) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isRawColumn( TableInfo tm, String colName ) {
        ColumnInfo cm = tm.getColumn(colName);
        String typ = cm.type == null ? null : cm.type.toUpperCase();
        if (typ == null) {
            throw new DatabaseException("Type for column " + cm.name + " is null");
        }
        if (typ.equals("RAW")
        		|| typ.equals("UNIQUEIDENTIFIER")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDateColumn( TableInfo tm, String colName ) {
        ColumnInfo cm = tm.getColumn(colName);
        String typ = cm.type == null ? null : cm.type.toUpperCase();
        if (typ == null) {
            throw new DatabaseException(ErrorCode.NO_COLUMN_TYPE, "Type for column " + cm.name + " is null");
        }
        // Only DATETIME counts; DATE and other temporal types return false.
        if (typ.equals("DATETIME")) {
            return true;
        }
        return false;
    }

    @Override
    protected String convertRawToHex(TableInfo tm, String colName) {
        ColumnInfo cm = tm.getColumn(colName);
        String typ = cm.type == null ? null : cm.type.toUpperCase();
        if (typ == null) {
            throw new DatabaseException("Type for column " + cm.name + " is null");
        }
        // Non-raw columns come back as the bare, unquoted name. RAW and UNIQUEIDENTIFIER columns
        // are quoted and wrapped in CONCAT with an empty string, which yields character output.
        String ret = colName;
        if (typ.equals("RAW") || typ.equals("UNIQUEIDENTIFIER")) {
            ret = "CONCAT('',\"" + colName + "\")";
        }
        return ret;
    }

    @Override
    protected String buildConcatExpression(TableInfo tm, String tmpl) {
        // emit function
        NameTemplate nt = new NameTemplate(tmpl);
        StringBuilder buf = new StringBuilder();
        buf.append("CONCAT(");
        boolean start = true;
        for (ExpressionToken et : (List<ExpressionToken>) nt.getParts()) {
        	String valOut;
        	// Column parts pass the column's bare name on. Literal parts, index -1, pass an empty
        	// name, and formatDatePart quotes their text instead.
        	int idx = et.getColumnIndex();
            if (idx == -1) {
            	valOut = "";
            } else {
            	valOut = ((ColumnInfo) tm.columns.get(et.getColumnIndex())).name;
            }
    		valOut = formatDatePart(et, valOut);
    		if (start) {
    			start = false;
    		} else {
    			buf.append(",");
    		}
            buf.append(valOut);
        }
        // CONCAT takes at least two arguments, so a single part is joined to an empty string.
        if (nt.getParts().size() == 1) {
        	buf.append(",''");
        }
        buf.append(")");
        return buf.toString();
    }
    
    @Override
    protected String formatDatePart(ExpressionToken et, String colName) {
    	String valOut;
    	int idx = et.getColumnIndex();
        // Literal parts become their text in single quotes, and the format code is ignored.
        if (idx == -1) {
        	valOut =  "'" + et.getText() + "'";
        	return valOut;
        }
		// obtain parameters for current part
        int[] formatArgs = et.getFormatArgs();
        // numLen and scale are -1 when the part has no such parameter.
        int numLen = formatArgs[0];
        int scale = formatArgs[1];
    	switch (et.getFormatCode()) {
    	case 's':
    		// Upper-cases the value. With a length it first takes that many leading characters of
    		// the value's string form: length 3 gives UPPER(SUBSTRING(CONCAT('',col),1,3)).
    		if (numLen != -1) {
    			valOut = "UPPER(SUBSTRING(CONCAT('',"+colName+"),1,"+numLen+"))";
    		} else {
    			valOut = "UPPER("+colName+")";
    		}
    		break;
    	case 'i':
    		try {
    			valOut = "";
        		String valIntermed = colName;
    			// ROUND with a non-zero third argument truncates, so scale 2 turns 12345 into 123
    			// and then back into 12300.
    			if (scale != -1) {
    				// remove some trailing digits
    				valIntermed = "ROUND("+valIntermed+"/POWER(10,"+scale
    						+"),0,1)*POWER(10,"+scale+")";
    			}
    			if (numLen != -1) {
    				// The pattern holds numLen zeros and pads on the left: numLen 6 formats 12300
    				// as 012300.
    				valOut = "FORMAT("+valIntermed+",'";
    				for (int j = 0; j < numLen; j++) {
    					valOut += "0";
    				}
    				valOut += "')";
    			} else {
    				// emit as is
    				valOut = valIntermed;
    			}
    		} catch (NumberFormatException nfe) {
    			// will not happen; handled like 's'
    			if (numLen != -1) {
    				valOut = "UPPER(SUBSTRING(CONCAT('',"+colName+"),1,"+numLen+"))";
    			} else {
    				valOut = "UPPER("+colName+")";
    			}
    		}
    		return valOut;
        // y, M, d and H extract the year, month, day and hour as zero-padded text through FORMAT
        // patterns.
        case 'y':
    		valOut = "FORMAT("+colName+",'yyyy')";
        	break;
        case 'M':
        	valOut = "FORMAT("+colName+",'MM')";
        	break;
        case 'd':
    		valOut = "FORMAT("+colName+",'dd')";
        	break;
        case 'H':
        	valOut = "FORMAT("+colName+",'HH')";
        	break;
        case 'q':
        	// Maps the month to the quarter's first month. Integer division turns month 5 into
        	// (4/3)*3+1 = 4, formatted 04; Q gives the quarter's last month, 06.
        	valOut = "FORMAT(((CAST(FORMAT("+colName+",'MM') AS INT)-1)/3)*3 + 1,'00')";
        	break;
        case 'Q':
        	valOut = "FORMAT(((CAST(FORMAT("+colName+",'MM') AS INT)-1)/3)*3 + 3,'00')";
        	break;
        case 'r':
        	// Half-year bounds are worked out the same way: month 8 gives (7/6)*6+1 = 7 for r and
        	// (7/6)*6+6 = 12 for R.
        	valOut = "FORMAT(((CAST(FORMAT("+colName+",'MM') AS INT)-1)/6)*6 + 1,'00')";
        	break;
        case 'R':
        	valOut = "FORMAT(((CAST(FORMAT("+colName+",'MM') AS INT)-1)/6)*6 + 6,'00')";
        	break;
    	default:
    		// An unknown format code yields the literal '?' rather than raising an error.
    		valOut = "'?'";
    	}
    	return valOut;
    }
    
    
}
