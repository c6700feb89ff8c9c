/*
 * Tests the networked path with local sockets: LicenceServer answers the login line, and a
 * loopback socket pair acts as the session so frames can be checked both ways. The networked read
 * runs on another thread because it blocks until the reader replies.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.cyrelio.sdk.serial.SerialReadClient;
import com.cyrelio.sdk.stubs.FakeReader;
import com.cyrelio.sdk.stubs.LicenceServer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkReadTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private final SerialReadClient client = SerialReadClient.getInstance();

	@After
	public void close() {
		client.closeSerialPort();
	}

	/** 授权服务器拒绝登录: 联网读卡返回 3 并通知回调 */
	@Test
	public void refusedLogin() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		List<IDCardItem> results = new ArrayList<>();
		client.clientCallback = new ClientCallback() {
			public void updateProgress(int progress) {}

			public void onReadResult(IDCardItem item) {
				results.add(item);
			}
		};
		try (LicenceServer licence = new LicenceServer()) {
			// The property stays set, so later logins here target the same port.
			System.setProperty("cyrelio.server", "127.0.0.1:" + licence.port());
			// The server's refusal byte 3 comes back unchanged from login.
			assertEquals(3, client.init(app, "token", 0, "key", "secret"));
			assertTrue(licence.lastLine.startsWith("key,secret,token,"));
		}
		assertEquals(0, client.openSerialPort(FakeReader.overSerial().portPath, 115200));
		// With no session, networked reads report login code 3, and onReadResult receives it too.
		assertEquals(3, client.readCertWithNet().retCode);
		assertEquals(3, client.readCardWithSync().retCode);
		assertEquals(3, results.get(0).retCode);
		client.closeSerialPort();
		// With the port closed, the connection check, 225, comes before the login code.
		assertEquals(225, client.readCertWithNet().retCode);
		// The licence server is closed by now, so connecting fails with 6.
		assertEquals(6, client.init(app, "token", 0, "key", "secret"));
		// Offline init returns 0 but leaves login code 4 for the next networked read.
		assertEquals(0, client.init(app, "token", 0, "key", "secret", false));
		assertEquals(0, client.openSerialPort(FakeReader.overSerial().portPath, 115200));
		assertEquals(4, client.readCertWithNet().retCode);
	}

	/** 登录之后: 终端号与 B 帧双向转发, 读卡器的证件数据结束读卡 */
	@Test
	public void relayToCard() throws Exception {
		FakeReader reader = FakeReader.overSerial();
		client.init(app, "token", 0, "key", "secret", false);
		assertEquals(0, client.openSerialPort(reader.portPath, 115200));
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket peer = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			((KaerReadClient) client).startSession(server.accept());
			peer.setSoTimeout(5000);
			Future<IDCardItem> read = Executors.newSingleThreadExecutor().submit(client::readCertWithNet);
			DataInputStream fromSdk = new DataInputStream(peer.getInputStream());
			// The SDK's first frame is the reader's terminal id framed with type 0x42, as
			// clientGetTerminalID builds it.
			byte[] terminal = FakeReader.frame(0x42, reader.terminalId);
			byte[] received = new byte[terminal.length];
			fromSdk.readFully(received);
			assertArrayEquals(terminal, received);

			byte[] up = FakeReader.frame(0x42, new byte[] { 1, 2, 3, 4 });
			// Reader frames are forwarded to the server unchanged.
			reader.send(up);
			fromSdk.readFully(received = new byte[up.length]);
			assertArrayEquals(up, received);

			byte[] down = FakeReader.frame(0x42, new byte[] { 5, 6, 7 });
			// The session thread reads this frame and hands it to the reader; the loop polls for
			// up to 1 second.
			peer.getOutputStream().write(down);
			for (int i = 0; i < 100 && !reader.received((byte) 5, (byte) 6, (byte) 7); i++) {
				Thread.sleep(10);
			}
			assertTrue(reader.frames.stream().anyMatch(f -> Arrays.equals(f, down)));

			reader.card = new String[] { "赵六", "1", "01", "19800101", "某地", "110101198001011234", "某局", "20200101", "20400101" };
			reader.send(reader.cardReply());
			assertEquals("赵六", read.get(5, TimeUnit.SECONDS).name);
		}
	}
}
