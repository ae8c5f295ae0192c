/*
 * Loads poster bitmaps into image views. A memory-cache hit is applied at once; otherwise a
 * three-thread pool downloads and downsamples the image, caches it and posts it back through the
 * given Handler. close stops the pool.
 */
package net.pelvario.plazatv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class VodPosters {
    /**
     * A response body larger than this many bytes is abandoned.
     */
    private static final int MAX_BYTES = 2_000_000;
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    /**
     * Sized in bytes, 8 MiB in total, with each bitmap weighed by its allocation size, so the
     * least recently used posters are evicted once that total is exceeded.
     */
    private final LruCache<String, Bitmap> images =
            new LruCache<String, Bitmap>(8 << 20) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };

    void load(String address, ImageView poster, Handler handler) {
        // The view keeps the address it was last given, so a reused view drops a late download.
        poster.setTag(address);
        // The empty tag still makes any pending download for this view miss the address check.
        if (address.isEmpty()) {
            return;
        }
        Bitmap cached = images.get(address);
        if (cached != null) {
            poster.setImageBitmap(cached);
            return;
        }
        network.execute(() -> {
            // A worker interrupted by shutdownNow ends the task without downloading.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            Bitmap image = download(address);
            if (image != null) {
                // The bitmap is cached before posting, so a later load for this address hits the
                // cache even if this view has moved on.
                images.put(address, image);
                handler.post(() -> {
                    // The view may have been detached or reused while downloading, so the bitmap
                    // is applied only if it is still on screen for this address.
                    if (poster.isAttachedToWindow() && address.equals(poster.getTag())) {
                        poster.setImageBitmap(image);
                    }
                });
            }
        });
    }

    void close() {
        network.shutdownNow();
    }

    /**
     * Returns null on a status other than 200, a body over MAX_BYTES, undecodable data, or an IO
     * or URL error, so the caller gets a bitmap or nothing.
     */
    private static Bitmap download(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4_096];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    if (bytes.size() + count > MAX_BYTES) {
                        return null;
                    }
                    bytes.write(buffer, 0, count);
                }
                byte[] data = bytes.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode reads only the dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (options.outWidth < 1 || options.outHeight < 1) {
                    return null;
                }
                // Downsample by powers of two until the longer side fits 480 px.
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // For example, with a 2000x1000 image 2000 becomes 1000 at 2, 500 at 4 and 250 at
                // 8, so inSampleSize ends at 8.
                while (Math.max(options.outWidth, options.outHeight)
                        / options.inSampleSize > 480) {
                    options.inSampleSize *= 2;
                }
                return BitmapFactory.decodeByteArray(
                        data, 0, data.length, options);
            }
        } catch (IOException | IllegalArgumentException exception) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
