/*
 * Card result: either a bare status code, or nine text fields cut from a read reply at fixed
 * offsets, each decoded as UTF-16LE and trimmed.
 */
package com.cyrelio.sdk;

import java.nio.charset.StandardCharsets;

/**
 * 身份证读卡结果
 */
public class IDCardItem {

	/** 0: 成功, 其他为状态码 */
	public int retCode;

	public String name;

	/** 性别代码 */
	public String gender;

	/** 民族代码 */
	public String nation;

	public String birthDate;

	public String address;

	public String idNumber;

	/** 签发机关 */
	public String authority;

	public String validFrom;

	public String validTo;

	public IDCardItem(int retCode) {
		this.retCode = retCode;
	}

	/**
	 * @param payload
	 *            读卡回复: 回显, 状态, 文字长度, 照片长度, 256字节文字 (UTF-16LE), 照片
	 */
	public IDCardItem(byte[] payload) {
		retCode = 0;
		// Fields start at 7, 37, 39, 43, 59, 129, 165, 195 and 211 and end at byte 227; a shorter
		// payload makes the String constructor throw.
		int offset = 7;
		name = text(payload, offset, 30);
		gender = text(payload, offset += 30, 2);
		nation = text(payload, offset += 2, 4);
		birthDate = text(payload, offset += 4, 16);
		address = text(payload, offset += 16, 70);
		idNumber = text(payload, offset += 70, 36);
		authority = text(payload, offset += 36, 30);
		validFrom = text(payload, offset += 30, 16);
		validTo = text(payload, offset += 16, 16);
	}

	private static String text(byte[] data, int offset, int length) {
		return new String(data, offset, length, StandardCharsets.UTF_16LE).trim();
	}
}
