/*
 * Replaces Logger's console output with a file: write still filters by level, then print sends the
 * line here.
 */
package pelteno;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes log lines to a file, appending.
 */
public class FileLogger extends Logger {
	private PrintWriter writer;

	public FileLogger(String path, int level) throws IOException {
		super(level);
		// Autoflush flushes on each println.
		writer = new PrintWriter(new FileWriter(path, true), true);
	}

	public PrintWriter getWriter() { return writer; }

	@Override
	protected void print(String line) {
		writer.println(line);
	}
}
