/*
 * Wraps one serial port as a card-reader client and holds the shared state that its read thread
 * fills in. openSerialPort opens the device and starts a SerialReadThread. Each command method
 * writes a frame through doInBackground, presets a result field, calls launchLatch and returns
 * that field. handleDataWithCA or handleDataWithDM set the field from the reply before the thread
 * calls cancelLatch. For updates, readUpdateFile splits the file into chunks and SerialUpdateTask
 * sends each one with sendUpdateFrame. serialState is 0 when closed and 2 when open, and
 * checkConAvailable turns it into a status code.
 */
package com.cyrelio.sdk.serial;

import android.content.Context;
import android.os.Handler;
import android.serialport.SerialPort;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.serial.update.UpdateArmHelper;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 串口设备
 */
public class SerialReadClient extends KaerReadClient {

	private String portName;

	private int baudRate;

	// 读取线程
	private SerialReadThread readThread;

	// 接收缓存
	DataTransfer receiveBuffer;

	byte[] header;

	/**
	 * Holds the payload length from the current header, or -1 while the next header is still to be
	 * read. SerialReadThread sets it.
	 */
	int payloadLength;

	private final int maxRetry = 3;

	private int serialState = 0; // 串口状态

	public int getSerialState() {
		return serialState;
	}

	InputStream inputStream;

	OutputStream outputStream;

	/** SerialPort */
	private SerialPort serialPort;

	// 身份证读卡进行中
	private boolean certReadInProgress;

	// 升级结果通知
	Handler updateHandler;

	// 指纹指令头
	private final byte[] fingerCommandHeader = {10, 3};

	private Handler internalHandler = new UpdateMessageHandler(this);

	private int fingerResult;

	private int i2cResult;

	private byte[] i2cReadData;

	private int updateResult;

	// 本类对象
	private static SerialReadClient instance = new SerialReadClient();

	private SerialReadClient() {}

	/**
	 * Every caller shares this one instance, and init passes it to the base class, so the port and
	 * result fields are common to all.
	 */
	public static SerialReadClient getInstance() {
		return instance;

	}

	public int init(Context appContext, String clientToken,
			int serialPortType, String appKey, String appSecret) {
		return this.init(appContext, clientToken, serialPortType, appKey, appSecret, true);
	}
	
	public int init(Context appContext, String clientToken,
			int serialPortType, String appKey, String appSecret, boolean connectNet) {
		return super
				.init(instance, appContext, clientToken, serialPortType, appKey, appSecret, connectNet);
	}

	/**
	 * 打开串口, 默认名称 "/dev/ttyS3", 波特率 115200
	 * 
	 * @return 0: 成功 1: 打开串口失败 5: 无串口读写权限
	 */
	public int openSerialPort() {
		return openSerialPort("/dev/ttyS3", 115200);
	}

