/*
 * Sends the update chunks on a background thread and reports progress and the final result through
 * the client's callback and updateHandler. readFlag is set before sending starts and cleared when
 * the task finishes.
 */
package com.cyrelio.sdk.serial;

import android.os.AsyncTask;

import com.cyrelio.sdk.utils.CardCode;

import java.util.List;

class SerialUpdateTask extends AsyncTask<String, Integer, Integer> {

	final SerialReadClient client;

	private List commandList;

	public SerialUpdateTask(SerialReadClient client, List commandList) {
		this.client = client;
		this.commandList = commandList;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (client.clientCallback != null) {
			client.clientCallback.updateProgress(10);
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		if (commandList == null) {
			// A null list gives 9. A failed port check returns its own code, such as 225.
			return 9;
		} else {
			int size = commandList.size();
			int result = client.checkConAvailable();
			client.readFlag = true;
			if (result == 0) {
				try {
					// Chunks are numbered from 1, and the first failing chunk stops the loop with
					// its result.
					for (int i = 0; i < size; i++) { // 分包发送
						result = client.sendUpdateFrame(size, i + 1, (byte[]) commandList.get(i));
						if (result != 0)
							break;
						// Progress starts at 10 and never reaches 100; with 4 chunks it reports
						// 10, 32, 55 and 77.
						int progress = (int) (10.0 + i * 90.0 / size);
						publishProgress(progress);
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = 0x02;
				}
			}
			return result;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		client.readFlag = false;
		if (result == 0) {
			client.updateHandler.sendEmptyMessage(4099);
		} else {
			// A failure sends 4100 with the code in arg1 and arg2 and its description as the
			// object.
			client.updateHandler.obtainMessage(4100, result, result, CardCode.errorCodeDescription(result)).sendToTarget();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (client.clientCallback != null) {
			client.clientCallback.updateProgress(values[0]);
		}
	}
}
