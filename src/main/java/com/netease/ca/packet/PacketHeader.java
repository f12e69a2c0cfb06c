/*
 * Holds the fields of one packet header, which Packet writes and reads in a fixed order. create
 * sets the service, command and serial numbers. The remaining fields start at 0, null, or 200 for
 * the response code, and callers assign them afterwards.
 */
package com.netease.ca.packet;

/**
 * 数据包包头信息类。
 */
public final class PacketHeader {
    public short sid; // 服务号
    public short cid; // 命令号
    public short serial; // 包序号
    public byte forward = 0; // 转发标记
    public String key = null; // 主键
    public String destination = null;
    public byte tag = 0; // 标记位
    public short res = 200; // 响应码
    public int length = 0; // 包的 byte 数组长度

    /**
     * 创建 PacktHeader 时用，构造方法私有化。
     */
    private PacketHeader() {
    };

    public static PacketHeader create(short sid, short cid, short serial) {
        PacketHeader pheader = new PacketHeader();
        pheader.sid = sid;
        pheader.cid = cid;
        pheader.serial = serial;
        return pheader;
    }

    public final String toString() {
        return "[SID " + sid + " , CID " + cid + " , SER " + serial + " , RES " + res
                + " , TAG " + tag + " , KEY " + key + " , LEN " + length + " , FWD " + forward
                + " DST " + destination + "]";
    }
}
