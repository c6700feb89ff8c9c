/*
 * Base for reader clients: commands are framed by getCommandA_pre and written through the
 * subclass's doInBackground, then the caller blocks in launchLatch until cancelLatch releases it
 * or the timeout passes, and reads the result field its reply filled. After a successful login a
 * daemon thread relays server frames to the reader, and sendToServer relays reader frames back
 * over one static session socket. Server frames go to the static instance, and all commands share
 * one semaphore, so commands must not overlap.
 */
package com.cyrelio.sdk;

import android.content.Context;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 读卡客户端基类: 协议常量, 指令组包, 二代证模块流程, 设备信息, 登录与数据转发
 */
public abstract class KaerReadClient {

	/** 读卡器数据头 */
	public static final byte[] A_pre = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96 };

	/** 服务器数据头 */
	public static final byte[] B = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x42 };

	protected static final byte[] A = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69 };

	protected static final byte[] cmd_wakeup = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	protected static final byte[] cmd_update = { 0x0A, 0x04 };

	protected static final byte[] cmd_i2c_writecrypt = { 0x0B, 0x01 };

	protected static final byte[] cmd_i2c_readcrypt = { 0x0B, 0x02 };

	private static final byte[] cmd_search = { 0x20, 0x01 };

	private static final byte[] cmd_select = { 0x20, 0x02 };

	private static final byte[] cmd_read = { 0x30, 0x01 };

	private static final byte[] cmd_device_info = { 0x0A, 0x01 };

	private static final byte[] cmd_terminal_id = { 0x0A, 0x02 };

	/** 读卡或升级进行中 */
	public volatile boolean readFlag;

	public ClientCallback clientCallback;

	protected volatile IDCardItem retIDCard;

	protected Context context;

	// 当前使用的客户端
	private static KaerReadClient instance;

	// 服务器会话
	private static volatile Socket session;

	// 登录结果, 4: 未登录
	private static volatile int loginCode = 4;

	private String clientToken;

	private int type;

	private String appKey;

	private String appSecret;

	/**
	 * Starts empty; cancelLatch keeps at most one permit and launchLatch drains leftovers after
	 * each wait, so a late reply cannot end the next command's wait.
	 */
	private final Semaphore latch = new Semaphore(0);

	private volatile DeviceInfo deviceInfo;

	private volatile byte[] terminalId;

	/**
	 * 初始化, connectNet 为 true 时登录服务器
	 * 
	 * @return 0: 成功, 其他为登录状态码
	 */
	public int init(KaerReadClient client, Context context, String clientToken, int type, String appKey,
			String appSecret, boolean connectNet) {
		setInstance(client);
		this.context = context;
		this.clientToken = clientToken;
		this.type = type;
		this.appKey = appKey;
		this.appSecret = appSecret;
		// Reset before deciding, so an offline init returns 0 while checkReadClientStatus still
		// reports 4.
		loginCode = 4;
		if (!connectNet) {
			return 0;
		}
		loginCode = login();
		return loginCode;
	}

	public void setInstance(KaerReadClient client) {
		instance = client;
	}

	/** 登录服务器, 接受后连接保留为会话 */
	private int login() {
		// Host and port come from the cyrelio.server system property or a built-in default, split
		// at the last colon.
		String server = System.getProperty("cyrelio.server", "203.0.113.10:8090");
		int colon = server.lastIndexOf(':');
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(server.substring(0, colon),
					Integer.parseInt(server.substring(colon + 1))), 5000);
			// One newline-ended line: appKey, appSecret, clientToken, reader MAC, reader type and
			// type.
			String line = appKey + "," + appSecret + "," + clientToken + "," + getReaderMac() + ","
					+ getReaderType() + "," + type + "\n";
			socket.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
			// One reply byte: 0 keeps the socket as the session, end of stream (-1) maps to 6, and
			// any other value such as 3 is returned after closing.
			int code = socket.getInputStream().read();
			if (code == 0) {
				startSession(socket);
				return 0;
			}
			socket.close();
			return code < 0 ? 6 : code;
		} catch (IOException e) {
			LogUtils.e("login " + e.getMessage());
			return 6;
		}
	}

	/** 登录成功: 保存会话并读取服务器数据 */
	void startSession(final Socket socket) {
		session = socket;
		loginCode = 0;
		Thread reader = new Thread() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						byte[] header = new byte[7];
						in.readFully(header);
						// Bytes 5-6 hold the big-endian length from getCommandA_pre, which counts
						// the body plus the check byte; e.g. a 4-byte body gives 5, so 5 more
						// bytes are read.
						byte[] payload = new byte[(header[5] & 0xff) << 8 | (header[6] & 0xff)];
						in.readFully(payload);
						instance.handleDataWithCB(header, payload);
					}
				} catch (IOException e) {
					LogUtils.w("服务器会话结束 " + e.getMessage());
				}
				// Only a thread whose socket is still the session clears it, so an old session
				// that ends late cannot log out a newer one.
				if (session == socket) {
					session = null;
					loginCode = 4;
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** @return 登录状态码, 0: 已登录 */
	public int checkReadClientStatus() {
		return loginCode;
	}

	/** 读取终端号并发送给服务器 */
	protected void clientGetTerminalID() {
		// Cleared first so a stale id is never forwarded; nothing is sent if no reply comes within
		// 3 seconds.
		terminalId = null;
		doInBackground(getCommandA(cmd_terminal_id));
		launchLatch();
		if (terminalId != null) {
			sendToServer(getCommandA_pre(terminalId, (byte) 0x42));
		}
	}

	/** 读卡器发来的 B 帧, 原样转发给服务器 */
	public void handleData(byte[] header, byte[] payload) {
		sendToServer(join(header, payload));
	}

	private static byte[] join(byte[] header, byte[] payload) {
		byte[] frame = Arrays.copyOf(header, header.length + payload.length);
		System.arraycopy(payload, 0, frame, header.length, payload.length);
		return frame;
	}

	private void sendToServer(byte[] frame) {
		// Read once so the session thread cannot null the reference between check and use; without
		// a session the frame is only logged, at most 16 bytes.
		Socket socket = session;
		if (socket == null) {
			LogUtils.w("未登录, 丢弃 " + ByteUtils.formatData(frame, 16));
			return;
		}
		try {
			OutputStream out = socket.getOutputStream();
			// Locking on the socket keeps frames from different threads from interleaving.
			synchronized (socket) {
				out.write(frame);
			}
		} catch (IOException e) {
			LogUtils.e("sendToServer " + e.getMessage());
		}
	}

	/** 服务器发来的 B 帧, 转发给读卡器; 为 null 时读卡器不可写, 结束等待 */
	protected void handleDataWithCB(byte[] header, byte[] payload) {
		// Null arguments mean the reader cannot be written; releasing the latch ends the pending
		// wait at once instead of at its timeout.
		if (header == null || payload == null) {
			LogUtils.w("读卡器不可写");
			cancelLatch();
			return;
		}
		doInBackground(join(header, payload));
	}

	/** 联网读卡结果通知应用 */
	protected void notifyResult(IDCardItem item) {
		if (clientCallback != null) {
			clientCallback.onReadResult(item);
		}
	}

	/** 等待回复, 最多3秒 */
	protected void launchLatch() {
		launchLatch(3);
	}

	/** 等待回复, 最多 seconds 秒 */
	protected void launchLatch(int seconds) {
		try {
			// Returns at once if a permit is already there, even one released before the wait
			// began; a timeout raises nothing, and callers see their result field still null.
			latch.tryAcquire(seconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Drops a permit that came late so it cannot end the next wait immediately.
		latch.drainPermits();
	}

	/** 结束等待; 等待开始前收到的回复同样有效 */
	public void cancelLatch() {
		if (latch.availablePermits() == 0) {
			latch.release();
		}
	}

	/** @return n 的两字节大端 */
	protected static byte[] getBytes(int n) {
		return new byte[] { (byte) (n >> 8), (byte) n };
	}

	/** 组包: A_pre + 类型 + 长度 + 数据 + 校验 (长度与数据的异或) */
	protected static byte[] getCommandA_pre(byte[] body, byte type) {
		byte[] command = new byte[body.length + 8];
		System.arraycopy(A_pre, 0, command, 0, A_pre.length);
		command[4] = type;
		System.arraycopy(getBytes(body.length + 1), 0, command, 5, 2);
		System.arraycopy(body, 0, command, 7, body.length);
		byte check = 0;
		// XOR over the length field and body; e.g. body 0A 01 gives length 00 03 and check
		// 00^03^0A^01 = 08.
		for (int i = 5; i < command.length - 1; i++) {
			check ^= command[i];
		}
		command[command.length - 1] = check;
		return command;
	}

	protected static byte[] getCommandA(byte[] body) {
		return getCommandA_pre(body, (byte) 0x69);
	}

	/** 寻卡 @return 0: 找到证件, 2: 超时, 其他为状态码 */
	public int searchIDCardWithoutNet() {
		return cardCommand(cmd_search, 0x9F);
	}

	/** 选卡 @return 0: 成功, 2: 超时, 其他为状态码 */
	public int selectIDCardWithoutNet() {
		return cardCommand(cmd_select, 0x90);
	}

	/** 读卡 @return 0: 收到证件数据, 2: 超时, 其他为状态码 */
	public int readIDCardWihoutNet() {
		return cardCommand(cmd_read, 0);
	}

	private int cardCommand(byte[] body, int doneCode) {
		// Null after the 3-second wait maps to 2; a status equal to doneCode maps to 0, and any
		// other status, e.g. 128 after search, is passed through.
		retIDCard = null;
		doInBackground(getCommandA(body));
		launchLatch();
		if (retIDCard == null) {
			return 2;
		}
		return retIDCard.retCode == doneCode ? 0 : retIDCard.retCode;
	}

	/**
	 * 处理基类指令的回复 (设备信息, 终端号)
	 * 
	 * @return true: 已处理
	 */
	public boolean handleDataWithCA(byte[] data, int length) {
		// Replies start with the 2-byte command echo and status byte 0x90; shorter or non-0x90
		// replies are left for the subclass.
		if (length < 4 || data[2] != (byte) 0x90) {
			return false;
		}
		byte[] prefix = Arrays.copyOf(data, 2);
		if (Arrays.equals(cmd_device_info, prefix)) {
			// Text runs from byte 3 up to but not including the last byte; e.g. a 6-byte reply
			// keeps bytes 3 and 4.
			deviceInfo = new DeviceInfo(0, new String(data, 3, length - 4, StandardCharsets.US_ASCII));
		} else if (Arrays.equals(cmd_terminal_id, prefix)) {
			terminalId = Arrays.copyOfRange(data, 3, length - 1);
		} else {
			return false;
		}
		return true;
	}

	/** 读取设备信息 */
	public DeviceInfo getDeviceInfo() {
		int retCode = checkConAvailable();
		if (retCode != 0) {
			return new DeviceInfo(retCode, null);
		}
		// Cleared before sending so only this request's reply counts; still null after the wait
		// means 2.
		deviceInfo = null;
		doInBackground(getCommandA(cmd_device_info));
		launchLatch();
		DeviceInfo info = deviceInfo;
		return info != null ? info : new DeviceInfo(2, null);
	}

	/** 向读卡器写数据 */
	protected abstract void doInBackground(byte[] buffer);

	protected abstract String getReaderMac();

	protected abstract int getReaderType();

	/** @return 0: 可用, 其他为连接状态码 */
	protected abstract int checkConAvailable();
}
