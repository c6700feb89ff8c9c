/*
 * Maps status codes returned across the SDK, such as 2 for reply timeout or 225 for no connection,
 * to Chinese text; unlisted codes get the unknown-error text.
 */
package com.cyrelio.sdk.utils;

/**
 * 状态码说明
 */
public class CardCode {

	public static String errorCodeDescription(int code) {
		switch (code) {
		case 0:
			return "操作成功";
		case 1:
			return "打开串口失败";
		case 2:
			return "等待读卡器回复超时";
		case 3:
			return "服务器拒绝登录";
		case 4:
			return "未登录服务器";
		case 5:
			return "无串口读写权限";
		case 6:
			return "无法连接服务器";
		case 9:
			return "无输入流或无升级文件";
		case 128:
			return "未找到证件";
		case 129:
			return "选卡失败";
		case 225:
			return "串口未打开或设备未连接";
		case 240:
			return "参数错误";
		case 4099:
			return "固件升级成功";
		case 4100:
			return "固件升级失败";
		default:
			return "未知错误";
		}
	}
}
