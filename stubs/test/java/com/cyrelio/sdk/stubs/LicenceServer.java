// Stand-in for the licence server (test scope): a loopback TCP server that records one line per connection and always refuses.
package com.cyrelio.sdk.stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

/** Answers every request line with the single byte 3 (refused). */
public class LicenceServer implements Closeable {
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	/** The last line received. */
	public volatile String lastLine;

	public LicenceServer() throws IOException {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					lastLine = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
					s.getOutputStream().write(3);
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
