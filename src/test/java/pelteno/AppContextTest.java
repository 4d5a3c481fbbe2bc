/*
 * Checks AppContext logging, the date-column rules that come from the settings, message truncation
 * and the static JobStatus fields. These are process-wide statics, so the AfterEach hook clears
 * the settings and puts JobStatus back to zero counts and the Idle codes.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppContextTest {
	/**
	 * Matches the "yyyy-MM-dd HH:mm:ss " prefix that FileLogger and consoleLog put before each
	 * "[level] message" line.
	 */
	static final String STAMP = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ";
	@TempDir
	Path dir;

	@AfterEach
	void reset() {
		TestSettings.reset();
		JobStatus.setRowCount(0);
		JobStatus.setByteCount(0);
		JobStatus.setStatus("I", "Idle");
		JobStatus.setStep("I", "Idle");
	}

	@Test
	void logWithFileLoggerAndWithNone() throws Exception {
		Path log = dir.resolve("app.log"), err = dir.resolve("err.log");
		// Threshold 1: the log file keeps levels 0 and 1 and drops 2, debugLog writes nothing, and
		// the exception goes in at level 0 with its stack trace.
		AppContext.setLogger(new FileLogger(log.toString(), 1));
		AppContext.setErrorLogger(new FileLogger(err.toString(), 1));
		String out = TestSettings.captureOut(() -> {
			AppContext.log(1, "Error one");
			AppContext.log(2, "hidden2");
			AppContext.log(0, "zero");
			AppContext.debugLog("p", "a", "hiddenDbg");
			AppContext.logException(new IllegalStateException("boom"));
			AppContext.consoleLog(1, "c1");
			AppContext.consoleLog(2, "hidden3");
		});
		String text = Files.readString(log);
		assertTrue(text.matches("(?s)" + STAMP + "\\[1\\] Error one\\R" + STAMP + "\\[0\\] zero\\R" + STAMP
				+ "\\[0\\] java.lang.IllegalStateException: boom\\R\\s+at pelteno.AppContextTest.*"), text);
		assertFalse(text.contains("hidden") || text.contains("c1"), text);
		// Only the level-1 message reaches the error log; the level-0 line and the exception do
		// not.
		assertTrue(Files.readString(err).matches(STAMP + "\\[1\\] Error one\\R"));
		assertTrue(out.matches(STAMP + "\\[1\\] c1\\R"), out);

		// With no logger, log prints "No log file" and then the bare text for level 0, and drops
		// level 1; debugLog prints only while debug is on.
		AppContext.setLogger(null);
		out = TestSettings.captureOut(() -> {
			AppContext.log(0, "zero");
			AppContext.log(1, "hidden1");
			AppContext.setDebug(true);
			AppContext.debugLog("p", "a", "dbg");
			AppContext.setDebug(false);
			AppContext.logException(new IllegalStateException("boom"));
			AppContext.consoleLog(0, "c0");
		});
		assertTrue(out.matches("(?s)No log file\\Rzero\\RNo log file\\RDebug:p:a:dbg\\Rjava.lang.IllegalStateException: boom\\R.*"
				+ STAMP + "\\[0\\] c0\\R"), out);
		assertFalse(out.contains("hidden"), out);
	}

	@Test
	void settingsTruncationAndJobStatus() throws Exception {
		TestSettings.install("{\"source\":{\"date\":{\"src_date\":\"Src_Date\"}}}");
		assertEquals("src_date", AppContext.getSourceDateColumn());
		TableInfo t = new TableInfo("s.t");
		t.dbType = "TIMESTAMP";
		assertTrue(AppContext.hasEffectiveDate(t));
		t.dbType = "varchar";
		assertFalse(AppContext.hasEffectiveDate(t));
		TestSettings.install("{}");
		t.dbType = "date";
		assertFalse(AppContext.hasEffectiveDate(t));

		// Null gives an empty string and only the trimmed first line is kept. Text over 80
		// characters becomes 77 characters plus "...", while exactly 80 passes unchanged.
		assertEquals(List.of("", "first", "x".repeat(77) + "...", "y".repeat(80)), Arrays.stream(
				new String[] {null, " first \nsecond", "x".repeat(81), "y".repeat(80)}).map(AppContext::truncateMessage).toList());

		JobStatus.setRowCount(5);
		JobStatus.setRowCount(3);
		JobStatus.setByteCount(9);
		JobStatus.setStatus("R", "Running");
		// A null code keeps the previous code and a null text keeps the previous text, so the
		// status code stays R and the step text stays Idle.
		JobStatus.setStatus(null, "Half");
		JobStatus.setStep("L", null);
		assertEquals("3 9 R Half L Idle", JobStatus.rowCount + " " + JobStatus.byteCount + " " + JobStatus.statusCode + " "
				+ JobStatus.statusText + " " + JobStatus.stepCode + " " + JobStatus.stepText);
	}
}
