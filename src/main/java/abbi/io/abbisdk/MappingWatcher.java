/*
 * Ties an activity's root view to the shared TouchAndPageMapper. attach registers the mapping
 * listener, refreshes the mapper at once and starts a SizeChangeListener on the root, which calls
 * back into refresh on layout changes. Each refresh schedules another mapper refresh, forwards to
 * an optional Refreshable, and sets the event tracker's preview flag from whether the mapper found
 * a web view. The activity, root view and Refreshable are held weakly, so attach and detach do
 * nothing once the root view has been collected; detach undoes both registrations made by attach.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class MappingWatcher implements Refreshable {

    private final WeakReference<Activity> activityRef;
    private final WeakReference<ViewGroup> rootRef;
    private final SizeChangeListener layoutListener;
    private final WeakReference<Refreshable> listenerRef;
    private TouchAndPageMapper.MappingListener mappingListener;

    public MappingWatcher(Activity activity, int ignoreEventsOfType, Point referencePoint, TouchAndPageMapper.MappingListener listener) {
        // Passes no Refreshable, so every refresh schedules the mapper refresh, then logs a
        // warning and stops.
        this(activity, ignoreEventsOfType, referencePoint, listener, null);
    }

    public MappingWatcher(Activity activity, int ignoreEventsOfType, Point referencePoint, TouchAndPageMapper.MappingListener mapinngListener, Refreshable listener) {
        this.activityRef = new WeakReference<>(activity);
        // The root is resolved once here, and attach and detach both use this captured view rather
        // than looking it up again.
        this.rootRef = new WeakReference<>(ViewUtils.getRootView(activity));
        this.layoutListener = new SizeChangeListener(referencePoint, this);
        this.listenerRef = new WeakReference<>(listener);
        this.mappingListener = mapinngListener;
    }

    private boolean isWebViewFound() {
        return TouchAndPageMapper.getInstance().getWebViewFound();
    }

    public void attach() {
        if (this.rootRef.get() == null) return;

        TouchAndPageMapper.getInstance().addListener(mappingListener);
        TouchAndPageMapper.getInstance().refresh();
        layoutListener.attach(this.rootRef.get());
    }

    @Override
    public void refresh() {
        TouchAndPageMapper.getInstance().scheduleRefresh();

        final Refreshable listener = listenerRef.get();
        if (listener == null) {
            AbbiLog.warn("Tried updating interface '%s' on ui change but no instance was found.", Refreshable.class.getCanonicalName());
            return;
        }

        listener.refresh();
        // Reached only when a Refreshable is present, so without one the preview flag is never
        // updated.
        EventTracker.getInstance().setPreviewEnabled(isWebViewFound());
    }

    public void detach() {
        if (rootRef.get() == null) {
            AbbiLog.debug("no root View");
            return;
        }

        TouchAndPageMapper.getInstance().removeListener(mappingListener);
        layoutListener.detach(rootRef.get());
    }
}
