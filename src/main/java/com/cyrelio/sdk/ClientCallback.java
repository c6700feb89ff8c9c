package com.cyrelio.sdk;

/**
 * 应用回调
 */
public interface ClientCallback {

	/** 固件升级进度 */
	void updateProgress(int progress);

	/** 联网读卡结果 */
	void onReadResult(IDCardItem item);
}
