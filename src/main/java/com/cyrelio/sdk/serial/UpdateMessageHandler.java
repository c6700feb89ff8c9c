/*
 * Main-thread handler: message 4097 carries a firmware path whose file a SerialUpdateTask sends;
 * any other message is copied with what, arg1, arg2 and obj to updateHandler, or dropped if none
 * is set.
 */
package com.cyrelio.sdk.serial;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 升级消息处理: 4097 开始发送升级文件, 其他消息转给应用的 updateHandler
 */
class UpdateMessageHandler extends Handler {

	private final SerialReadClient client;

	UpdateMessageHandler(SerialReadClient client) {
		super(Looper.getMainLooper());
		this.client = client;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 4097) {
			new SerialUpdateTask(client, client.readUpdateFile((String) msg.obj)).execute();
		} else if (client.updateHandler != null) {
			client.updateHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
		}
	}
}
