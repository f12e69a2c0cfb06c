/*
 * Builds and parses binary network packets made of a header followed by a body, all encoded
 * little-endian through a PacketBuffer. An outgoing packet starts empty and gets its header from
 * writeHeader, then its body fields from the write methods. Once the body is complete,
 * updateHeaderLength patches the total size into the first four bytes. An incoming packet comes
 * from fromBytes, which decodes the header at once and leaves the read position at the body, so
 * the read methods must then follow the order the sender wrote the fields. Strings and byte arrays
 * carry a 2-byte length prefix, and maps carry a 4-byte entry count.
 */
package com.netease.ca.packet;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * 网络通信数据包封装。
 */
public final class Packet {
    /**
     * Set by readHeader for incoming packets or by writeHeader for outgoing ones; null after
     * create until writeHeader runs, and setSerial and updateHeaderLength need it set.
     */
    private PacketHeader header;
    /**
     * Package-private so ProtocolFactory can write fields that Packet has no wrapper for, such as
     * a long or a 4-byte length.
     */
    PacketBuffer buffer;
    /**
     * Offset where the body starts: the read position after the header for incoming packets, the
     * write position after it for outgoing ones, and 0 if neither ran.
     */
    private int pos;

    /**
     * 创建空的 Packet，只申请了接收输出数据流空间。
     */
    private Packet() {
    	buffer = new PacketBuffer();
    }

    /**
     * 从网络包的 bytes 数据中创建一个新的 Packet。
     *
     * @param bytes 网络包的数据。
     */
    private Packet(byte[] bytes) {
    	buffer = new PacketBuffer(bytes);
        // Decoding the header here consumes it, so later read calls start at the first body field.
        header = readHeader();
    }

    /**
     * 创建一个空的 Packet。
     */
    public static Packet create() {
        return new Packet();
    }

    /**
     * 从网络包的 bytes 数据中创建一个新的 Packet。
     *
     * @param bytes 网络包的数据。
     */
    public static Packet fromBytes(byte[] bytes) {
        return new Packet(bytes);
    }

    /**
     * 读取数据包包头并返回 PacketHeader 类的实例。
     *
     * @return 返回 PacketHeader 对象。
     */
    private PacketHeader readHeader() {
        try {
            // The order is sid, cid, serial, res, tag, key, forward, destination, matching
            // writeHeader after its leading 4-byte length, which these bytes are not expected to
            // contain.
            header = PacketHeader.create(buffer
                    .readShort(), /* sid */
                    buffer.readShort(), /* cid */
                    buffer.readShort() /* serial */);
            header.res = buffer.readShort();
            header.tag = buffer.readByte();
            header.key = buffer.readString();
            header.forward = buffer.readByte();
            header.destination = buffer.readString();
            // Adds back the 4 bytes of the length field that are absent from the input, so a
            // 30-byte array gives a length of 34.
            header.length = buffer.writePos + 4;
            pos = buffer.readPos;
        } catch (EOFException e) {
            e.printStackTrace();
            // On a truncated header the method returns null and pos stays 0, so getBody then
            // returns the whole array.
            header = null;
        } catch (UnsupportedEncodingException e1) {
            // Here the header object already exists and is returned with only the fields read so
            // far.
            e1.printStackTrace();
        }

        return header;
    }

    /**
     * 向数据包中写入一个整型。
     */
    public final void writeInt(int v) {
        buffer.writeInt(v);
    }

    /**
     * 向数据包中写入一个 PropertyMap 对象。
     */
    public final void writeMap(PropertyMap pm) {
        Integer keykey;
        // The entry count goes first; an empty map writes only this 0.
        writeInt(pm.values.size());

        // The for loop's update clause writes each value as a length-prefixed byte array right
        // after its int key. Entries come out in Hashtable enumeration order, not insertion order.
        for (Enumeration keys = pm.values.keys(); keys.hasMoreElements(); writeVarbin((byte[]) pm.values
                .get(new Integer(keykey.intValue())))) {
            keykey = (Integer) keys.nextElement();
            writeInt(keykey.intValue());
        }

    }

