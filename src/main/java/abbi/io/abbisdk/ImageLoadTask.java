/*
 * Loads a bitmap on an AsyncTask. In the background, it looks up the file named by the first
 * parameter in the app's cache directory, downloads it when that file is missing or empty, records
 * its last-use time in a stored JSON map, and decodes it, scaled when a size is given. On the main
 * thread, onPostExecute hands the bitmap to whichever target the constructor set. Downloads go
 * through the API client's proxy gateway when one is configured, and are written to a ".part" file
 * that is then renamed into place. A static lock serializes updates to the shared last-use map
 * across concurrently running tasks.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads an image (cached file, else download) and sets it on its target; a null target only fills the cache. */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Static, so it is shared by every instance; it guards the read-modify-write of the last-use
     * map in markUsed.
     */
    private static final Object CACHE_LOCK = new Object();

    /**
     * Each public constructor sets exactly one of these three targets and leaves the other two
     * null.
     */
    private BitmapHolder holder;
    private ButtonView button;
    private ImageView imageView;
    private final Context context;
    private final String url;
    /**
     * Used only in the error log message; the cache file itself is named by params[0].
     */
    private final String fileName;

    public ImageLoadTask(BitmapHolder holder, Context context, String url, String fileName) {
        this(context, url, fileName);
        this.holder = holder;
    }

    public ImageLoadTask(ButtonView button, Context context, String url, String fileName) {
        this(context, url, fileName);
        this.button = button;
    }

    public ImageLoadTask(ImageView imageView, Context context, String url, String fileName) {
        this(context, url, fileName);
        this.imageView = imageView;
    }

    private ImageLoadTask(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    // params: file name [, width, height]
    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // params[0] is required. Executing with no parameters throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into a null result.
            File file = new File(context.getCacheDir(), params[0]);
            // A zero-length file counts as missing, so an empty cache entry is downloaded again.
            if (!file.exists() || file.length() == 0) {
                // Anything starting with "http" (including "https") is used as is; otherwise the
                // value is appended to the SDK assets base, so "img/a.png" becomes
                // getSdkAssetsUrl() + "img/a.png".
                download(url.startsWith("http") ? url : AbbiApi.getSdkAssetsUrl() + url, file);
            }
            // Runs on every load, whether the file was a cache hit or a fresh download.
            markUsed(file);
            // The size is read only when there are at least three parameters; with two, both
            // values stay 0 and no scaling happens. A non-numeric size throws
            // NumberFormatException and ends in the catch.
            int width = params.length > 2 ? Integer.parseInt(params[1]) : 0;
            int height = params.length > 2 ? Integer.parseInt(params[2]) : 0;
            return decode(file, width, height);
        } catch (Exception e) {
            // Every failure (network, HTTP status, storage, decode input) ends here as a null
            // result, which onPostExecute ignores.
            AbbiLog.error("Failed to load image %s: %s", fileName, e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return; // missing art stays blank
        }
        // All three targets are checked, but only the one the constructor set is non-null.
        if (holder != null) {
            holder.setBitmap(bitmap);
        }
        if (button != null) {
            button.setImageBitmap(bitmap);
        }
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private static void download(String address, File file) throws Exception {
        String proxyUrl = EventTracker.getInstance().getApiClient().getProxyGatewayUrl();
        // With a gateway, the connection goes to the gateway, and the real address travels in the
        // WM-Origin-Url header.
        HttpURLConnection connection = (HttpURLConnection) new URL(proxyUrl != null ? proxyUrl : address).openConnection();
        if (proxyUrl != null) {
            connection.setRequestProperty("WM-Origin-Url", address);
        }
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 throws, including redirects; the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + address);
            }
            // Copying into a side file means the cache name only appears once the whole body has
            // been written, so a broken download is never mistaken for a cached image.
            File partial = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!partial.renameTo(file)) {
                throw new Exception("can't store " + file);
            }
        } finally {
            connection.disconnect();
        }
    }

    // decodes, scaled to width x height when both are given
    private static Bitmap decode(File file, int width, int height) {
        // If either dimension is zero or below, the image is decoded at full size with no sampling
        // or scaling.
        if (width <= 0 || height <= 0) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // The sample size keeps doubling while the next halving is still at least the target in
        // both axes. For example, 1600x1200 to 300x200: 2 passes (800x600), 4 passes (400x300),
        // and 8 fails because 200 < 300, so the result is 4.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // The sampled bitmap is stretched to exactly width x height, so the aspect ratio is not
        // kept. A failed decode returns null.
        return bitmap != null ? Bitmap.createScaledBitmap(bitmap, width, height, true) : null;
    }

    // {path: last used ms} read by ResourceCache.removeExpired
    private static void markUsed(File file) throws Exception {
        String cacheName = Storage.appPrefsName + ".assets.cache";
        synchronized (CACHE_LOCK) {
            Object value = Storage.getInstance().getValue(cacheName, "assets.key");
            // The map is stored as a JSON string of file path to milliseconds; when absent, it
            // starts empty.
            JSONObject used = value != null ? new JSONObject(value.toString()) : new JSONObject();
            used.put(file.getPath(), System.currentTimeMillis());
            Storage.getInstance().putValue(cacheName, "assets.key", used.toString());
        }
    }
}
