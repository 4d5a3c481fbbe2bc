/*
 * Writes one table's exported rows to an Avro data file. The constructor records the table and
 * reads its metadata entry for the primary key and database type. startFile sets the target path
 * and restarts the sequence counter. The first write, or a close with nothing written, builds the
 * schema from the table's columns and opens the file. Each delimited input row becomes one record
 * holding the operation code, the column values, an optional effective date and a per-file
 * sequence number. close finishes the file and clears the writer, so the next write opens a new
 * file.
 */
package pelteno;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;

public class AvroFileWriter extends ExportTarget {
	DataFileWriter avroWriter = null;
	Schema schema;
	TableInfo table;
	String primaryKey;
	String dbType;
	int sequenceNumber = 1;
	
	public AvroFileWriter(ConfigKeys config, TableInfo table, String tableNameOverride, String path) {
		this.table = table;
		sourceTable = table.getName();
		tableOverride = tableNameOverride;
		sourcePath = NameUtil.getSourcePath();
		this.fileName = path;
		MetaDataReader reader = new MetaDataReader(config);
		Map entry = reader.getTableEntry(sourceTable);
		// A missing entry is logged but not fatal; primaryKey then stays null.
		if(entry == null) {
			AppContext.log(0, "Error(STF70): Entry for table " + sourceTable + " not found");
		}
		if(entry != null && entry.get("pkey")!= null)
			primaryKey = (String)entry.get("pkey");
		dbType = reader.getDbType(sourceTable);
		
	}
	
	public boolean isOpen() {
		if(avroWriter != null)
			return true;
		else return false;
	}

	public void startFile(int fileIndex, String fileName) {
		this.fileIndex = fileIndex;
		this.fileName = fileName;
		sequenceNumber = 1;
	}
	
	public void write(String s) {
		// Field 0 of the parsed row is not read. Field 1 is the operation code, and column values
		// start at field 2 in the same order as table.columns, which is the order buildSchema
		// uses.
		String[] row = DriverBase.parse(s);
		boolean hasEffectiveDate = AppContext.hasEffectiveDate(table);
		
		if(!isOpen())
			createWriter();

		GenericRecord datum = new GenericData.Record(schema);
		datum.put("op_", row[1]);
		int i = 2;
		for(Iterator columnIter = table.columns.iterator(); columnIter.hasNext();) {
			ColumnInfo column = (ColumnInfo)columnIter.next();
			// Empty strings are written as Avro null, which the ["null", ...] union types in the
			// schema allow.
			if(row[i].length() == 0) datum.put(column.name, null);
			else if(isBinaryColumn(column)) datum.put(column.name, getByteBuffer(row[i]));
			else datum.put(column.name, row[i]);
			i++;
		}
		// The effective date follows the last column; with three columns, for example, it is field
		// 5.
		if(hasEffectiveDate)
			datum.put("eff_dt", row[i++]);
			
		// seq_no_ is stored as a string: 1 for the first record after startFile, 2 for the next,
		// and so on.
		datum.put("seq_no_", sequenceNumber + "");
		sequenceNumber++;
		try {
			avroWriter.append(datum);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ExportException("error 91");
		}

	}
	
	public void close() {
		// Opening before closing means a file with no records is still written with its schema
		// header.
		if(!isOpen())
			createWriter();
		if(avroWriter != null) {
			try {
				avroWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw new ExportException("error 117");
			}
		}
		
		avroWriter = null;

	}
	
	public String getPrimaryKey() {return primaryKey;}
	
	private void createWriter() {

		String schemaStr = buildSchema();
		Schema.Parser schemaParser = new Schema.Parser();
		schema = schemaParser.parse(schemaStr);

		File file = new File(getFilePath());

		GenericDatumWriter datumWriter = new GenericDatumWriter(schema);
		avroWriter = new DataFileWriter(datumWriter);
		try {
			avroWriter.create(schema, file);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ExportException("error 64");
		}
	}
	
