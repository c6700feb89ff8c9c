/*
 * Reads USB bulk-IN transfers on its own thread, adds them to the client's receive buffer, cuts
 * them into frames and passes each frame to the client according to its header prefix. The parse
 * state is shared: the buffer, header and pack fields belong to the client, and frameLength is
 * kept here, with -1 meaning that no header has been parsed yet. parseHeader sets frameLength
 * first. readPayload then waits until the payload, padded to a 64-byte boundary, is buffered,
 * consumes it, resets and dispatches. For every frame except B frames and non-final C packs, the
 * client fields are set before cancelLatch is called.
 */
package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Arrays;

// 读取OTG数据线程
class OtgReadThread extends Thread {

	final OtgReadClient client;

	private int frameLength;
	private int availableLength;

	public OtgReadThread(OtgReadClient client) {
		super();
		this.client = client;
		this.reset();
	}

	@Override
	public void run() {
		// The loop ends once release clears usbConnection or the thread is interrupted. A transfer
		// that returns 0 or less, such as on the 3000 ms timeout, just polls again.
		while (client.usbConnection != null && !this.isInterrupted()) {
			try {
				int size = client.usbConnection.bulkTransfer(client.inEndpoint, client.readBuffer,
						client.readBuffer.length, 3000);
				if (size > 0) {
					client.receiveBuffer.AddData(client.readBuffer, size);
					processBuffer();
				}
			} catch (Exception e) {
				LogUtils.d("run " + e.getMessage());
				client.disconnectOtg();
			}
		}
	}

	/**
	 * 发送数据
	 * 
	 * @param sendbuff
	 *            待发送数据
	 */
	public void send(byte[] sendbuff) {
		// Clearing first drops any half-parsed frame, so the reply to this command is parsed from
		// a fresh header.
		reset();
		int sendlen = client.usbConnection.bulkTransfer(client.outEndpoint, sendbuff, sendbuff.length, 5000);
		LogUtils.i(sendlen + " Otg send: " + ByteUtils.formatData(sendbuff));
	}

	/**
	 * 释放OTG
	 */
	public void release() {
		if (client.usbConnection != null) {
			try {
				// A failure here is only logged. The connection is still closed and the fields
				// cleared, and the cleared connection also ends the run loop.
				client.usbConnection.releaseInterface(client.usbInterface);
			} catch (Exception e) {
				LogUtils.d("cancel " + e.getMessage());
			}
			client.usbConnection.close();
			client.inEndpoint = null;
			client.outEndpoint = null;
			client.usbConnection = null;
		}
	}

	/**
	 * 清空缓存数据
	 */
	public void reset() {
		this.frameLength = -1;
		client.receiveBuffer.ClearData();
	}

	/**
	 * 处理缓存数据, 如果不是完整数据, 则不处理
	 */
	private void processBuffer() {
		if (this.frameLength == -1) {
			if (parseHeader()) {
				readPayload();
			}
		} else {
			readPayload();
		}
	}

	/**
	 * 解析数据头
	 * 
	 * @return 是否已读取数据头
	 */
	private boolean parseHeader() {
		boolean isValid = false;
		this.availableLength = client.receiveBuffer.GetDataLen();
		if (availableLength >= 7) {
			client.receiveBuffer.ReadMultiData(client.header, client.header.length);
			// The length is big-endian in header bytes 5 and 6; for example, 0x01 0x02 gives 258.
			frameLength = (client.header[5] & 0xff) << 8 | (client.header[6] & 0xff);

			System.arraycopy(client.header, 0, client.headerPrefix, 0, client.headerPrefix.length);
			// For C and D headers, bytes 5 and 6 hold the pack count and pack index (see
			// readPayload), so the length is fixed at 57 instead.
			if (Arrays.equals(client.C, client.headerPrefix) || Arrays.equals(client.D, client.headerPrefix)) { // 固定数据长度
				isValid = true;
				frameLength = 57;
			} else if (Arrays.equals(client.B, client.headerPrefix)) {
				isValid = true;
			} else if (Arrays.equals(client.A_pre, Arrays.copyOf(client.header, client.A_pre.length))) {
				switch (client.header[4]) {
				case 0x40:
					LogUtils.i("DM ");
					break;
				case 0x60:
					LogUtils.i("健康卡 ");
					break;
				default:
					break;
				}
				isValid = true;
			} else {
				LogUtils.w("不符合协议格式" + ByteUtils.formatData(client.header));
				// The buffer is cleared and true is returned, but frameLength is back at -1, so
				// readPayload consumes nothing.
				reset();
				isValid = true;
			}
		}
		return isValid;
	}

