/*
 * Thread-safe byte FIFO: AddData appends to a fixed array and silently drops what does not fit,
 * and ReadMultiData takes bytes from the front and shifts the rest down, so unread bytes always
 * start at index 0.
 */
package com.cyrelio.sdk;

/**
 * 字节先进先出缓存
 */
public class DataTransfer {

	private final byte[] buffer;

	private int length;

	public DataTransfer(int capacity) {
		buffer = new byte[capacity];
	}

	/** 追加数据, 超出容量的部分丢弃 */
	public synchronized void AddData(byte[] data, int len) {
		len = Math.min(len, buffer.length - length);
		System.arraycopy(data, 0, buffer, length, len);
		length += len;
	}

	public synchronized int GetDataLen() {
		return length;
	}

	/** 取出最多 len 字节, 返回取出长度 */
	public synchronized int ReadMultiData(byte[] out, int len) {
		len = Math.min(len, length);
		System.arraycopy(buffer, 0, out, 0, len);
		length -= len;
		System.arraycopy(buffer, len, buffer, 0, length);
		return len;
	}

	public synchronized void ClearData() {
		length = 0;
	}
}
