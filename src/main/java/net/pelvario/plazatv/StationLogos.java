/*
 * Finds station logos through a name-to-path index in the assets folder and decodes each image on
 * first use. The constructor reads the index once. find resolves a name to a path, checks the
 * memory cache, and decodes and caches the image on a miss.
 */
package net.pelvario.plazatv;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class StationLogos {
  private static final String DIRECTORY = "station_logos/";
  private final AssetManager assets;
  private final Map<String, String> paths = new HashMap<>();
  /**
   * Capacity is counted in bytes through sizeOf, so roughly 10 MiB of decoded bitmaps are kept,
   * and the least recently used ones are evicted first.
   */
  private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(10 * 1024 * 1024) {
    @Override
    protected int sizeOf(String key, Bitmap value) {
      return value.getAllocationByteCount();
    }
  };

  StationLogos(AssetManager assets) {
    this.assets = assets;
    try (var reader = new BufferedReader(new InputStreamReader(assets.open(DIRECTORY + "index.tsv"),
            StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        var fields = line.split("\t", 2);
        // The limit of 2 leaves tabs inside the path. A repeated name keeps the last path read.
        if (fields.length == 2) paths.put(fields[0], fields[1]);
      }
    } catch (IOException e) {
      // With no index the map stays empty, and find returns null for every name.
      Log.w("PlazaTV", "Station logos are unavailable", e);
    }
  }

  Bitmap find(String name) {
    var path = paths.get(name);
    if (path == null) return null;
    // The cache is keyed by path, so several names that share a file share one bitmap.
    var image = images.get(path);
    if (image != null) return image;
    try (var stream = assets.open(DIRECTORY + path)) {
      image = BitmapFactory.decodeStream(stream);
      // Failed decodes are not cached, so they are tried again on each call.
      if (image != null) images.put(path, image);
      return image;
    } catch (IOException e) {
      return null;
    }
  }
}
