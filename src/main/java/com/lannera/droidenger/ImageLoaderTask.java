/*
 * Background consumer for ImageCache's pending queue. Each pass waits for a permit and takes the
 * front entry of the three lists under the cache lock. A null key shows the queued bitmap and a
 * cache hit shows the cached one. Otherwise the file under avatarsDirName named by the key is
 * decoded, cached and faded in over the queued bitmap. Views are updated through publishProgress
 * on the UI thread. When the loop ends without cancellation, onPostExecute empties the cache and
 * drops its queues.
 */
package com.lannera.droidenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

final class ImageLoaderTask extends AsyncTask {
    final ImageCache cache;

    public ImageLoaderTask(ImageCache imageCache) {
        this.cache = imageCache;
    }

    private Void loadImages() {
        Drawable imageDrawables[];
        String filePath;
        Bitmap currentBitmap;

        // Built once from the external storage root and avatarsDirName. Each key is appended
        // straight onto it.
        filePath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath())).append(ServiceNetworkMessaging.avatarsDirName).toString();
        // Slot 0 holds the queued placeholder and slot 1 the loaded image. As TransitionDrawable
        // layers, they fade from 0 to 1.
        imageDrawables = new Drawable[2];
        try {
            while (true) {
                // Adds a 5 ms pause before each queued item is handled.
                Thread.sleep(5);
                // Blocks until a producer releases a permit. Each permit comes with one entry in
                // every list, so the remove(0) calls below find an entry.
                cache.pendingSignal.acquire();
                // Cancellation is seen only after a permit arrives, and the entry for that permit
                // stays queued. cancel(true) instead interrupts the wait and ends the loop through
                // the catch below.
                if (isCancelled())
                    break;

                String anImageKey;
                ImageView anImageView;
                WeakReference imageViewRef;

                synchronized (cache.lock) {
                    anImageKey = (String) cache.pendingKeys.remove(0);
                    imageViewRef = (WeakReference) cache.pendingViews.remove(0);
                    imageDrawables[0] = new BitmapDrawable(cache.resources, (Bitmap) cache.pendingBitmaps.remove(0));
                }

                // A collected view gives null. The result is then not posted, but a decoded bitmap
                // is still passed to the cache's put().
                if (imageViewRef != null) {
                    anImageView = (ImageView) imageViewRef.get();
                } else {
                    anImageView = null;
                }

                // A null key comes from queueImage, and the queued bitmap is shown as it is.
                if (anImageKey == null) {
                    if (anImageView != null) {
                        publishProgress(anImageView, imageDrawables[0]);
                    }
                } else {
                    // A hit is shown without a fade. This includes a bitmap cached after the entry
                    // was queued.
                    currentBitmap = (Bitmap) cache.get(anImageKey);
                    if (currentBitmap != null) {
                        if (anImageView != null) {
                            imageDrawables[1] = new BitmapDrawable(cache.resources, currentBitmap);
                            publishProgress(new Object[]{
                                    anImageView, imageDrawables[1]
                            });
                            imageDrawables[1] = null;
                        }
                    } else {
                        // "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted
                        // storage, the placeholder is shown again.
                        if (Environment.getExternalStorageState().equals("mounted")) {
                            String fn = new StringBuilder(String.valueOf(filePath)).append(anImageKey).toString();
                            try {
                                // decodeFile returns null for a missing or undecodable file, which
                                // leads to the placeholder branch below.
                                currentBitmap = BitmapFactory.decodeFile(fn);
                                if (currentBitmap != null) {
                                    // Cached so the next getView for this key finds it without a
                                    // new read.
                                    cache.put(anImageKey, currentBitmap);
                                    if (anImageView != null) {
                                        imageDrawables[1] = new BitmapDrawable(cache.resources, currentBitmap);
                                        TransitionDrawable transition = new TransitionDrawable(imageDrawables);

                                        // the third element marks a transition for onProgressUpdate
                                        publishProgress(new Object[]{
                                                anImageView, transition, null
                                        });
                                        imageDrawables[1] = null;
                                    }
                                } else if (anImageView != null) {
                                    publishProgress(new Object[]{
                                            anImageView, imageDrawables[0]
                                    });
                                }
                            } catch (Exception ex) {
                                // Any error while decoding or caching leaves the placeholder on
                                // the view.
                                if (anImageView != null) {
                                    publishProgress(new Object[]{
                                            anImageView, imageDrawables[0]
                                    });
                                }
                            }
                        } else {
                            if (anImageView != null) {
                                publishProgress(new Object[]{
                                        anImageView, imageDrawables[0]
                                });
                            }
                        }
                    }
                }
                // Clears slot 0 so no placeholder stays referenced while the loop waits for the
                // next permit.
                imageDrawables[0] = null;
            }//end while true
        } catch (InterruptedException interruptedexception) {
            Log.d("Total Messager", (new StringBuilder("Image Loader thread interrupted: ")).append(interruptedexception).toString());
        }

        imageDrawables[0] = null;
        return null;
    }

    /**
     * Ignores its arguments. The loop runs until it is cancelled or interrupted.
     */
    protected final Object doInBackground(Object aobj[]) {
        return loadImages();
    }

    /**
     * AsyncTask calls this on the UI thread only when the task was not cancelled. It empties the
     * cache and nulls the pending lists and the semaphore, so no queue call may follow.
     */
    protected final void onPostExecute(Object obj) {
        cache.resources = null;
        cache.evictAll();
        cache.pendingSignal = null;
        cache.pendingKeys.clear();
        cache.pendingKeys = null;
        cache.pendingViews.clear();
        cache.pendingViews = null;
        cache.pendingBitmaps.clear();
        cache.pendingBitmaps = null;
    }

    protected final void onProgressUpdate(Object aobj[]) {
        // Three elements mark a transition, which is set and then started with a 300 ms fade. Two
        // elements carry a drawable that is set directly.
        if (aobj.length > 2) {
            ((ImageView) aobj[0]).setImageDrawable((TransitionDrawable) aobj[1]);
            ((TransitionDrawable) aobj[1]).startTransition(300);
        } else {
            ((ImageView) aobj[0]).setImageDrawable((Drawable) aobj[1]);
        }
    }
}
