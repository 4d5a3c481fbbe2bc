/*
 * Base type for the output targets of an export. It holds the source table name, an optional
 * table-name override, the current file name and index, and the source path, along with public
 * record and byte counters that callers update directly.
 */
package pelteno;

public abstract class ExportTarget {
	
	// Delimiter strings
	public final static String delimiterPrimary = "#\\0~";
	/**
	 * delimiterPrimary holds a literal backslash followed by '0', whereas this one holds an actual
	 * NUL character between '#' and '~'.
	 */
	public final static String delimiterSecondary = "#\0~";
	public abstract String getFilePath();
	public abstract String getTableOverride();
	public abstract void deleteOutput();
	public abstract TableInfo getTableDef();
	public abstract String getOutputName();
	public abstract boolean isSupported();
	
	// Statistics
	public long recordsRead = 0;
	public long recordsWritten = 0;
	public long recordsSkipped = 0;
	public long bytesRead = 0;
	public long bytesWritten = 0;
	public long errorCount = 0; 
	
	// Index of the current file
	protected int fileIndex = 0;
	public int getFileIndex() {return fileIndex; }
	
	protected String sourceTable;
	protected String tableOverride;
	
	public String getSourceTable() {return sourceTable;}
	
	public void setFileName(String fName) {
		this.fileName = fName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	protected String fileName;
	protected String sourcePath;
}
