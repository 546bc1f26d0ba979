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

    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    // an image from the server lands on its view; the cached file serves the next view (scaled), a missing one stays blank
    @Test
    public void imageIsLoadedOnceAndCached() throws Exception {
        StubServer sdk = TestSdk.start();
        StubServer assets = new StubServer("src/test/resources/infra").start(0);
        try {
            ImageView first = new ImageView(RuntimeEnvironment.getApplication());
            ResourceCache.getInstance().loadImage(assets.baseUrl() + "sdk/pic.png", first);
            TestSdk.idleUntil(() -> bitmap(first) != null);
            assertEquals(8, bitmap(first).getWidth());
            assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png").isFile());

            ImageView second = new ImageView(RuntimeEnvironment.getApplication());
            ResourceCache.getInstance().loadImage(assets.baseUrl() + "sdk/pic.png", second, 16, 8);
            TestSdk.idleUntil(() -> bitmap(second) != null);
            assertEquals(16, bitmap(second).getWidth());
            assertEquals(8, bitmap(second).getHeight());
            assertEquals(1, assets.received("sdk/pic.png").size());

            ImageView missing = new ImageView(RuntimeEnvironment.getApplication());
            ResourceCache.getInstance().loadImage(assets.baseUrl() + "sdk/none.png", missing);
            assertEquals(404, assets.await("sdk/none.png", 1, 10000).get(0).status);
            ImageView after = new ImageView(RuntimeEnvironment.getApplication());
            ResourceCache.getInstance().loadImage(assets.baseUrl() + "sdk/pic.png", after);
            TestSdk.idleUntil(() -> bitmap(after) != null);
            assertNull(missing.getDrawable());
            assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png").exists());
        } finally {
            assets.stop();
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
            long day = 24L * 60 * 60 * 1000;
            JSONObject used = new JSONObject().put(old.getPath(), System.currentTimeMillis() - 15 * day)
                    .put(recent.getPath(), System.currentTimeMillis() - 13 * day);
            Storage.getInstance().putValue(Storage.appPrefsName + ".assets.cache", "assets.key", used.toString());
            ResourceCache.getInstance().init();
            assertFalse(old.exists());
            assertTrue(recent.exists());
        } finally {
            sdk.stop();
        }
    }
}
