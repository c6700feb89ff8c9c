// Stand-in for the USB connection to the reader board (test scope): routes bulk transfers to the attached FakeReader.
package com.cyrelio.sdk.stubs;

import android.hardware.usb.*;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.*;

/** Shadow of UsbDeviceConnection; use with {@code @Config(shadows = ShadowReaderUsbConnection.class)}. */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection {
	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	/** OUT: feeds the reader; IN: next 64-byte packet within timeout ms, else -1. */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		FakeReader r = FakeReader.usb;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			r.feed(buffer, 0, length);
			return length;
		}
		try {
			byte[] p = r.packets.poll(timeout, TimeUnit.MILLISECONDS);
			if (p == null) return -1;
			// Copies the whole queued packet whatever length says, whereas Android's bulkTransfer
			// moves at most length bytes into the buffer.
			System.arraycopy(p, 0, buffer, 0, p.length);
			return p.length;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}
}