	/** 当前分包是否落在身份证数据缓存范围内 */
	private boolean isPackInRange(int packLength) {
		// The long product avoids int overflow. For example, with a 171-byte buffer and 57-byte
		// packs, index 3 fits (171) and index 4 (228) is skipped.
		return client.idcardPack != null && client.packIndex >= 1
				&& (long) packLength * client.packIndex <= client.idcardPack.length;
	}

	/** 读数据负载 */
	private void readPayload() {
		this.availableLength = client.receiveBuffer.GetDataLen();

		// 整帧按64字节对齐的填充长度
		int unpaddedLength = 7 + frameLength;
		// Header plus payload fill whole 64-byte blocks. A length of 57 gives 64 bytes and no
		// padding; a length of 100 gives 107, so 21 bytes of padding and 121 bytes are read.
		int paddingLength = 64 - unpaddedLength % 64;
		if (paddingLength == 64) {
			paddingLength = 0;
		}

		if (frameLength > 0 && availableLength >= frameLength + paddingLength) {
			byte[] data = new byte[frameLength + paddingLength];
			client.receiveBuffer.ReadMultiData(data, data.length);
			int payloadLength = frameLength;
			// reset clears frameLength and drops any bytes after this frame, but it keeps
			// client.header and headerPrefix, which the dispatch below still tests.
			reset();
			LogUtils.i("data=" + ByteUtils.formatData(data, 64));

			if (Arrays.equals(client.B, client.headerPrefix)) {
				client.handleData(client.header, Arrays.copyOf(data, payloadLength));
			} else if (Arrays.equals(client.C, client.headerPrefix)) {
				client.packCount = client.header[5] & 0xFF;
				client.packIndex = client.header[6] & 0xFF;
				if (client.idcardPack == null) {
					// The pack buffer is allocated once, on the first C pack, as payload length
					// times pack count. Each pack is then copied at (index - 1) times the payload
					// length.
					client.idcardPack = new byte[payloadLength * client.packCount];
					LogUtils.i("idcardPack.length = " + client.idcardPack.length);
				}
				client.receivedPackIndexes.add(client.packIndex);
				if (isPackInRange(payloadLength)) {
					System.arraycopy(data, 0, client.idcardPack, payloadLength * (client.packIndex - 1), payloadLength);
				}
				if (client.packIndex == client.packCount) {
					client.cancelLatch();
				}
			} else if (Arrays.equals(client.D, client.headerPrefix)) {
				// D packs reuse the buffer built by the C sequence and release the caller on every
				// pack. If no buffer exists yet, isPackInRange skips the copy.
				client.resendCount = 0;
				client.packCount = client.header[5] & 0xFF;
				client.packIndex = client.header[6] & 0xFF;
				if (isPackInRange(payloadLength))
					System.arraycopy(data, 0, client.idcardPack, payloadLength * (client.packIndex - 1), payloadLength);
				client.receivedPackIndexes.add(client.packIndex);
				client.cancelLatch();
			} else if (Arrays.equals(client.A_pre, Arrays.copyOf(client.header, client.A_pre.length))) {
				switch (client.header[4]) {
				case 0x40:
					client.handleDataWithDM(Arrays.copyOf(data, payloadLength), payloadLength);
					break;
				case 0x60:
					// The last payload byte is left out of the stored number.
					client.cardNumber = Arrays.copyOf(data, payloadLength - 1);
					break;
				case 0x69:
					client.handleDataWithCA(Arrays.copyOf(data, payloadLength), payloadLength);
					break;
				default:
					break;
				}
                client.cancelLatch();
			}
		}
	}
}
