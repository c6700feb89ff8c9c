/*
 * Reads the serial stream in chunks of up to 256 bytes, adds them to the client's receive buffer
 * and parses frames made of a 7-byte header and payloadLength bytes. B frames go to handleData,
 * and A_pre frames are sent on according to header byte 4. payloadLength -1 means a header comes
 * next. write resets that state and the buffer before each command, so each reply is parsed from
 * its own header.
 */
package com.cyrelio.sdk.serial;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;

class SerialReadThread extends Thread {

	final SerialReadClient client;

	/** 已接收长度 */
	private int bytesReceived;

	public SerialReadThread(SerialReadClient client) {
		super();
		this.client = client;
		this.resetReceiveBuffer();
	}

	@Override
	public void run() {
		super.run();
		byte[] readBuffer = null;
		while (!this.isInterrupted()) {
			try {
				readBuffer = new byte[256];
				int currentRead = 0;
				if (client.inputStream != null) {
					currentRead = client.inputStream.read(readBuffer, 0, readBuffer.length);
					if (currentRead < 0) { // 流已结束
						LogUtils.w("ReadThread run end of stream");
						break;
					}
					bytesReceived += currentRead;
					LogUtils.d(currentRead + "，currentRead" + bytesReceived + ",data:"
							+ ByteUtils.formatData(Arrays.copyOf(readBuffer, currentRead)));
					if (currentRead > 0) {
						client.receiveBuffer.AddData(readBuffer, currentRead);
						// Several frames in one read are handled in turn. The loop exits when the
						// buffer holds too little for the next step.
						while (client.receiveBuffer.GetDataLen() > 0) { // 缓冲区存在数据一直读取
							if (client.payloadLength == -1) { // 数据长度未知, 需要重新读取数据头
								if (client.receiveBuffer.GetDataLen() >= 7) {
									client.header = new byte[7];
									client.receiveBuffer.ReadMultiData(client.header, client.header.length);
									if (Arrays.equals(client.B, Arrays.copyOf(client.header, client.B.length))) {
										// The length is big-endian in bytes 5 and 6; for example,
										// 0x00 0x2A gives 42. Outside 3 to 84 it is ignored and
										// payloadLength stays -1, so the next 7 bytes are read as
										// a header.
										int length = (client.header[5] & 0xff) << 8 | (client.header[6] & 0xff);
										if (length >= 3 && length <= 84) {
											client.payloadLength = length;
										}
									} else if (Arrays.equals(client.A_pre,
											Arrays.copyOf(client.header, client.A_pre.length))) {
										// A_pre lengths are not range-checked. A zero length is
										// caught below and resets payloadLength to -1.
										client.payloadLength = (client.header[5] & 0xff) << 8 | client.header[6] & 0xff;
										LogUtils.i("数据长度:" + client.payloadLength);
									} else {
										resetReceiveBuffer();
										LogUtils.w("不支持的数据头" + client.payloadLength + " "
												+ ByteUtils.formatData(client.header));
										break;
									}
								} else {
									break;
								}
							} else {
								if (client.receiveBuffer.GetDataLen() < client.payloadLength) { // 缓冲区数据小于头指定数据, 则跳出本次处理循环
									break;
								} else if (client.payloadLength <= 0) {
									client.payloadLength = -1;
									break;
								} else {
									byte[] payload = new byte[client.payloadLength];
									client.receiveBuffer.ReadMultiData(payload, client.payloadLength);

									if (Arrays.equals(client.B, Arrays.copyOf(client.header, client.B.length))) {
										client.handleData(client.header, payload);
										// Only B frames keep the buffer, so any following bytes
										// are parsed as further frames.
										client.payloadLength = -1;
									} else if (Arrays.equals(client.A_pre,
											Arrays.copyOf(client.header, client.A_pre.length))) {
										LogUtils.d("串口回复数据 " + ByteUtils.formatData(payload));
										client.readFlag = false;
										switch (client.header[4]) {
										case 0x40:
											client.handleDataWithDM(payload, client.payloadLength);
											break;
										case 0x69:
											client.handleDataWithCA(payload, client.payloadLength);
											break;
										default:
											break;
										}
										// The handlers set the client fields before cancelLatch
										// returns control to the waiting caller. The buffer is
										// then replaced, dropping any bytes after this frame.
										client.cancelLatch();
										resetReceiveBuffer();
									}
								}
							}
						}
					}
					sleep(10);
				} else {
					LogUtils.w("ReadThread  run mFileInputStream == null");
					break;
				}
			} catch (IOException iOException) {
				// A read failure closes the port and ends the thread, end of stream or an interrupt
				// only ends it; other exceptions are only logged and the loop continues.
				LogUtils.e("SerialReadClient IOEXception e " + iOException.getMessage());
				client.closeSerialPort();
				break;
			} catch (InterruptedException e) { // 休眠时被中断, 结束线程
				break;
			} catch (Exception e) {
				LogUtils.e("SerialReadClient Exception e " + e.getLocalizedMessage());
			}
		}
	}

	/** 重置接收缓存变量 */
	private void resetReceiveBuffer() {
		client.payloadLength = -1;
		// The buffer is replaced with a new 3096-byte one rather than cleared, and client.header
		// is left as it is.
		client.receiveBuffer = new DataTransfer(3096);
	}

	public void write(byte[] sendBuff) {
		resetReceiveBuffer();
		try {
			LogUtils.i("write " + ByteUtils.formatData(sendBuff));
			// bytesReceived is only used in the log.
			bytesReceived = 0; // 串口写入重置读取计数器
			client.outputStream.write(sendBuff, 0, sendBuff.length);
		} catch (Exception e) {
			LogUtils.e("write:" + e.getMessage());
			e.printStackTrace();
		}
	}

}
