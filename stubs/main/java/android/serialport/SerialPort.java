/*
 * Stand-in for the android-serialport library's SerialPort, whose served builds are Android-only
 * native code: it opens the node with file streams, and the baud rate is not applied.
 */
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private final FileInputStream inputStream;

	private final FileOutputStream outputStream;

	public SerialPort(String path, int baudrate) throws IOException {
		File device = new File(path);
		inputStream = new FileInputStream(device);
		outputStream = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void close() {
		try {
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
