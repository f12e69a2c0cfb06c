/*
 * Maps int keys to raw byte values, with typed helpers that store every value as UTF-8 text.
 * Numbers go in as decimal strings and come back by parsing, so getInt and getLong return -1 for a
 * missing key. Packet writes and reads the table directly, as a count followed by key and value
 * pairs.
 */
package com.netease.ca.packet;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 属性表
 */
public final class PropertyMap {
    /**
     * Keys are Integer and values byte[]; a put on an existing key replaces the old value.
     */
    Hashtable values;

    public PropertyMap() {
        values = new Hashtable();
    }

    public final int getInt(int key) {
        // TODO 如果需要取出更多类型的数据，像getInt这样实现就可以了
        try {
            String prop = getString(key);
            // Text that is not a number makes parseInt throw NumberFormatException, which is not
            // caught here.
            return prop == null ? -1 : Integer.parseInt(prop);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /** 取出键 3 的属性并按 long 解析 */
    public final long getLong() {
        try {
            String v = getString(3);
            // A stored empty or non-numeric value makes parseLong throw NumberFormatException,
            // which propagates.
            return v == null ? -1 : Long.parseLong(v);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return -1l;
    }

    public final void putInt(int key, int value) {
        // TODO 如果需要存放更多类型的数据，像putInt这样实现就可以了
        putString(key, String.valueOf(value));
    }

    public final void putString(int key, String value) {
        /**
         * @note: UnsupportedEncodingException ignored here
         */
        try {
            // Null is stored as zero bytes, which getString returns as an empty string, not null.
            putBytes(key, (value == null ? "" : value).getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加入二进制数组属性。
     *
     * @param key 键值。
     * @param property 二进制数组属性。
     */
    protected final void putBytes(int key, byte[] property) {
        Integer keykey = new Integer(key);
        values.put(keykey, property);
    }

    /**
     * 按键取出字符串属性，按 UTF-8 解码。
     *
     * @return 属性不存在时返回 null。
     */
    public final String getString(int key) throws UnsupportedEncodingException {
        String v = null;
        Integer keykey = new Integer(key);
        if (values.containsKey(keykey)) {
            byte[] s = (byte[]) values.get(keykey);
            v = new String(s, "utf-8");
        }
        return v;
    }

    /**
     * 返回属性表的字符串描述符
     *
     * @return 属性表的字符串描述符。
     */
    public final String toString() {
        StringBuffer prop = new StringBuffer();
        Enumeration keys = values.keys();
        prop.append("key:");
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            // Lists only the keys, in enumeration order, for example "key:3-1-"; values are left
            // out.
            prop.append(key.intValue() + "-");
        }
        return prop.toString();
    }
}