	/**
	 * Decodes a hex string, with or without a "0x" prefix, at two digits per byte: "0x1fA0" gives
	 * bytes 0x1F and 0xA0. With an odd digit count the last digit is dropped.
	 */
	protected ByteBuffer getByteBuffer(String s) {
		byte[] b = null;
		if(s == null || s.length() == 0)
			return null;
		else {
			// strip '0x'
			if(s.startsWith("0x")) s = s.substring(2);
			b = new byte[s.length()/2];
			for(int i = 0; i < s.length() - 1; i 	+= 2) {
				b[i / 2] = (byte) ((hexValue(s.charAt(i)) << 4) + hexValue(s.charAt(i+1)));
			}
		}
		return ByteBuffer.wrap(b);
	}
	
	/**
	 * Maps a hex digit to its value by ASCII offset. Digits subtract '0', 'A' to 'F' subtract '7'
	 * (so 'B' is 11), and lowercase letters subtract 'W' (so 'b' is 11). Other characters are not
	 * checked.
	 */
	public static byte hexValue(char c) {
		if(c < 0x3A) return (byte)((c - '0') & 0xFF);
		if(c <= 'F') return (byte)((c - '7') & 0xFF);
		return (byte)((c - 'W') & 0xFF);
	}

	private String buildSchema() {
		boolean hasEffectiveDate = AppContext.hasEffectiveDate(table);
		StringBuilder cols = new StringBuilder();
		cols.append("{\"name\": \"op_\", \"type\": \"string\"}");

		for(Iterator columnIter = table.columns.iterator(); columnIter.hasNext();) {
			ColumnInfo column = (ColumnInfo)columnIter.next();
			// Always true, because op_ is appended first, so every column is preceded by a comma.
			if(cols.length() > 0) 
				cols.append(",");
			cols.append("{\"name\": \"" + column.name + "\", \"type\": [\"null\", \"" + (isBinaryColumn(column) ? "bytes" : "string") + "\"]}");
		}
		// The record header is inserted at the front only after the fields are built, giving
		// {"type":"record","name":...,"fields":[op_, columns..., eff_dt if present, seq_no_]}.
		cols.insert(0,"{\"type\":\"record\"," + "\"name\": " + "\"" + table.getRecordName() + "\"," + "\"fields\": [");
		
		if(hasEffectiveDate) {
			cols.append(",");
			cols.append("{\"name\": \"eff_dt\", \"type\": \"string\"}");
		}
		cols.append(",");
		cols.append("{\"name\": \"seq_no_\", \"type\": \"string\"}");
			
		cols.append("]}");
		
		return cols.toString();
	}

	protected boolean isBinaryColumn(ColumnInfo column) {
		 String type = column.type.toUpperCase();
		 if(type.equals("VARBINARY") || type.equals("BINARY")
				 || type.contains("BLOB"))
			 return true;
		 else return false;
	}
	
	@Override
	public String getSourceTable() {
		return sourceTable;
	}
	
	public String getOutputTable() {
		return (tableOverride == null ? NameUtil.splitName(sourceTable) : NameUtil.splitName(tableOverride))[1];
	}
	
	public String getOutputSchema() {
		return (tableOverride == null ? NameUtil.splitName(sourceTable) : NameUtil.splitName(tableOverride))[0];
	}
	
	@Override
	public String getFilePath() {
		return fileName;
	}
	
	@Override
	public String getTableOverride() {
		return tableOverride;
	}

	@Override
	public void deleteOutput() {
		File f = new File(getFilePath());
		f.delete();
		
	}

	@Override
	public TableInfo getTableDef() {
		return null;
	}

	@Override
	public String getOutputName() {
		return tableOverride == null ? sourceTable : NameUtil.splitName(tableOverride)[2];
	}
	
	@Override
	public boolean isSupported() {return MetaDataReader.isDateType(dbType); }

}
