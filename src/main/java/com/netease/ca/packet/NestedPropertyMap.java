/*
 * Indexes property maps by string key in a synchronized Hashtable; null keys are rejected, since
 * Hashtable.get throws NullPointerException on them.
 */
package com.netease.ca.packet;

import java.util.Hashtable;

/**
 * 以字符串为键的属性表集合，对应 Packet.readNestedMap 读出的嵌套 map。
 */
public final class NestedPropertyMap {
    public Hashtable<String, PropertyMap> items;

    public NestedPropertyMap() {
        items = new Hashtable<String, PropertyMap>();
    }

    /**
     * 按键取出属性表，不存在时返回 null。
     */
    public final PropertyMap get(String key) {
        return items.get(key);
    }
}
