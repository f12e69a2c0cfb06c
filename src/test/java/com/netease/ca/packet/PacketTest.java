package com.netease.ca.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.util.Arrays;

import org.junit.Test;

/**
 * The socket frames (network.md §4.1): what the client writes reads back the same, little-endian,
 * with its maps and nested maps.
 */
public class PacketTest {

	/** The frame as SocketConnection sends it, and the bytes after the length as it reads them. */
	private static byte[] frame(Packet p) {
		p.updateHeaderLength();
		return Arrays.copyOf(p.buffer.data, p.buffer.writePos);
	}

	@Test
	public void syncRequestReadsBack() throws Exception {
		PropertyMap os = new PropertyMap();
		os.putString(1, "android");
		os.putString(2, "15");
		PropertyMap keys = new PropertyMap();
		keys.putString(1, "0");
		keys.putInt(2, 200);
		keys.putString(3, null);
		String card = "BEGIN:VCARD\r\nFN:李雷\r\nEND:VCARD\r\n";
		Packet out = ProtocolFactory.getInstance().buildPacketWithMaps("dev1", "test@163.com", "pk", os, keys, card);
		out.setSerial((short) 0x1234);
		byte[] bytes = frame(out);
		assertEquals(bytes.length, (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24);
		assertArrayEquals(new byte[] { 30, 0, 3, 0, 0x34, 0x12, (byte) 200, 0 }, Arrays.copyOfRange(bytes, 4, 12));

		Packet in = Packet.fromBytes(Arrays.copyOfRange(bytes, 4, bytes.length));
		PacketHeader h = in.getHeader();
		assertEquals(30, h.sid);
		assertEquals(3, h.cid);
		assertEquals(0x1234, h.serial);
		assertEquals(200, h.res);
		assertEquals(bytes.length, h.length);
		assertEquals("dev1", in.readString());
		assertEquals("test@163.com", in.readString());
		assertEquals("pk", in.readString());
		PropertyMap m = in.readMap();
		assertEquals("android", m.getString(1));
		assertEquals("15", m.getString(2));
		m = in.readMap();
		assertEquals("0", m.getString(1));
		assertEquals(200, m.getInt(2));
		assertEquals("", m.getString(3));
		assertNull(m.getString(4));
		assertEquals(card, in.readLongString());
		try {
			in.readInt();
			fail("read past the end");
		} catch (EOFException expected) {
		}
	}

	/** A reply as the server frames it: header with key, a map, a nested map, an int64, and getBody. */
	@Test
	public void replyWithNestedMapReadsBack() throws Exception {
		PacketHeader header = PacketHeader.create((short) 2, (short) 2, (short) -2);
		header.res = 2000;
		header.key = "test@163.com";
		header.destination = "d";
		Packet out = Packet.create();
		out.writeHeader(header);
		PropertyMap result = new PropertyMap();
		result.putString(1, "key2");
		result.putString(3, "1357924680123");
		out.writeMap(result);
		out.writeInt(2);
		for (String id : new String[] { "17", "42" }) {
			PropertyMap item = new PropertyMap();
			item.putString(1, "s" + id);
			item.putInt(2, 1);
			out.writeString(id);
			out.writeMap(item);
		}
		out.buffer.writeLong(-3L);
		byte[] bytes = frame(out);

		Packet in = Packet.fromBytes(Arrays.copyOfRange(bytes, 4, bytes.length));
		assertEquals(-2, in.getHeader().serial);
		assertEquals(2000, in.getHeader().res);
		assertEquals("test@163.com", in.getHeader().key);
		assertEquals("d", in.getHeader().destination);
		byte[] body = in.getBody();
		PropertyMap r = in.readMap();
		assertEquals("key2", r.getString(1));
		assertEquals(1357924680123L, r.getLong());
		NestedPropertyMap items = in.readNestedMap();
		assertEquals(2, items.maps.size());
		assertEquals("s42", items.get("42").getString(1));
		assertEquals(1, items.get("17").getInt(2));
		assertEquals(-3L, in.readLong());
		assertArrayEquals(Arrays.copyOfRange(bytes, bytes.length - body.length, bytes.length), body);
	}
}
