package com.netease.ca.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the replacement server that stands in for the mail contacts sync server. One frame of
 * its socket protocol, all little-endian:
 * int32 length (counting its own 4 bytes), int16 sid, cid, serial, res, byte tag, str key,
 * byte forward, str destination, body. A str is an int16 byte count and UTF-8; a long str has an
 * int32 count; a map is an int32 count of (int32 key, int16 length, UTF-8 text); a nested map
 * is an int32 count of (str key, map).
 * A request frame is read with the read methods; a reply frame is built with the write methods.
 */
final class Frame {
	/** Longest request accepted (the client itself accepts replies up to 1 MiB). */
	static final int MAX_LENGTH = 16 << 20;

	short sid, cid, serial, res;
	String key = "";
	private byte[] data;
	private int pos;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	/** Reads one whole frame; EOFException when the peer has closed the stream. */
	static Frame read(DataInputStream in) throws IOException {
		byte[] len = new byte[4];
		in.readFully(len);
		int length = (len[0] & 0xFF) | (len[1] & 0xFF) << 8 | (len[2] & 0xFF) << 16 | (len[3] & 0xFF) << 24;
		if (length < 18 || length > MAX_LENGTH) {
			throw new IOException("bad frame length " + length);
		}
		Frame f = new Frame();
		f.data = new byte[length - 4];
		in.readFully(f.data);
		f.sid = f.readShort();
		f.cid = f.readShort();
		f.serial = f.readShort();
		f.res = f.readShort();
		f.readByte();
		f.key = f.readString();
		f.readByte();
		f.readString();
		return f;
	}

	/** A reply to req: same sid, cid and serial, with the given result code and an empty body. */
	static Frame reply(Frame req, int res) {
		Frame f = new Frame();
		f.sid = req.sid;
		f.cid = req.cid;
		f.serial = req.serial;
		f.res = (short) res;
		return f;
	}

	private void need(int n) throws EOFException {
		if (n < 0 || data.length - pos < n) {
			throw new EOFException();
		}
	}

	byte readByte() throws EOFException {
		need(1);
		return data[pos++];
	}

	short readShort() throws EOFException {
		need(2);
		short v = (short) ((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8);
		pos += 2;
		return v;
	}

	int readInt() throws EOFException {
		need(4);
		int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
		pos += 4;
		return v;
	}

	long readLong() throws EOFException {
		long lo = readInt() & 0xFFFFFFFFL;
		long hi = readInt() & 0xFFFFFFFFL;
		return lo | hi << 32;
	}

	private String readText(int n) throws EOFException {
		need(n);
		String s = new String(data, pos, n, StandardCharsets.UTF_8);
		pos += n;
		return s;
	}

	String readString() throws EOFException {
		return readText(readShort());
	}

	String readLongString() throws EOFException {
		return readText(readInt());
	}

	Map<Integer, String> readMap() throws EOFException {
		Map<Integer, String> map = new LinkedHashMap<>();
		for (int i = readInt(); i > 0; i--) {
			int k = readInt();
			map.put(k, readString());
		}
		return map;
	}

	void writeShort(int v) {
		body.write(v);
		body.write(v >>> 8);
	}

	void writeInt(int v) {
		writeShort(v);
		writeShort(v >>> 16);
	}

	void writeLong(long v) {
		writeInt((int) v);
		writeInt((int) (v >>> 32));
	}

	void writeBytes(byte[] b) {
		body.write(b, 0, b.length);
	}

	void writeString(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeShort(b.length);
		writeBytes(b);
	}

	void writeLongString(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeInt(b.length);
		writeBytes(b);
	}

	void writeMap(Map<Integer, String> map) {
		writeInt(map.size());
		for (Map.Entry<Integer, String> e : map.entrySet()) {
			writeInt(e.getKey());
			writeString(e.getValue());
		}
	}

	void writeNestedMap(Map<String, Map<Integer, String>> maps) {
		writeInt(maps.size());
		for (Map.Entry<String, Map<Integer, String>> e : maps.entrySet()) {
			writeString(e.getKey());
			writeMap(e.getValue());
		}
	}

	/** The whole frame, length first, ready to be written in one piece. */
	byte[] toBytes() {
		Frame head = new Frame();
		head.writeInt(0);
		head.writeShort(sid);
		head.writeShort(cid);
		head.writeShort(serial);
		head.writeShort(res);
		head.body.write(0);
		head.writeString(key);
		head.body.write(0);
		head.writeString("");
		head.writeBytes(body.toByteArray());
		byte[] b = head.body.toByteArray();
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (b.length >>> (8 * i));
		}
		return b;
	}
}
