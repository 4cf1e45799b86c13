/*
 * String key-value store; DiskCache is its implementation here.
 */
package com.tapsdk.tapad.internal.cache;

/**
 * 本地缓存：读取不存在的 key 得到 ""
 */
public interface LocalCache {
    void save(String key, String value);

    String load(String key);

    void remove(String key);
}
