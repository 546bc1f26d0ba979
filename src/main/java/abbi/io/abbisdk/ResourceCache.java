/*
 * Loads remote images into holders, buttons or image views through ImageLoadTask, keyed by the
 * last path segment of the URL. init runs an expiry sweep over a JSON map stored in the assets
 * cache preferences. That map's keys are file paths and its values are millisecond timestamps. Any
 * path whose stamp is more than two weeks old is deleted from disk.
 */
package abbi.io.abbisdk;

import android.widget.ImageView;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

public class ResourceCache {
    public static final String PREFS_NAME = "io.abbi.abbisdk.resources"; // legacy prefs file, migrated by Storage

    private static volatile ResourceCache instance = null;
    /**
     * Name of the preferences file that holds the asset timestamp map, derived from the app prefs
     * name.
     */
    private String cacheName = Storage.appPrefsName + ".assets.cache";

    private String getFileName(String path) {
        try {
            String[] filePath = path.split("/");
            // For "img/a.png" this gives "a.png"; split drops trailing empty parts, so "img/"
            // gives "img", and a null path throws and falls through to return null.
            return filePath[filePath.length - 1]; // the last part is the file name.
        } catch (Exception e) {}
        return path;
    }

    private void deleteFile(String filePath) {
        try {
            File toDelete = new File(filePath);
            // The delete result is ignored, so a missing file passes silently.
            toDelete.delete();
        } catch (Exception e) {
            AbbiLog.error("===ERR deleteImage FAILED " + filePath + " , err " + e.getLocalizedMessage());
        }
    }

    private void removeExpired() {

        try {
            // The stored value is one JSON object mapping file path to the last stored time in
            // milliseconds.
            Object value = Storage.getInstance().getValue(cacheName, "assets.key");
            if (value != null) {
                JSONObject imageData = JSONObjectInstrumentation.init(value.toString());
                AbbiLog.info("initAssetsCache - assets found " + JSONObjectInstrumentation.toString(imageData));
                Iterator<String> it = imageData.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    try {
                        String fileName = k;
                        // entries expire two weeks after their stored time
                        long lastUsedDate = imageData.optLong(k, 0) + 14L * 24 * 60 * 60 * 1000;
                        if (lastUsedDate < System.currentTimeMillis()) {
                            // The map key is passed as the file path as it stands; the JSON entry
                            // itself is not removed here.
                            deleteFile(fileName);
                        }
                    } catch (Exception ignored){}
                }
            }
        } catch (Exception e) {
            AbbiLog.error("===== ERR initAssetsCache  , err " + e.getLocalizedMessage());
        }
    }

    public static synchronized ResourceCache getInstance() {
        if (instance == null) {
            instance = new ResourceCache();
        }
        return instance;
    }

    public void loadImage(String url, BitmapHolder holder) {
        String fileName = getFileName(url);
        new ImageLoadTask(holder, ABBI.getApp(), url, fileName).execute(fileName);
    }

    public void loadImage(String url, ButtonView imageView) {
        String fileName = getFileName(url);
        new ImageLoadTask(imageView, ABBI.getApp(), url, fileName).execute(fileName);
    }

    public void loadImage(String url, ImageView imageView) {
        String fileName = getFileName(url);
        new ImageLoadTask(imageView, ABBI.getApp(), url, fileName).execute(fileName);
    }

    public void loadImage(String url, ImageView imageView, int width, int height) {
        String fileName = getFileName(url);
        // Target width and height travel as string task arguments after the file name.
        new ImageLoadTask(imageView, ABBI.getApp(), url, fileName).execute(fileName, Integer.toString(width), Integer.toString(height));
    }

    public void init() {
        removeExpired();
    }
}
