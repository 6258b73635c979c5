/*
 * Keeps decoded bitmaps in memory by string key; the capacity and each entry's size are both
 * counted in kilobytes.
 */
package com.elbefen.mynciclib.lib;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存: 最多占用可用堆内存的八分之一, 按最近最少使用淘汰; LruCache 自身是线程安全的
 */
public class SmartMemoryCache {
    private final LruCache<String, Bitmap> cache;

    public SmartMemoryCache() {
        // Example: a 256 MB heap gives 262144 KB / 8 = 32768 KB of cache.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are sized in KB to match the limit; a 1080x1920 ARGB_8888 bitmap counts
                // as 8100, so about four fit in the example budget.
                return value.getByteCount() / 1024;
            }
        };
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
