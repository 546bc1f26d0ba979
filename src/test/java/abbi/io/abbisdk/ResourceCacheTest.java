/*
 * Tests ResourceCache. The first test loads an SDK image from the stub server into a view, then
 * expects a second load to come from the file written to the app's cache dir, scaled to 16×8 with
 * no new request, and expects a 404 to leave its view empty and write no file. The second test
 * stores last-use times for two cached files and expects init to delete the one unused for 15 days
 * and keep the one unused for 13.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceCacheTest {

    /**
     * Returns null when the view has no drawable or the drawable is not a BitmapDrawable, so the
     * idle loops can poll until a bitmap arrives.
     */
    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    // the SDK's own image, named as its views name it, comes from the assets host through the proxy gateway and lands
    // on its view; the cached file serves the next view (scaled), a missing one stays blank
    @Test
    public void imageIsLoadedOnceAndCached() throws Exception {
        StubServer sdk = TestSdk.start();
        try {
            ImageView first = new ImageView(RuntimeEnvironment.getApplication());
            ResourceCache.getInstance().loadImage(DrawableIds.MAIN_BUBBLE, first);
            TestSdk.idleUntil(() -> bitmap(first) != null);
            // The request's origin is the assets URL followed by the drawable's name.
            assertEquals(AbbiApi.getSdkAssetsUrl() + DrawableIds.MAIN_BUBBLE, sdk.received("sdk/" + DrawableIds.MAIN_BUBBLE).get(0).origin);
            assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), DrawableIds.MAIN_BUBBLE).isFile());

            ImageView second = new ImageView(RuntimeEnvironment.getApplication());
            ResourceCache.getInstance().loadImage(DrawableIds.MAIN_BUBBLE, second, 16, 8);
            TestSdk.idleUntil(() -> bitmap(second) != null);
            assertEquals(16, bitmap(second).getWidth());
            assertEquals(8, bitmap(second).getHeight());
            // The scaled second load made no further request.
            assertEquals(1, sdk.received("sdk/" + DrawableIds.MAIN_BUBBLE).size());

            ImageView missing = new ImageView(RuntimeEnvironment.getApplication());
            ResourceCache.getInstance().loadImage("none.png", missing);
            assertEquals(404, sdk.await("sdk/none.png", 1, 10000).get(0).status);
            // A successful load started after the failed one gives the missing load time to finish
            // before its view and file are checked.
            ImageView after = new ImageView(RuntimeEnvironment.getApplication());
            ResourceCache.getInstance().loadImage(DrawableIds.MAIN_BUBBLE, after);
            TestSdk.idleUntil(() -> bitmap(after) != null);
            assertNull(missing.getDrawable());
            assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png").exists());
        } finally {
            // Stopping the server in finally keeps a failed assertion from leaving it running.
            sdk.stop();
        }
    }

    // at start, cached files unused for more than two weeks are deleted, recent ones kept
    @Test
    public void expiredFilesAreRemoved() throws Exception {
        StubServer sdk = TestSdk.start();
        try {
            File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.png");
            File recent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "recent.png");
            assertTrue(old.createNewFile() && recent.createNewFile());
            // One day in milliseconds, 86,400,000.
            long day = 24L * 60 * 60 * 1000;
            // Keys are the cached files' absolute paths and values their last-use times: 15 days
            // is past the two-week limit and 13 days is within it.
            JSONObject used = new JSONObject().put(old.getPath(), System.currentTimeMillis() - 15 * day)
                    .put(recent.getPath(), System.currentTimeMillis() - 13 * day);
            Storage.getInstance().putValue(Storage.appPrefsName + ".assets.cache", "assets.key", used.toString());
            // The cleanup runs in init, so the timestamps must be stored before it is called.
            ResourceCache.getInstance().init();
            assertFalse(old.exists());
            assertTrue(recent.exists());
        } finally {
            sdk.stop();
        }
    }
}
