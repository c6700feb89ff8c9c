/*
 * Hex dumps for logs: uppercase two-digit bytes separated by spaces, e.g. 0A FF, capped at max
 * bytes; empty input gives an empty string.
 */
package com.cyrelio.sdk.utils;

/**
 * 字节工具
 */
public class ByteUtils {

	/** 十六进制格式化全部数据 */
	public static String formatData(byte[] data) {
		return formatData(data, data.length);
	}

	/** 十六进制格式化, 最多 max 字节 */
	public static String formatData(byte[] data, int max) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length && i < max; i++) {
			sb.append(String.format("%02X ", data[i]));
		}
		return sb.toString().trim();
	}
}
