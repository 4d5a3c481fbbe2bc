package pelteno;

import java.io.PrintWriter;

/**
 * An extraction job: the spool base name and the writer that row lines go to.
 */
public class ExtractJob {
	private String spoolBase;
	private PrintWriter writer;

	public ExtractJob(String spoolBase, PrintWriter writer) {
		this.spoolBase = spoolBase;
		this.writer = writer;
	}

	public String getSpoolBase() { return spoolBase; }

	public PrintWriter getWriter() { return writer; }
}
