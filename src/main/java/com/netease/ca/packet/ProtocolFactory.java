/*
 * Builds outgoing request packets for a messaging service and an authentication service. Most
 * builders start from buildPacket, which creates a header from a service number, a command number
 * and the shared serial, writes it into a fresh Packet, and returns it. Each builder then appends
 * its body fields in order. The header's length field is written as 0, so a caller must call
 * updateHeaderLength on the returned packet once no more fields are added. The factory is a lazily
 * created singleton obtained through getInstance.
 */
package com.netease.ca.packet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.netease.ca.app.CaApp;
import com.netease.ca.net.Logger;

/**
 * Packet 构造工厂类。
 */
public final class ProtocolFactory {
    /**
     * Shared by every builder; it starts at 0 and nothing in this class assigns it.
     */
    private static short serial = 0;

    private static ProtocolFactory instance;

    private int cachedId = -1;

    private ProtocolFactory() {
        // Emtpy
    }

    /**
     * 建立 Packet。
     */
    private Packet buildPacket(short sid, short cid) {
        // The header goes in first, so every body field follows the header bytes and getBody can
        // find it.
        PacketHeader header = PacketHeader.create(sid, cid, getSerial());
        Packet packet = Packet.create();
        packet.writeHeader(header);
        return packet;
    }

    /**
     * 获得 ProtocolFactory 的唯一共享实例。
     */
    public static synchronized ProtocolFactory getInstance() {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new ProtocolFactory();
        }

        return instance;
    }

    private static String getAppVersion() {
        String appVersion = "";
        try {
            Context context = CaApp.getInstance();
            // Reads the versionName of the running app's package; the empty default is returned if
            // the lookup fails.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }
    
    /**
     * 获得数据包序列号。
     * 
     * @return 当前的序列号。
     */
    private synchronized short getSerial() {
        return serial;
    }

    /*****************************************************************************************************************
     * 消息服务(IM) 数据包格式。
     ****************************************************************************************************************/

    public final Packet buildNamePacket(String aId) {
        Packet packet = buildPacket((short) 30, (short) 2);
        // The body is a single length-prefixed UTF-8 string.
        packet.writeString(aId);
        return packet;
    }

    public final Packet buildLongPacket(String aId, long aRecoverPoint) {
        Packet packet = buildPacket((short) 30, (short) 4);
        packet.writeString(aId);
        // Packet has no writeLong, so the 8-byte little-endian value goes through the buffer
        // directly.
        packet.buffer.writeLong(aRecoverPoint);
        return packet;
    }

    public final Packet buildPacketWithMap(String aDeviceId, String aAccountId, PropertyMap aMap) {
        Packet packet = buildPacket((short) 30, (short) 1);
        packet.writeString(aDeviceId);
        packet.writeString(aAccountId);
        // aMap must not be null, since writeMap reads its size at once.
        packet.writeMap(aMap);
        return packet;
    }

    public final Packet buildPacketWithMaps(String aDeviceId, String aAccountId,
            String aPolicyKey, PropertyMap aMapData, PropertyMap aMapExtraData,
            String aEncodedMsg) {
        Packet packet = buildPacket((short) 30, (short) 3);
        packet.writeString(aDeviceId);
        packet.writeString(aAccountId);
        packet.writeString(aPolicyKey);
        packet.writeMap(aMapData);
        packet.writeMap(aMapExtraData);
        // The message uses a 4-byte length prefix, the form readLongString reads, with a plain 0
        // for null or empty.
        if (aEncodedMsg == null || aEncodedMsg.length() == 0) {
            packet.writeInt(0);
        } else {
            try {
                byte[] data = aEncodedMsg.getBytes("utf-8");
                if (data != null) {
                    // Written straight to the buffer because writeVarbin only has a 2-byte prefix.
                    packet.buffer.writeInt(data.length);
                    packet.buffer.writeBytes(data);
                } else {
                    System.out.println("Packet:Packet putVarbin32 value is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return packet;
    }

    public final Packet buildStringPacket(String email) {
        Packet packet = buildPacket((short) 30, (short) 5);
        packet.writeString(email);
        return packet;
    }

    /*****************************************************************************************************************
     * 认证服务(Auth) 数据包格式。
     ****************************************************************************************************************/

    /**
     * 填充握手包。
     */
    public final Packet buildHandshake(String token) {
        Packet packet = buildPacket((short) 1, (short) 1);
        packet.writeString(token);
        // getBytes() without a charset uses the platform default encoding, unlike the UTF-8 that
        // writeString uses.
        packet.writeVarbin("YOUR_HANDSHAKE_KEY".getBytes());
        return packet;
    }

    /**
     * 填充验证包。
     */
    public final Packet buildAuthVerify(String aPassMD5) {
        Packet packet = null;
        // Returns null instead of a packet when the input is null, so callers must check the
        // result.
        if (aPassMD5 == null) {
            Logger.log("IMProtocol", "[getAuthVerifyPass] String::aPassMD5 should not be null!");
        } else {
            packet = buildPacket((short) 2, (short) 7);
            packet.writeString(aPassMD5);
        }
        return packet;
    }

    /**
     * 填充登录包。
     */
    public final Packet buildAuthLogin(String account) {
        Packet packet = null;
        if (account == null) {
            Logger.log("IMProtocol", "[getAuthLogin] String::name should not be null!");
        } else {
            // Built inline instead of through buildPacket so that the account can be set as the
            // header key before the header is written.
            PacketHeader header = PacketHeader.create((short) 2, (short) 2, getSerial());
            header.key = account;
            packet = Packet.create();
            packet.writeHeader(header);
            PropertyMap map = new PropertyMap();
            // Each property is stored as UTF-8 text under a fixed int key, with numbers as decimal
            // strings.
            map.putInt(655361, 1);
            map.putString(655373, "Android");
            map.putInt(655362, 9);
            
            TelephonyManager telManager = (TelephonyManager) CaApp.getInstance()
            		.getSystemService(Context.TELEPHONY_SERVICE);
            // putString stores a null device id as an empty value.
            map.putString(655374, telManager.getDeviceId());
            map.putString(655375, Build.MODEL);

            map.putString(655366, getAppVersion());
            // 添加Android 版本号
            map.putString(655377, Build.VERSION.RELEASE);
            map.putInt(655363, 10300);
            map.putInt(655376, 1);

            // The map is the whole body, and its entries follow in Hashtable order.
            packet.writeMap(map);
        }
        return packet;
    }
}
