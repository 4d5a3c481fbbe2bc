package pelteno;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A thread that drains a process's output stream; getResponse() gives what it read.
 */
public class ProcessOutputReader extends Thread {
	private InputStream in;
	private ByteArrayOutputStream buf = new ByteArrayOutputStream();

	public ProcessOutputReader(InputStream in) {
		this.in = in;
	}

	@Override
	public void run() {
		try {
			in.transferTo(buf);
		} catch(Exception e) {
			AppContext.log(0, "Error: reading process output " + e);
		}
	}

	public String getResponse() throws InterruptedException {
		join();
		return buf.toString();
	}
}
