/*
 * Drives OtgReadClient against a FakeReader attached through a shadowed USB connection; each test
 * starts connected and disconnects afterwards, which does nothing further when the test already
 * disconnected.
 */
package com.cyrelio.sdk.otg;

import static org.junit.Assert.*;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.stubs.FakeReader;
import com.cyrelio.sdk.stubs.ShadowReaderUsbConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderUsbConnection.class)
public class OtgReadClientTest {

	static final String[] CARD = { "李四", "2", "01", "19851231", "上海市黄浦区某某路二号", "310101198512311234", "上海市公安局",
			"20150101", "20350101" };

	private final OtgReadClient client = OtgReadClient.getInstance();

	private final FakeReader reader = FakeReader.overUsb();

	@Before
	public void connect() {
		client.init(RuntimeEnvironment.getApplication(), "token", 0, "key", "secret", false);
		assertEquals(0, client.connectOtg(reader.attachUsb(RuntimeEnvironment.getApplication())));
	}

	@After
	public void disconnect() {
		client.disconnectOtg();
	}

	@Test
	public void disconnectOtg() {
		client.disconnectOtg();
		// After disconnect every call reports no connection: 225 for a card read and null for the
		// health card.
		assertEquals(225, client.readCertWithoutNet().retCode);
		assertNull(client.readHealthCard());
	}

	private void assertCard(IDCardItem item) {
		assertEquals(0, item.retCode);
		assertEquals(CARD[0], item.name);
		assertEquals(CARD[5], item.idNumber);
		assertEquals(CARD[8], item.validTo);
	}

	@Test
	public void readCertWithoutNet() {
		reader.card = CARD;
		assertCard(client.readCertWithoutNet());
		reader.card = null;
		// With no card, search status 128 is returned and select and read are skipped.
		assertEquals(128, client.readCertWithoutNet().retCode);
	}

	/** 丢失的分包经补发请求后收齐; 补发无回复时返回 2 */
	@Test
	public void readCertResendsDroppedPack() {
		reader.card = CARD;
		// Pack 5 is dropped once, so completing the read needs the resend request 0A 05 05.
		reader.dropOnce.add(5);
		assertCard(client.readCertWithoutNet());
		assertTrue(reader.received((byte) 0x0A, (byte) 0x05, (byte) 0x05));
		// With resends unanswered, three one-second rounds pass and the read ends with 2.
		reader.answerResend = false;
		reader.dropOnce.add(5);
		assertEquals(2, client.readCertWithoutNet().retCode);
	}

	@Test
	public void readHealthCard() {
		assertEquals(reader.healthCardNumber, client.readHealthCard());
		// A silent reader leaves cardNumber null after the 3-second wait.
		reader.silent = true;
		assertNull(client.readHealthCard());
	}
}
