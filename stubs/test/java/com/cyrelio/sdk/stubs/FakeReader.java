// Stand-in for the reader board (test scope): speaks the AA AA AA 96 frame protocol over a socat pty pair or over USB bulk packets.
package com.cyrelio.sdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.*;
import android.os.Parcelable;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

/** Fake reader board; tests set its public state and inspect the recorded frames. */
public class FakeReader {
	private static final List<Process> SOCATS = new CopyOnWriteArrayList<>();
	private static final int[] WIDTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16};
	static volatile FakeReader usb;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> SOCATS.forEach(Process::destroy)));
	}

	/** The 9 text fields (name, gender, nation, birth, address, ID, authority, from, to); null = no card. */
	public volatile String[] card;
	public volatile String version = "V1.05";
	public volatile byte[] terminalId = {0x12, 0x34, 0x56, 0x78};
	public volatile String healthCardNumber = "H123456789";
	public volatile boolean silent;
	public volatile boolean answerResend = true;
	/** USB pack indexes to skip once. */
	public final Set<Integer> dropOnce = ConcurrentHashMap.newKeySet();
	public volatile byte[] i2cData = {};
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	/** Every complete frame received, header to check byte. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	/** Serial: the path the SDK opens. */
	public String portPath;
	final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
	private OutputStream serial;
	private final ByteArrayOutputStream in = new ByteArrayOutputStream();
	private byte[] lastPayload = {};

	/** A reader on a new pty pair. */
	public static FakeReader overSerial() throws Exception {
		FakeReader r = new FakeReader();
		Path dir = Files.createTempDirectory("reader"), a = dir.resolve("a"), b = dir.resolve("b");
		SOCATS.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start());
		while (!Files.exists(a) || !Files.exists(b)) Thread.sleep(10);
		r.portPath = b.toString();
		r.serial = new FileOutputStream(a.toFile());
		InputStream s = new FileInputStream(a.toFile());
		Thread t = new Thread(() -> {
			byte[] buf = new byte[4096];
			try {
				for (int n; (n = s.read(buf)) > 0; ) r.feed(buf, 0, n);
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return r;
	}

	/** A reader answering in 64-byte USB packets; see {@link #attachUsb}. */
	public static FakeReader overUsb() {
		return new FakeReader();
	}

	/** Attaches a USB device (interface 0, bulk IN 0x81 and OUT 0x02) served by this reader. */
	public UsbDevice attachUsb(Context context) {
		UsbInterface i = new UsbInterface(0, 0, "reader", 255, 0, 0);
		i.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
		UsbConfiguration c = new UsbConfiguration(1, "reader", 0x80, 50);
		c.setInterfaces(new Parcelable[] {i});
		UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0400, 0xC35A, 0, 0, 0, "Cyrelio", "Reader", "1.0",
				new UsbConfiguration[] {c}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String pkg) {
				return "0001";
			}
		});
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
		usb = this;
		return d;
	}

	/** Writes raw bytes to the SDK (USB: zero-padded 64-byte packets). */
	public void send(byte[] bytes) {
		if (serial == null) {
			for (int i = 0; i < bytes.length; i += 64) packets.add(Arrays.copyOfRange(bytes, i, i + 64));
			return;
		}
		try {
			serial.write(bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Whether some received frame had this body (without header and check). */
	public boolean received(byte... body) {
		return frames.stream().anyMatch(f -> Arrays.equals(Arrays.copyOfRange(f, 7, f.length - 1), body));
	}

	synchronized void feed(byte[] b, int off, int len) {
		in.write(b, off, len);
		byte[] a = in.toByteArray();
		int i = 0;
		for (int end; ; i = end) {
			while (i + 4 <= a.length && (a[i] != (byte) 0xAA || a[i + 1] != (byte) 0xAA || a[i + 2] != (byte) 0xAA || a[i + 3] != (byte) 0x96)) i++;
			if (i + 7 > a.length || (end = i + 7 + ((a[i + 5] & 255) << 8 | a[i + 6] & 255)) > a.length) break;
			handle(Arrays.copyOfRange(a, i, end));
		}
		in.reset();
		in.write(a, i, a.length - i);
	}

	private void handle(byte[] f) {
		frames.add(f);
		byte[] b = Arrays.copyOfRange(f, 7, f.length - 1);
		int x = f[5] ^ f[6], t = f[4];
		for (byte v : b) x ^= v;
		boolean ok = (byte) x == f[f.length - 1];
		int cmd = t << 16 | (b.length > 1 ? (b[0] & 255) << 8 | b[1] & 255 : 0);
		if (silent || !ok && cmd != 0x690A04) return;
		if (t == 0x60) {
			reply(t, healthCardNumber.getBytes(StandardCharsets.US_ASCII));
			return;
		}
		boolean has = card != null;
		switch (cmd) {
			case 0x692001 -> reply(t, 0, 0, has ? 0x9F : 0x80);
			case 0x692002 -> reply(t, 0, 0, has ? 0x90 : 0x81);
			case 0x693001 -> {
				if (!has) {
					reply(t, 0, 0, 0x80);
					return;
				}
				byte[] p = cardReply();
				lastPayload = Arrays.copyOfRange(p, 7, p.length);
				if (serial != null) send(p);
				else for (int k = 1; k <= count(); k++) if (!dropOnce.remove(k)) send(pack(0x43, k));
			}
			case 0x690A01 -> reply(t, join(echo(b, 0x90), version.getBytes(StandardCharsets.US_ASCII)));
			case 0x690A02 -> reply(t, join(echo(b, 0x90), terminalId));
			case 0x690A03 -> reply(t, echo(b, 0x90));
			case 0x690A04 -> {
				int s = 0;
				for (int k = 2; k < b.length - 1; k++) s += b[k];
				ok &= (byte) s == b[b.length - 1];
				if (ok) firmware.write(b, 4, b.length - 5);
				reply(t, echo(b, ok ? 0x90 : 0x91));
			}
			case 0x690A05 -> {
				if (answerResend) send(pack(0x44, b[2] & 255));
			}
			case 0x400B01 -> {
				i2cData = Arrays.copyOfRange(b, 2, b.length);
				reply(t, echo(b, 0x90));
			}
			case 0x400B02 -> reply(t, join(echo(b, 0x90), Arrays.copyOf(i2cData, Math.min(b[2] & 255, i2cData.length))));
		}
	}

	private int count() {
		return (lastPayload.length + 56) / 57;
	}

	private byte[] pack(int kind, int k) {
		return join(new byte[] {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) kind, (byte) count(), (byte) k},
				Arrays.copyOfRange(lastPayload, (k - 1) * 57, k * 57));
	}

	/** The read reply for the card: status, lengths, text block, blank photo. */
	public byte[] cardReply() {
		return frame(0x69, join(new byte[] {0, 0, (byte) 0x90, 1, 0, 4, 0}, text(), new byte[1024]));
	}

	private byte[] text() {
		byte[] r = new byte[256];
		for (int i = 0; i < 256; i += 2) r[i] = 0x20;
		for (int i = 0, o = 0; i < 9; o += WIDTHS[i++]) {
			byte[] s = card[i].getBytes(StandardCharsets.UTF_16LE);
			System.arraycopy(s, 0, r, o, s.length);
		}
		return r;
	}

	private static byte[] echo(byte[] b, int status) {
		return new byte[] {b[0], b[1], (byte) status};
	}

	private void reply(int t, int... n) {
		byte[] d = new byte[n.length];
		for (int i = 0; i < n.length; i++) d[i] = (byte) n[i];
		reply(t, d);
	}

	private void reply(int t, byte[] n) {
		send(frame(t, n));
	}

	/** A frame of this type: header, length, the bytes, check. */
	public static byte[] frame(int t, byte[] n) {
		int len = n.length + 1, x = len >> 8 ^ len;
		for (byte v : n) x ^= v;
		return join(new byte[] {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) t, (byte) (len >> 8), (byte) len},
				n, new byte[] {(byte) x});
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.writeBytes(p);
		return o.toByteArray();
	}
}
