/*
 * Checks that a base fragment state covers the current activity with a loader fragment while it
 * waits. The loader's view is clickable, holds one ProgressBar and sits in the container that
 * ViewUtils resolves. removeLoaderFragment then removes the fragment again.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoaderFragmentTest {

    @Test
    public void powerModeCoversTheAppWithASpinnerWhileWaiting() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Marks the activity as current before the loader is added; the asserts look for the
        // loader in this activity's fragment manager.
        AppInspector.getInstance().setCurrentActivity(activity);
        WalkMeBaseFragment state = new WalkMeBaseFragment(new SdkSession(StateManager.getInstance())) { };
        // Takes the state off the bus, so only the direct calls below drive it.
        EventBus2.getInstance().unregister(state);

        state.addLoaderFragment();
        // Idles so the fragment transaction commits before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment loader = activity.getFragmentManager().findFragmentByTag("WALKME_FRAGMENT_LOADER");
        assertTrue(loader.getView().isClickable()); // the app below can't be used meanwhile
        assertEquals(1, WMPromotionsActivityTest.find(loader.getView(), ProgressBar.class).size());
        // Compares by identity: the loader's view must be a direct child of the resolved
        // container.
        assertTrue(loader.getView().getParent() == activity.findViewById(ViewUtils.resolveContainerId(activity, false)));

        state.removeLoaderFragment();
        // Idles again so the removal commits before the tag lookup returns null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("WALKME_FRAGMENT_LOADER"));
    }
}
