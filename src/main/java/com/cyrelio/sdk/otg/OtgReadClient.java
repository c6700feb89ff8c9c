/*
 * USB OTG reader: connectOtg claims interface 0, keeps its bulk endpoints and starts an
 * OtgReadThread that carries frames both ways, while the offline card flow runs on the caller's
 * thread. A card read arrives as numbered packs gathered into idcardPack and receivedPackIndexes,
 * and gaps are requested again before the payload is parsed. Replies the base class does not take
 * become status-only results for the search and select steps.
 */
package com.cyrelio.sdk.otg;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * USB OTG 设备
 */
public class OtgReadClient extends KaerReadClient {

	/** 分包数据头 */
	final byte[] C = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x43 };

	/** 补发分包数据头 */
	final byte[] D = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x44 };

	volatile UsbDeviceConnection usbConnection;

	UsbInterface usbInterface;

	UsbEndpoint inEndpoint;

	UsbEndpoint outEndpoint;

	final byte[] readBuffer = new byte[64];

	final DataTransfer receiveBuffer = new DataTransfer(4096);

	final byte[] header = new byte[7];

	final byte[] headerPrefix = new byte[5];

	volatile int packCount;

	volatile int packIndex;

	// 身份证数据分包拼接
	volatile byte[] idcardPack;

	/**
	 * Concurrent because the read thread adds indexes while the caller scans them.
	 */
	final Set<Integer> receivedPackIndexes = ConcurrentHashMap.newKeySet();

	// 连续未回复的补发次数
	volatile int resendCount;

	// 健康卡号
	volatile byte[] cardNumber;

	private UsbDevice device;

	private OtgReadThread readThread;

	private static OtgReadClient instance = new OtgReadClient();

	private OtgReadClient() {}

	public static OtgReadClient getInstance() {
		return instance;
	}

	public int init(Context appContext, String clientToken, int type, String appKey, String appSecret,
			boolean connectNet) {
		return super.init(instance, appContext, clientToken, type, appKey, appSecret, connectNet);
	}

	/**
	 * 连接OTG设备
	 * 
	 * @return 0: 成功 1: 打开设备失败
	 */
	public int connectOtg(UsbDevice usbDevice) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDeviceConnection connection = manager.openDevice(usbDevice);
		// Returns 1 if the device will not open, has no interface, or interface 0 cannot be
		// claimed, with a kernel driver forced off if needed.
		if (connection == null || usbDevice.getInterfaceCount() == 0
				|| !connection.claimInterface(usbDevice.getInterface(0), true)) {
			LogUtils.w("connectOtg 打开设备失败");
			return 1;
		}
		usbInterface = usbDevice.getInterface(0);
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					inEndpoint = endpoint;
				} else {
					outEndpoint = endpoint;
				}
			}
		}
		device = usbDevice;
		// Published before the thread starts so checkConAvailable already reports 0.
		usbConnection = connection;
		readThread = new OtgReadThread(this);
		readThread.start();
		return 0;
	}

	/** 断开OTG设备 */
	public void disconnectOtg() {
		OtgReadThread thread = readThread;
		// Cleared first so doInBackground stops using the thread; a second call does nothing.
		readThread = null;
		if (thread != null) {
			thread.interrupt();
			thread.release();
		}
	}

	/**
	 * 身份证读卡流程
	 * 
	 * @return IDCardItem 读卡结果, 失败时包含状态码
	 */
	public IDCardItem readCertWithoutNet() {
		setInstance(this);
		int retCode = checkConAvailable();
		if (retCode == 0) {
			readFlag = true;
			retCode = searchIDCardWithoutNet();
			// Timeout 2 still moves on to the next step; any other non-zero status, e.g. 128 from
			// search, skips the rest and becomes the result.
			if (retCode == 0 || retCode == 2) {
				retCode = selectIDCardWithoutNet();
			}
			if (retCode == 0 || retCode == 2) {
				retCode = readIDCardWihoutNet();
			}
			readFlag = false;
		}
		return retCode == 0 ? retIDCard : new IDCardItem(retCode);
	}

	/** 读卡: 收集分包, 缺包时补发请求, 连续3次无回复则放弃 */
	@Override
	public int readIDCardWihoutNet() {
		idcardPack = null;
		receivedPackIndexes.clear();
		int retCode = super.readIDCardWihoutNet();
		// No pack arrived: the base result, timeout or status, is returned.
		if (idcardPack == null) {
			return retCode;
		}
		resendCount = 0;
		int missing = missingPack();
		// Each round asks for the lowest missing pack and waits 1 second, until none is missing or
		// resendCount reaches 3; e.g. losing pack 5 sends 0A 05 05, and a pack still missing
		// afterwards gives 2.
		while (missing > 0 && resendCount < 3) {
			resendCount++;
			doInBackground(getCommandA(new byte[] { 0x0A, 0x05, (byte) missing }));
			launchLatch(1);
			missing = missingPack();
		}
		if (missing > 0) {
			return 2;
		}
		retIDCard = new IDCardItem(idcardPack);
		return 0;
	}

	/** @return 第一个缺少的分包序号, 0: 不缺 */
	private int missingPack() {
		// Finds the lowest gap counting from 1; packCount 0 gives 0.
		for (int i = 1; i <= packCount; i++) {
			if (!receivedPackIndexes.contains(i)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * 读健康卡号
	 * 
	 * @return 卡号, 无回复时为 null
	 */
	public String readHealthCard() {
		if (checkConAvailable() != 0) {
			return null;
		}
		cardNumber = null;
		// One-byte body with frame type 0x60; the reply fills cardNumber, which is decoded here
		// with the platform default charset.
		doInBackground(getCommandA_pre(new byte[] { 0x01 }, (byte) 0x60));
		launchLatch();
		byte[] number = cardNumber;
		return number == null ? null : new String(number);
	}

	@Override
	public boolean handleDataWithCA(byte[] data, int length) {
		// Always claims the reply: one the base does not take, with at least 3 bytes, becomes
		// retIDCard with status data[2] for cardCommand to compare.
		if (!super.handleDataWithCA(data, length) && length >= 3) {
			retIDCard = new IDCardItem(data[2] & 0xff);
		}
		return true;
	}

	void handleDataWithDM(byte[] data, int length) {
		LogUtils.i(length + " handleDataWithDM " + ByteUtils.formatData(data, 64));
	}

	@Override
	protected void doInBackground(byte[] buffer) {
		OtgReadThread thread = readThread;
		// With no read thread the wait is released at once through handleDataWithCB(null, null),
		// so callers get their timeout result without waiting 3 seconds.
		if (thread != null)
			thread.send(buffer);
		else
			handleDataWithCB(null, null);
	}

	@Override
	protected String getReaderMac() {
		return device == null ? null : device.getDeviceName();
	}

	@Override
	protected int getReaderType() {
		return 2;
	}

	@Override
	protected int checkConAvailable() {
		return usbConnection == null ? 225 : 0;
	}
}
