/*
 * Growable byte array with separate read and write cursors, which encodes fixed-size integers
 * little-endian and strings as UTF-8 with a length prefix. Writes grow the array as needed and
 * advance writePos. Reads first check that enough unread bytes lie between readPos and writePos,
 * and otherwise throw EOFException with readPos unchanged. Packet reaches into the cursors and the
 * array directly to locate the body and patch header bytes.
 */
package com.netease.ca.packet;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public final class PacketBuffer {

    private static final int DEFAULT_INITIAL_SIZE = 20;

    /**
     * End of the valid bytes, which is also the limit for reads.
     */
    int writePos = 0;

    /**
     * Next byte to read; the checked reads never move it past writePos.
     */
    int readPos = 0;

    byte[] data;

    public PacketBuffer() {
        data = new byte[DEFAULT_INITIAL_SIZE];
    }

    public PacketBuffer(byte[] bytes) {
        // The caller's array is used as is, so changes to it show through, and all of its bytes
        // count as already written.
        this.data = bytes;
        writePos = bytes.length;
        readPos = 0;
    }

    private void advanceWritePos(int size) {
        // A sum that overflows is pinned at Integer.MAX_VALUE instead of going negative.
        writePos += size;
        if (writePos < 0)
            writePos = Integer.MAX_VALUE;
    }
    
    private void ensureCapacity(int size) {
        int desiredSize = writePos + size;
        if (desiredSize > data.length) {
            // Takes the larger of double the size and the exact need: with 20 bytes, writePos 18
            // and a 4-byte write, the array grows to 40.
            byte[] newdata = new byte[Math.max(data.length << 1, desiredSize)];
            // Only the written prefix is copied; bytes past writePos are not kept.
            System.arraycopy(data, 0, newdata, 0, writePos);
            data = newdata;
        }
    }
    
    private int checkReadable(int size) {
        // Returns 0 when size is non-negative and at most the unread count, -1 otherwise, so a
        // negative length prefix is treated as missing data.
        return data != null && size >= 0
                && (writePos - readPos) >= size ? 0 : -1;
    }
    
    private void advanceReadPos(int size) {
        readPos += size;
        if (readPos < 0)
            readPos = Integer.MAX_VALUE;
    }
    
    public final long readLong() throws EOFException {
        if (checkReadable(8) != 0)
            throw new EOFException();
        int ch1 = data[readPos] & 0xFF;
        int ch2 = data[readPos + 1] & 0xFF;
        int ch3 = data[readPos + 2] & 0xFF;
        int ch4 = data[readPos + 3] & 0xFF;
        int ch5 = data[readPos + 4] & 0xFF;
        int ch6 = data[readPos + 5] & 0xFF;
        int ch7 = data[readPos + 6] & 0xFF;
        int ch8 = data[readPos + 7] & 0xFF;
        advanceReadPos(8);
        // Byte 0 is least significant; from the fourth byte on, values are widened to long before
        // shifting so the high bytes neither wrap nor turn the sum negative.
        return ((ch1 << 0) + (ch2 << 8) + (ch3 << 16) + ((long) ch4 << 24)
                + ((long) ch5 << 32) + ((long) ch6 << 40) + ((long) ch7 << 48) + ((long) ch8 << 56));
    }
    
    public final void writeByte(byte v) {
        ensureCapacity(1);
        int dest = writePos;
        data[0 + dest] = v;
        advanceWritePos(1);
    }

    public final void writeInt(int v) {
        ensureCapacity(4);
        int dest = writePos;
        // Lowest byte first: 0x01020304 is stored as 04 03 02 01.
        data[0 + dest] = (byte) ((v >>> 0) & 0xFF);
        data[1 + dest] = (byte) ((v >>> 8) & 0xFF);
        data[2 + dest] = (byte) ((v >>> 16) & 0xFF);
        data[3 + dest] = (byte) ((v >>> 24) & 0xFF);
        advanceWritePos(4);
    }

    public final void writeLong(long v) {
        ensureCapacity(8);
        int dest = writePos;
        data[0 + dest] = (byte) ((v >>> 0) & 0xFF);
        data[1 + dest] = (byte) ((v >>> 8) & 0xFF);
        data[2 + dest] = (byte) ((v >>> 16) & 0xFF);
        data[3 + dest] = (byte) ((v >>> 24) & 0xFF);
        data[4 + dest] = (byte) ((v >>> 32) & 0xFF);
        data[5 + dest] = (byte) ((v >>> 40) & 0xFF);
        data[6 + dest] = (byte) ((v >>> 48) & 0xFF);
        data[7 + dest] = (byte) ((v >>> 56) & 0xFF);
        advanceWritePos(8);
    }

    public final void writeShort(short v) {
        ensureCapacity(2);
        int dest = writePos;
        data[0 + dest] = (byte) ((v >>> 0) & 0xFF);
        data[1 + dest] = (byte) ((v >>> 8) & 0xFF);
        advanceWritePos(2);
    }

    public final void writeBytes(byte[] v) {
        // Null and empty arrays write nothing, not even a length.
        if (v == null)
            return;
        int n = v.length;
        if (n == 0)
            return;
        ensureCapacity(n);
        System.arraycopy(v, 0, this.data, writePos, n);
        advanceWritePos(n);
    }

    public final int readInt() throws EOFException {
        if (checkReadable(4) != 0)
            throw new EOFException();
        
        int ch1 = data[readPos] & 0xFF;
        int ch2 = data[readPos + 1] & 0xFF;
        int ch3 = data[readPos + 2] & 0xFF;
        int ch4 = data[readPos + 3] & 0xFF;
        advanceReadPos(4);
        // Reverses writeInt; a top byte of 0x80 or more gives a negative int.
        return ((ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24));
    }

    public final byte[] readBytes(int len) throws EOFException {
        if (checkReadable(len) != 0)
            throw new EOFException();

        byte[] bytes = new byte[len];
        System.arraycopy(data, readPos, bytes, 0, len);
        advanceReadPos(len);
        return bytes;
    }

    public final String readString() throws EOFException,
            UnsupportedEncodingException {
        String result = "";
        // The 2-byte prefix is signed, so a stored length of 0x8000 or more reads as negative and
        // fails the check below.
        int len = readShort();
        if (checkReadable(len) != 0)
            throw new EOFException();
        // A zero length returns the empty string without moving readPos.
        if (len > 0) {
            byte[] bytes = new byte[len];
            System.arraycopy(data, readPos, bytes, 0, len);
            result = new String(bytes, "UTF-8");
            advanceReadPos(len);
        }
        return result;
    }

    public final String readLongString() throws EOFException,
            UnsupportedEncodingException {
        String result = "";
        // Same as readString, but the length prefix is 4 bytes wide.
        int len = readInt();
        if (checkReadable(len) != 0)
            throw new EOFException();

        if (len > 0) {
            byte[] bytes = new byte[len];
            System.arraycopy(data, readPos, bytes, 0, len);
            result = new String(bytes, "UTF-8");
            advanceReadPos(len);
        }
        return result;
    }

    public final short readShort() throws EOFException {
        if (checkReadable(2) != 0)
            throw new EOFException();
        
        int ch1 = data[readPos] & 0xFF;
        int ch2 = data[readPos + 1] & 0xFF;
        // Bytes 34 12 give 0x1234; the cast keeps the sign, so FF FF gives -1.
        short value = (short) ((ch1 << 0) + (ch2 << 8));
        advanceReadPos(2);
        return value;
    }
    
    public final byte readByte() throws EOFException {
        if (checkReadable(1) != 0)
            throw new EOFException();

        byte b = data[readPos];
        advanceReadPos(1);
        return b;
    }
}
