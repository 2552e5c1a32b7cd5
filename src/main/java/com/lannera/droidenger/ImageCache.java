/*
 * Keeps decoded avatar bitmaps and feeds a background loader. Producers (queueImage,
 * queueKeyedImage and AccountListAdapter.getView) append one entry to each of three parallel lists
 * under lock and then release one semaphore permit. ImageLoaderTask is started in the constructor
 * and takes entries from the front of those lists the same way.
 */
package com.lannera.droidenger;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Bitmap store whose size is counted through sizeOf(). It also owns the queue that ImageLoaderTask
 * drains.
 */
public final class ImageCache extends android.support.v4.util.LruCache {
    Resources resources;
    Object lock;
    ArrayList pendingKeys;
    ArrayList pendingViews;
    ArrayList pendingBitmaps;
    Semaphore pendingSignal;
    ImageLoaderTask loaderTask;
    /**
     * Scratch slot for the result of a get(). getView clears it after use.
     */
    Bitmap currentBitmap;

    public ImageCache(final int maxBytes, final Resources res) {
        super(maxBytes);

        this.resources = res;
        this.lock = new Object();
        this.pendingKeys = new ArrayList();
        this.pendingViews = new ArrayList();
        this.pendingBitmaps = new ArrayList();
        this.pendingSignal = new Semaphore(0);
        this.loaderTask = new ImageLoaderTask(this);

        // executeOnExecutor exists from API 11. On those versions the endless loader loop runs on
        // the thread pool instead of the default serial executor.
        if (Build.VERSION.SDK_INT > 10) {
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            loaderTask.execute(new Void[0]);
        }
    }

    /**
     * A null key tells the loader to show anImage as given, with no lookup or file read. The image
     * is also set on the view at once.
     */
    public final void queueImage(final ImageView view, final Bitmap anImage) {
        synchronized (lock) {
            view.setImageBitmap(anImage);
            pendingKeys.add(null);
            pendingViews.add(new WeakReference(view));
            pendingBitmaps.add(anImage);
            pendingSignal.release();
        }
    }

    /**
     * Sets anImage now as a placeholder. The loader later replaces it with the cached or decoded
     * bitmap for aKey.
     */
    public final void queueKeyedImage(final String aKey, final ImageView view, final Bitmap anImage) {
        synchronized (lock) {
            view.setImageBitmap(anImage);
            pendingKeys.add(aKey);
            pendingViews.add(new WeakReference(view));
            pendingBitmaps.add(anImage);
            pendingSignal.release();
        }
    }

    /**
     * For example, a bitmap of 96 rows of 384 bytes counts as 36,864 toward maxBytes.
     */
    @Override
    protected final int sizeOf(final Object key, final Object bitmap) {
        // Each entry's size is its byte count, counted by rows as getByteCount (API 12) does.
        return ((Bitmap) bitmap).getRowBytes() * ((Bitmap) bitmap).getHeight();
    }
}