	/**
	 * 打开指定串口
	 * 
	 * @param portname
	 *            串口名称
	 * @param baudrate
	 *            波特率
	 * @return 0: 成功 1: 打开串口失败 5: 无串口读写权限
	 */
	public int openSerialPort(String portname, int baudrate) {
		int retCode = 0;
		// Reopening the same port at the same rate while it is open does nothing. Any other call
		// first closes the current port and read thread.
		if (portname.equals(this.portName) && this.baudRate == baudrate && serialState == 2) {
			return 0;
		}
		closeSerialPort(); // 先关闭已打开的串口及读线程
		this.portName = portname;
		this.baudRate = baudrate;
		{
			File device = new File(portname);
			// Without read and write access, chmod 666 is run through su. If that fails, retCode
			// becomes 5 but the open is still attempted, and the 5 stays the result even if the
			// port then opens.
			if (!device.canRead() || !device.canWrite()) {
				try {
					Process su = Runtime.getRuntime().exec("/system/bin/su");
					// 路径加引号, 避免被当作shell命令解析
					String cmd = "chmod 666 '" + device.getAbsolutePath().replace("'", "'\\''") + "'\n" + "exit\n";
					su.getOutputStream().write(cmd.getBytes());
					su.getOutputStream().close();
					if ((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
						retCode = 0x05;
					}
				} catch (Exception e) {
					LogUtils.e("su.waitFor " + e.getMessage());
					retCode = 0x05;
				}
			}

			try {
				LogUtils.i("device:" + device.getAbsolutePath() + ", baudrate:" + baudrate);
				serialPort = new SerialPort(device.getAbsolutePath(), baudrate);
				if (serialPort == null) {
					retCode = 0x01;
				} else {
					inputStream = serialPort.getInputStream();
					outputStream = serialPort.getOutputStream();
					// The streams are set before the thread starts, because its loop stops when
					// inputStream is null.
					readThread = new SerialReadThread(this);
					readThread.start();
					serialState = 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
				retCode = 0x01;
			}
		}
		return retCode;
	}

	/**
	 * 检测二代证模块
	 * 
	 * @return 0：success 非0：fail
	 */
	@Override
	public int searchIDCardWithoutNet() {
		return super.searchIDCardWithoutNet();
	}

	/**
	 * 身份证读卡流程
	 * 
	 * @return IDCardItem 读卡结果, 失败时包含状态码
	 */
	public IDCardItem readCertWithoutNet() { 
		certReadInProgress = true;
		retIDCard = null;
		this.setInstance(this);
		int retCode = checkConAvailable();
		if (retCode != 0) {
			retIDCard = new IDCardItem(retCode);
		} else { // 检测二代证模块
			readFlag = true;
			retCode = searchIDCardWithoutNet();
			LogUtils.i("searchIDCardWithoutNet " + retCode);
			// A status of 2 from search or select still lets the next step run.
			if (retCode == 0 || retCode == 2) {
				retCode = selectIDCardWithoutNet();
				LogUtils.i("selectIDCardWithoutNet " + retCode);
				if (retCode == 0 || retCode == 2) {
					retCode = readIDCardWihoutNet();
				} else {
					LogUtils.w("selectIDCardWithoutNet " + retCode + ", 描述:" + CardCode.errorCodeDescription(retCode));
				}
			} else {
				LogUtils.w("searchIDCardWithoutNet " + retCode + ", 描述:" + CardCode.errorCodeDescription(retCode));
			}
		}

		// The reply handler may already have set retIDCard. Otherwise the last step's status code
		// is wrapped.
		if (retIDCard == null) {
			retIDCard = new IDCardItem(retCode);
		}
		readFlag = false;
		certReadInProgress = false;
		return retIDCard;
	}

	/**
	 * 读卡 包含联网流程
	 * 
	 * @return IDCardItem 读卡成功 包含证件信息， 否则根据状态码在Activity提示操作
	 */
	public IDCardItem readCertWithNet() {
		retIDCard = null;

		int statusCode = connectAndReadCert();
		if (statusCode != 0) {
			retIDCard = new IDCardItem(statusCode);
		}
		notifyResult(retIDCard);
		return retIDCard;
	}

	/**
	 * 读卡 包含联网流程
	 * 
	 * @return IDCardItem 读卡成功 包含证件信息， 否则根据状态码在Activity提示操作
	 */
	public IDCardItem readCardWithSync() {
		return readCertWithNet();
	}

	/**
	 * 连接设备，并读取证件
	 * 
	 * @return int: 0 成功, 225 串口未打开, 其他为读卡器状态码
	 */
	private int connectAndReadCert() {
		if (serialState != 2) {
			return 225;
		}
		LogUtils.i("连接设备成功");
		int statusCode = checkReadClientStatus();
		if (statusCode == 0) {
			for (int i = 0; i < 5; i++) {
				readThread.write(cmd_wakeup);
			}
			clientGetTerminalID();
			// The preset makes 2 the result if no reply replaces it before launchLatch returns.
			retIDCard = new IDCardItem(2);
			this.launchLatch();
		}
		return statusCode;
	}

	/**
	 * 开始、结束指纹发送命令 同步，且等待返回
	 * 
	 * @param operCode
	 *            // 1. 开始录取指纹, 0. 关闭录取指纹模块
	 * @return int: 0 成功, 240 参数错误, 其他为错误码
	 */
	public int fingerModuleOper(int operCode) {
		int retCode = checkConAvailable();
		if (retCode == 0) {
			// The wake-ups are sent before operCode is checked, so an invalid code still wakes the
			// device before 240 is returned.
			for (int i = 0; i < 5; i++) {
				readThread.write(cmd_wakeup);
			}
			byte[] command = new byte[3];
			System.arraycopy(fingerCommandHeader, 0, command, 0, fingerCommandHeader.length);
			if (operCode == 1) { // 开始录取指纹
				command[2] = 1;
			} else if (operCode == 0) { // 关闭录取指纹
				command[2] = 0;
			} else {
				return 240;
			}
			// handleDataWithCA overwrites this with 0 or with the reply's status byte.
			fingerResult = 2;
			doInBackground(getCommandA(command));

			this.launchLatch();
			if (operCode == 1 && fingerResult == 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return fingerResult;
		} else {
			return retCode;
		}

	}

	/**
	 * 外部信任MCU通过I2C传递信息到KT8005
	 * 
	 * @param wdata
	 *            待发送数据
	 * @param len
	 *            长度
	 * @return 0: 成功, 其他为KT8005返回码或连接状态码
	 */
	public int I2C_WriteCrypt(byte[] wdata, int len) {
		int retCode = checkConAvailable();
		if (retCode == 0) {
			i2cResult = 0x02;
			// Arrays.copyOf pads with zeros when len exceeds wdata.length, so exactly len data
			// bytes follow the command.
			ByteBuffer buffer = ByteBuffer.allocate(len + cmd_i2c_writecrypt.length);
			buffer.put(cmd_i2c_writecrypt);
			buffer.put(Arrays.copyOf(wdata, len));
			// Type 0x40 makes the read thread pass the reply to handleDataWithDM, which sets
			// i2cResult.
			doInBackground(getCommandA_pre(buffer.array(), (byte) 0x40));
			this.launchLatch(5);
			return i2cResult;
		} else {
			i2cResult = retCode;
			return i2cResult;
		}
	}

	/**
	 * 外部信任MCU通过I2C接收信任MCU的数据 <br/>
	 * 
	 * @param rdata
	 *            数据缓冲区
	 * @param len
	 *            待读取数据长度
	 * @return 0: 成功, 2: 未收到数据, 其他为连接状态码
	 */
	public int I2C_ReadCrypt(byte[] rdata, int len) {
		int retCode = checkConAvailable();
		if (retCode == 0) {
			retCode = 0x02;
			i2cReadData = null;
			ByteBuffer buffer = ByteBuffer.allocate(3);
			buffer.put(cmd_i2c_readcrypt);
			// len is sent as one byte, so values above 255 keep only their low 8 bits; for
			// example, 256 is sent as 0.
			buffer.put((byte) len);
			doInBackground(getCommandA_pre(buffer.array(), (byte) 0x40));
			this.launchLatch(5);
			if (i2cReadData != null) {
				retCode = 0;
				// rdata must hold at least the number of bytes received, which comes from the
				// reply rather than from len.
				System.arraycopy(i2cReadData, 0, rdata, 0, i2cReadData.length);
			}
		}
		return retCode;
	}

	/**
	 * 发现最新版本
	 * 
	 * @param appContext
	 *            应用上下文
	 * @param handler
	 *            Handler
	 */
	public void checkUpdate(Context appContext, Handler handler) {
		this.checkUpdate(appContext, handler, "http://203.0.113.10:8089/plugin/kt8005/kt8005_arm.xml");
	}
	
	/**
	 * 发现最新版本
	 * 
	 * @param appContext
	 *            应用上下文
	 * @param handler
	 *            Handler
	 * @param xmlUrl
	 *            接口地址
	 */
	public void checkUpdate(Context appContext, Handler handler, String xmlUrl) {
		updateHandler = handler;
		DeviceInfo deviceInfo = this.getDeviceInfo();
		if (deviceInfo.retCode != 0 || TextUtils.isEmpty(deviceInfo.softVersion)) {
			updateHandler.obtainMessage(4100, "本地版本获取超时").sendToTarget();
			return;
		} else {
			String versionStr = deviceInfo.softVersion;
			if (!TextUtils.isEmpty(versionStr)) {
				// The version is the text after the first "V". For example, "V1.25" gives 1.25, or
				// 125 once scaled. Without a "V" the whole string is parsed, and non-numeric text
				// makes Float.parseFloat throw.
				versionStr = versionStr.substring(versionStr.indexOf("V") + 1);
			}
			LogUtils.i("checkUpdate DeviceInfo " + deviceInfo.toString() + " , softVer = " + versionStr);
			UpdateArmHelper updateHelper = new UpdateArmHelper(appContext, Float.parseFloat(versionStr) * 100,
					internalHandler);
			updateHelper.checkUpdate(true, xmlUrl);
		}

	}

	/**
	 * 按1024字节分块读取升级文件
	 * 
	 * @param customPath
	 *            升级文件路径
	 */
	final List readUpdateFile(String customPath) {
		LogUtils.i("readUpdateFile path = " + customPath);
		List tempList = new ArrayList();
		try (InputStream is = new BufferedInputStream(new FileInputStream(customPath))) {
			byte[] updateBuff = new byte[1024];
			int isize = 0;
			// A read may return fewer than 1024 bytes before the end of the file, which gives a
			// short chunk in the middle of the list.
			while ((isize = is.read(updateBuff, 0, updateBuff.length)) > 0) {
				if (isize == 1024) {
					tempList.add(updateBuff);
					updateBuff = new byte[1024];
				} else if (isize < 1024) {
					byte[] newbuff = Arrays.copyOfRange(updateBuff, 0, isize);
					tempList.add(newbuff);
					updateBuff = new byte[1024];
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	final int sendUpdateFrame(int packetCount, int packetIndex, byte[] framePayload) {
		byte[] command = buildUpdateFrame(packetCount, packetIndex, framePayload);
		// Returns 0 on the first acknowledged attempt. Otherwise it returns 2 after maxRetry
		// tries, not the device's status byte.
		int result = 0x02;
		for (int i = 0; i < maxRetry; i++) { // 最多尝试三次
			updateResult = 2;
			doInBackground(command);
			this.launchLatch(2);
			if (updateResult == 0) {
				result = 0;
				break;
			}
		}
		return result;
	}

	private byte[] buildUpdateFrame(int packetCount, int packetIndex, byte[] framePayload) {
		byte check = 0;
		int sum = 0;
		ByteArrayBuffer buffer = new ByteArrayBuffer(1038);
		buffer.append(A, 0, A.length);
		byte[] head = getBytes(framePayload.length + 6);
		buffer.append(head, 0, head.length);
		buffer.append(cmd_update, 0, cmd_update.length);
		// Count and index are single bytes, so values above 255 keep only their low 8 bits.
		buffer.append((byte) packetCount);
		buffer.append((byte) packetIndex);
		buffer.append(framePayload, 0, framePayload.length);
		byte[] command = buffer.toByteArray();

		// 校验: 依次计算异或和累加和
		for (int i = 5; i < command.length; i++) {
			if (i > 8)
				sum += command[i];
			// 异或
			check = (byte) (command[i] ^ check);
		}
		LogUtils.i("check =" + check);
		byte[] result = new byte[command.length + 2];
		System.arraycopy(command, 0, result, 0, command.length);
		int sumIndex = result.length - 2;
		// Taking sum % 256 and casting to byte gives the low byte of a sum of signed bytes, even
		// when the sum is negative: -1 becomes 0xFF.
		result[sumIndex] = (byte) (sum % 256);
		// The last byte folds the sum byte into the running XOR, so it covers everything from
		// index 5 through the sum byte.
		result[result.length - 1] = (byte) (check ^ result[result.length - 2]); // 校验
		LogUtils.i("sum =" + sum % 256 + " ,check =" + result[result.length - 1]);
		return result;
	}

	@Override
	public boolean handleDataWithCA(byte[] data, int length) {
		// Replies the base class handles stop here. The rest are matched by their leading bytes:
		// first update, then fingerprint, then card data.
		if (super.handleDataWithCA(data, length)) {
			return true;
		}
		if (Arrays.equals(cmd_update, Arrays.copyOf(data, cmd_update.length))) { // 处理升级回复
			// Status bytes other than success are stored signed, so 0x91 becomes -111.
			updateResult = data[2];
			if (data[2] == (byte) 0x90) { // 0x90, 成功
				updateResult = 0;
			}
		} else if (Arrays.equals(fingerCommandHeader, Arrays.copyOf(data, fingerCommandHeader.length))) { // 处理指纹指令回复
			fingerResult = data[2];
			if (data[2] == (byte) 0x90) { // 0x90，指令执行成功,否则指令执行错误
				fingerResult = 0;
			}
		} else if (length >= 3) {
			// Replies over 1000 bytes are parsed as full card data. Shorter ones carry only the
			// status byte at index 2, read unsigned.
			if (length > 1000) { // 二代证数据
				retIDCard = new IDCardItem(data);
			} else {
				retIDCard = new IDCardItem(data[2] & 0xff);
			}
		}

		return true;
	}

	protected void handleDataWithDM(byte[] data, int length) {
		LogUtils.i(length + " handleDataWithDM " + ByteUtils.formatData(data, 64));
		try {
			if (data[2] == (byte) 0x90) {
				i2cResult = 0;
				if (length > 4) {
					// Drops the first 3 bytes and the last byte. For example, a length of 10 keeps
					// indices 3 to 8, which is six bytes.
					i2cReadData = Arrays.copyOfRange(data, 3, length - 1); // 去头去校验位
				}
			} else {
				i2cResult = data[2];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 关闭串口
	 * 
	 * @return boolean 关闭成功
	 */
	public boolean closeSerialPort() {
		if (readThread != null) {
			readThread.interrupt();
		}
		if (serialPort != null) {
			serialPort.close(); // 关闭
			serialPort = null;
		}
		readFlag = false;

		serialState = 0;

		LogUtils.i("closeSerialPort");
		return true;
	}

	@Override
	protected void doInBackground(byte[] buffer) {
		// Without a read thread nothing is sent, and handleDataWithCB is called with nulls
		// instead.
		if (readThread != null)
			readThread.write(buffer);
		else
			handleDataWithCB(null, null);
	}

	@Override
	protected String getReaderMac() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	@Override
	protected int getReaderType() {
		return 3;
	}

	@Override
	protected int checkConAvailable() { // 串口状态
		int statusCode = 0;
		if (serialState != 2) {
			statusCode = 225;
		} else if (inputStream == null) {
			statusCode = 9;
		}
		return statusCode;
	}

}
