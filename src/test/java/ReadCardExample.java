/*
 * Shows the offline read path: a FakeReader on a serial path holds card fields, and the client
 * initialises without login, opens the port at 115200 baud, reads once and closes.
 */
import static org.junit.Assert.assertEquals;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.serial.SerialReadClient;
import com.cyrelio.sdk.stubs.FakeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 示例: 应用如何离线读卡 (读卡器为 stubs/ 中的替身) */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	@Test
	public void readCard() throws Exception {
		FakeReader reader = FakeReader.overSerial();
		// Field order matches IDCardItem from name to validTo.
		reader.card = new String[] { "王五", "1", "01", "19700101", "广州市越秀区某某路三号", "440104197001011234", "广州市公安局",
				"20100101", "20300101" };

		SerialReadClient client = SerialReadClient.getInstance();
		client.init(RuntimeEnvironment.getApplication(), "token", 0, "appKey", "appSecret", false);
		assertEquals(0, client.openSerialPort(reader.portPath, 115200));
		IDCardItem card = client.readCertWithoutNet();
		// The result is only printed, not asserted.
		System.out.println("retCode=" + card.retCode + " name=" + card.name + " idNumber=" + card.idNumber);
		client.closeSerialPort();
	}
}
