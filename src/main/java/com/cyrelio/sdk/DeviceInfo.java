/*
 * Holds a reader status code and firmware version text; softVersion is null whenever getDeviceInfo
 * fails.
 */
package com.cyrelio.sdk;

/**
 * 设备信息
 */
public class DeviceInfo {

	/** 0: 成功, 其他为状态码 */
	public int retCode;

	/** 固件版本, 如 V1.05 */
	public String softVersion;

	public DeviceInfo(int retCode, String softVersion) {
		this.retCode = retCode;
		this.softVersion = softVersion;
	}

	@Override
	public String toString() {
		return "DeviceInfo{retCode=" + retCode + ", softVersion=" + softVersion + "}";
	}
}
