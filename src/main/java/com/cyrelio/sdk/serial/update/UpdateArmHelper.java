/*
 * Runs on a new thread: parses the XML at xmlUrl and, if its first version is newer, downloads the
 * file at its first url into the cache directory and sends 4097 with the path; otherwise sends
 * 4098 if showLatest is set, or 4100 with the error on any failure.
 */
package com.cyrelio.sdk.serial.update;

import android.content.Context;
import android.os.Handler;

import com.cyrelio.sdk.utils.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * 固件升级检查: 读取升级 XML, 有新版本时下载固件到缓存目录
 */
public class UpdateArmHelper {

	private final Context context;

	// 本地版本, 百分之一为单位, 如 105
	private final float localVersion;

	private final Handler handler;

	public UpdateArmHelper(Context context, float localVersion, Handler handler) {
		this.context = context;
		this.localVersion = localVersion;
		this.handler = handler;
	}

	/**
	 * 在子线程检查新版本: 4097 固件已下载 (obj 为路径), 4098 已是最新版本, 4100 失败 (obj 为原因)
	 * 
	 * @param showLatest
	 *            已是最新版本时是否通知
	 */
	public void checkUpdate(final boolean showLatest, final String xmlUrl) {
		new Thread() {
			@Override
			public void run() {
				try {
					Document doc;
					try (InputStream in = new URL(xmlUrl).openStream()) {
						doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
					}
					int version = Integer.parseInt(doc.getElementsByTagName("version").item(0).getTextContent().trim());
					String url = doc.getElementsByTagName("url").item(0).getTextContent().trim();
					LogUtils.i("checkUpdate server version " + version + ", local " + localVersion);
					// Local version is rounded first; server 106 against local 105 downloads,
					// while 105 does not.
					if (version > Math.round(localVersion)) {
						// Named after the url's last path segment; an earlier download with that
						// name is replaced.
						File file = new File(context.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
						try (InputStream in = new URL(url).openStream()) {
							Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
						handler.obtainMessage(4097, file.getAbsolutePath()).sendToTarget();
					} else if (showLatest) {
						handler.obtainMessage(4098, "已是最新版本").sendToTarget();
					}
				} catch (Exception e) {
					// Missing elements and non-numeric versions also end here as 4100.
					LogUtils.e("checkUpdate " + e);
					handler.obtainMessage(4100, "检查升级失败: " + e).sendToTarget();
				}
			}
		}.start();
	}
}
