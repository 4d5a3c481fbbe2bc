package pelteno;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to the console. A message is written when its level is at or below the
 * logger's level.
 */
public class Logger {
	protected int level;

	public Logger(int level) {
		this.level = level;
	}

	public int getLevel() { return level; }

	public synchronized void write(int level, String msg) {
		if(level <= this.level) print(formatLine(level, msg));
	}

	protected void print(String line) {
		System.out.println(line);
	}

	public static String formatLine(int level, String msg) {
		return new SimpleDateFormat(DateConstants.TIMESTAMP_FORMAT).format(new Date()) + " [" + level + "] " + msg;
	}
}
