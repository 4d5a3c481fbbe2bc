package pelteno;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper shared by the test classes: settings in a temp JSON file, reset of AppContext, stdout capture. */
public final class TestSettings {

	/** Writes the JSON to a temp file (deleted on exit), installs it with AppContext.setConfig and returns it. */
	public static ConfigKeys install(String json) throws Exception {
		Path p = Files.createTempFile("settings", ".json");
		p.toFile().deleteOnExit();
		Files.writeString(p, json);
		ConfigKeys config = new ConfigKeys(p.toString());
		AppContext.setConfig(config);
		return config;
	}

	/** Clears what tests set in AppContext: settings, logger, error logger and database. */
	public static void reset() {
		AppContext.setConfig(null);
		AppContext.setLogger(null);
		AppContext.setErrorLogger(null);
		AppContext.setDatabase(null);
	}

	/** Runs the code with System.out captured and returns what it printed. */
	public static String captureOut(Runnable code) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			code.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}
}
