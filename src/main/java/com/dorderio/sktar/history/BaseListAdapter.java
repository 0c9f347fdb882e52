package com.dorderio.sktar.history;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A history list's adapter, with a cache of the rows' cover bitmaps that the cover tasks fill
 * from their background threads.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    /** Cover bitmaps by key: file name or ARO ID */
    private final Map<String, SoftReference<Bitmap>> bitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    public void putBitmap(String key, SoftReference<Bitmap> bitmap) {
        bitmapCache.put(key, bitmap);
    }

    /**
     * @return the cached bitmap, or null when there is none or it has been reclaimed
     */
    public Bitmap getBitmap(String key) {
        SoftReference<Bitmap> bitmap = bitmapCache.get(key);
        return bitmap == null ? null : bitmap.get();
    }
}
