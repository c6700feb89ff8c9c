/*
 * Runs SerialReadClient against a FakeReader on a file path, reopened for each test. Covers port
 * reopening and read-thread lifetime, the offline card flow, finger and I2C commands, device info
 * and its timeout, parsing of split and noisy input, and the firmware update chain served from a
 * local HTTP server.
 */
package com.cyrelio.sdk.serial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrelio.sdk.ClientCallback;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.stubs.FakeReader;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerialReadClientTest {

	static final String[] CARD = { "张三", "1", "01", "19900101", "北京市东城区某某街道一号", "110101199001011234", "北京市公安局",
			"20200101", "20400101" };

	private final SerialReadClient client = SerialReadClient.getInstance();

	private FakeReader reader;

	@Before
	public void open() throws Exception {
		reader = FakeReader.overSerial();
		assertEquals(0, client.init(RuntimeEnvironment.getApplication(), "token", 0, "key", "secret", false));
		assertEquals(0, client.openSerialPort(reader.portPath, 115200));
	}

	@After
	public void close() {
		client.closeSerialPort();
	}

	private static long readThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof SerialReadThread).count();
	}

	@Test
	public void openSerialPort() throws Exception {
		long threads = readThreads();
		// Reopening the same path must not add a read thread.
		assertEquals(0, client.openSerialPort(reader.portPath, 115200));
		assertEquals(threads, readThreads());
		// 另开一个串口: 原串口关闭, 原读线程收到数据后结束, 新串口可用
		FakeReader other = FakeReader.overSerial();
		assertEquals(0, client.openSerialPort(other.portPath, 115200));
		// The old thread is blocked in a read and can only end after data arrives, which brings
		// the count back.
		reader.send(new byte[] { 1 });
		Thread.sleep(200);
		assertEquals(threads, readThreads());
		assertEquals(0, client.getDeviceInfo().retCode);
		// 读到流末尾 (空文件) 的读线程结束
		assertEquals(0, client.openSerialPort(Files.createTempFile("port", "").toString(), 115200));
		other.send(new byte[] { 1 });
		Thread.sleep(200);
		assertEquals(threads - 1, readThreads());
		// Both a directory and a nonexistent path fail with 1.
		assertEquals(1, client.openSerialPort(Files.createTempDirectory("port").toString(), 115200));
		assertEquals(1, client.openSerialPort("/nonexistent/ttyS9", 115200));
	}

	@Test
	public void readCertWithoutNet() {
		reader.card = CARD;
		IDCardItem item = client.readCertWithoutNet();
		assertEquals(0, item.retCode);
		assertEquals(Arrays.asList(CARD), Arrays.asList(item.name, item.gender, item.nation, item.birthDate,
				item.address, item.idNumber, item.authority, item.validFrom, item.validTo));
		reader.card = null;
		// No card: search status 128 is returned.
		assertEquals(128, client.readCertWithoutNet().retCode);
	}

	@Test
	public void fingerModuleOper() {
		assertEquals(0, client.fingerModuleOper(1));
		assertEquals(0, client.fingerModuleOper(0));
		// Both values reach the reader as 0A 03 followed by the value; 7 is out of range and gives
		// 240.
		assertTrue(reader.received((byte) 0x0A, (byte) 0x03, (byte) 0x01));
		assertTrue(reader.received((byte) 0x0A, (byte) 0x03, (byte) 0x00));
		assertEquals(240, client.fingerModuleOper(7));
	}

	@Test
	public void i2cWriteThenRead() {
		byte[] data = { 1, 2, 3, 4, 5 };
		assertEquals(0, client.I2C_WriteCrypt(data, data.length));
		byte[] buffer = new byte[data.length];
		assertEquals(0, client.I2C_ReadCrypt(buffer, data.length));
		assertArrayEquals(data, buffer);
	}

	@Test
	public void getDeviceInfo() {
		assertEquals(0, client.getDeviceInfo().retCode);
		assertEquals("V1.05", client.getDeviceInfo().softVersion);
		reader.silent = true;
		// A silent reader yields timeout 2 after the 3-second wait.
		assertEquals(2, client.getDeviceInfo().retCode);
	}

	@Test
	public void closeSerialPort() {
		assertTrue(client.closeSerialPort());
		// After closing, every command reports 225.
		assertEquals(0, client.getSerialState());
		assertEquals(225, client.readCertWithoutNet().retCode);
		assertEquals(225, client.fingerModuleOper(1));
		assertEquals(225, client.getDeviceInfo().retCode);
	}

	/** 回复分两次到达, 或前面有未知数据头, 仍能解析 */
	@Test
	public void framingSplitReplyAndUnknownHeader() throws Exception {
		reader.silent = true;
		// Hand-built reply: echo 0A 01, status 0x90 and text V2.
		byte[] reply = FakeReader.frame(0x69, new byte[] { 0x0A, 0x01, (byte) 0x90, 'V', '2' });
		Future<String> split = Executors.newSingleThreadExecutor().submit(() -> client.getDeviceInfo().softVersion);
		// The pause lets getDeviceInfo clear deviceInfo and send first; a reply arriving before
		// that clear would be lost.
		Thread.sleep(300);
		// The first piece is only the header and type, so the parser must buffer it until the rest
		// arrives.
		reader.send(Arrays.copyOf(reply, 5));
		Thread.sleep(100);
		reader.send(Arrays.copyOfRange(reply, 5, reply.length));
		assertEquals("V2", split.get());
		Future<String> afterJunk = Executors.newSingleThreadExecutor().submit(() -> client.getDeviceInfo().softVersion);
		Thread.sleep(300);
		// Seven unknown bytes come before the reply and must be skipped.
		reader.send(new byte[] { 1, 2, 3, 4, 5, 6, 7 });
		Thread.sleep(100);
		reader.send(reply);
		assertEquals("V2", afterJunk.get());
	}

	private static final String XML = "<update><version>%s</version><url>%s/kt8005_arm.bin</url></update>";

	/** 本地提供升级 XML 与固件, 运行 checkUpdate, 返回应用收到的第一条消息 */
	private Message checkUpdate(int version, byte[] firmware, String url) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		byte[] xml = String.format(XML, version, base).getBytes("UTF-8");
		for (byte[] body : new byte[][] { xml, firmware }) {
			// Identity comparison with xml picks which path serves which body.
			server.createContext(body == xml ? "/update.xml" : "/kt8005_arm.bin", exchange -> {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		List<Message> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Copied because the looper recycles the message once handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		};
		try {
			client.checkUpdate(RuntimeEnvironment.getApplication(), handler, url != null ? url : base + "/update.xml");
			// The main looper runs queued messages only when idled, so it is idled until a message
			// arrives or 20 seconds pass.
			for (long end = System.currentTimeMillis() + 20000; messages.isEmpty() && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} finally {
			server.stop(0);
		}
		return messages.get(0);
	}

	@Test
	public void checkUpdateSendsNewerFirmware() throws Exception {
		byte[] firmware = new byte[3000];
		// Seeded, so the 3000-byte image is the same on every run.
		new Random(1).nextBytes(firmware);
		List<Integer> progress = new ArrayList<>();
		client.clientCallback = new ClientCallback() {
			public void updateProgress(int value) {
				progress.add(value);
			}

			public void onReadResult(IDCardItem item) {}
		};
		// 106 is newer than the reader's V1.05, so the file is downloaded, sent to the reader and
		// reported as 4099.
		assertEquals(4099, checkUpdate(106, firmware, null).what);
		assertArrayEquals(firmware, reader.firmware.toByteArray());
		// Pins the exact progress values passed to updateProgress.
		assertEquals(Arrays.asList(10, 10, 40, 70), progress);
	}

	@Test
	public void checkUpdateWhenLatestOrUnreachable() throws Exception {
		// 105 equals the local version, so only 4098 arrives.
		Message latest = checkUpdate(105, new byte[0], null);
		assertEquals(4098, latest.what);
		assertEquals("已是最新版本", latest.obj);
		int closedPort;
		// The freed port has nothing listening, so fetching the XML fails with 4100.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(4100, checkUpdate(106, new byte[0], "http://127.0.0.1:" + closedPort + "/update.xml").what);
		reader.version = "";
		assertEquals(4100, checkUpdate(106, new byte[0], null).what);
	}
}