    /**
     * 向数据包中写入 PacketHeader 对象。
     */
    public final void writeHeader(PacketHeader pheader) {
        if (pheader != null) {
            try {
                this.header = pheader;
                // Writes whatever length the header holds, 0 for a fresh header, as a placeholder
                // that updateHeaderLength later overwrites at offset 0.
                writeInt(pheader.length);
                writeShort(pheader.sid);
                writeShort(pheader.cid);
                writeShort(pheader.serial);
                writeShort(pheader.res);
                writeByte(pheader.tag);
                writeString(pheader.key);
                writeByte(pheader.forward);
                writeString(pheader.destination);
                pos = buffer.writePos;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 向数据包中写入字符串。
     *
     * @param str
     */
    public final void writeString(String str) {
        if (str == null || str.length() == 0) {
            // Null and empty both go out as a zero length, which readString turns back into an
            // empty string, so null does not survive the round trip.
            writeShort((short) 0);
        } else {
            try {
                // The prefix counts UTF-8 bytes, not characters: "hé" is 3 bytes, written as 03 00
                // followed by the bytes.
                writeVarbin(str.getBytes("utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置数据包的序列号。
     */
    public final void setSerial(short serial) {
        header.serial = serial;
        // 序列号位于包头第 8、9 字节（长度 4 字节，sid、cid 各 2 字节之后）
        if (8 < buffer.writePos) {
            buffer.data[8] = (byte) ((serial >>> 0) & 0xFF);
            buffer.data[9] = (byte) ((serial >>> 8) & 0xFF);
        }
    }

    /**
     * 从数据包中读取一个整型。
     */
    public final int readInt() throws EOFException {
        return buffer.readInt();
    }

    /**
     * 向数据包中写可变字节数组。
     *
     * @param v
     */
    public final void writeVarbin(byte[] v) {
        if (v != null) {
            // The cast limits the prefix to 32767 bytes that readVarbin can read back; the null
            // branch writes the same zero length as an empty array.
            buffer.writeShort((short) v.length);
            buffer.writeBytes(v);
        } else {
            System.out.println("Packet: Packet putVarbin value is null");
            writeShort((short) 0);
        }
    }
    
    /**
     * 从数据包中读取一个 long 型。
     *
     */
    public final long readLong() throws EOFException {
        return buffer.readLong();
    }

    /**
     * 从数据包中读取一个字符串。
     *
     * @throws UnsupportedEncodingException 
     */
    public final String readString() throws EOFException, UnsupportedEncodingException {
        return buffer.readString();
    }

    /**
     * 从数据包中读取一个长字符串。
     */
    public final String readLongString() throws EOFException, UnsupportedEncodingException {
        return buffer.readLongString();
    }

    /**
     * 从数据包中读取一个可变字节数组。
     */
    public final byte[] readVarbin() throws EOFException {
        // 获得 short 型的长度
        short strLen = buffer.readShort();

        // A negative or too large length makes readBytes throw EOFException instead of reading
        // past the data.
        return buffer.readBytes(strLen);
    }

    /**
     * 从数据包中读取一个 map 对象。
     */
    public final PropertyMap readMap() throws EOFException {
        PropertyMap _ret = new PropertyMap();

        // Each iteration reads an int key and then a length-prefixed value, the layout writeMap
        // produces; a repeated key keeps its last value.
        int length = buffer.readInt();

        for (int i = 0; i < length; i++) {
            _ret.putBytes(buffer.readInt(), /* key */
                    readVarbin() /* value */);
        }

        return _ret;
    }
    
    /**
     * 从数据包中读取一个以字符串为键的嵌套 map 对象。
     */
    public final NestedPropertyMap readNestedMap() throws EOFException {
        NestedPropertyMap pm = new NestedPropertyMap();
        int count = buffer.readInt();
        try {
            for (int i = 0; i < count; i++) {
                String key = buffer.readString();
                PropertyMap map = readMap();
                pm.items.put(key, map);
            }
        } catch (UnsupportedEncodingException e) {
            System.out.println("[Packet]:getMapProp:"+e.toString());
            // Entries read before a decoding failure are dropped along with the result, while
            // EOFException passes on to the caller.
            pm = null;
        }
        return pm;
    }

    /**
     * Returns a copy of the bytes after the header, as read by fromBytes.
     */
    public final byte[] getBody() {
        // Also works for outgoing packets, where writeHeader set pos; the range ends at writePos,
        // not at the array's capacity.
        return Arrays.copyOfRange(buffer.data, pos, buffer.writePos);
    }

    /**
     * 获得数据包的包头。
     */
    public final PacketHeader getHeader() {
        return header;
    }

   /**
     * 在写包头之后，调用一下可以更新包头中的长度信息
     */
    public final void updateHeaderLength() {
        // The value counts the whole packet, including the 4-byte length field itself, so a
        // 40-byte packet writes 28 00 00 00.
        header.length = buffer.writePos;
        int length = buffer.writePos;
        // Nothing is patched while the buffer is empty.
        if (buffer.writePos > 0) {
            buffer.data[0] = (byte) ((length >>> 0) & 0xFF);
            buffer.data[1] = (byte) ((length >>> 8) & 0xFF);
            buffer.data[2] = (byte) ((length >>> 16) & 0xFF);
            buffer.data[3] = (byte) ((length >>> 24) & 0xFF);
        }
        header.length = buffer.writePos;
    }
    
    private void writeShort(short v){
    	buffer.writeShort(v);
    }
    
    private void writeByte(byte v){
    	buffer.writeByte(v);
    }
}
