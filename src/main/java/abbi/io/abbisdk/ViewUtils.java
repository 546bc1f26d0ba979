/*
 * Static helpers that the SDK's overlays use to convert units and colours, find the app's windows
 * and views, and describe views. Context comes from two places: the app context from ABBI.getApp()
 * and the current activity from AppInspector, with system resources used when the app context is
 * null. Window discovery reads WindowManagerGlobal's hidden root-view list by reflection.
 * getTopView, getDialogRootView and replaceWindowCallback build on that list and skip roots tagged
 * as the SDK's own overlay. Many public methods only forward to one implementation, so changing
 * that implementation changes every alias.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** General view, screen and colour helpers. */
public class ViewUtils {

    private static Context app() {
        return ABBI.getApp();
    }

    private static Activity current() {
        return AppInspector.getInstance().getCurrentActivity();
    }

    private static float density() {
        // Uses the system display metrics, not a specific context's, so it works before any app
        // context exists.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    // ---- units ----

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28.
        return Math.round(dp * density());
    }

    public static int dpToPx(Context context, double dp) {
        return (int) Math.round(convertDpToPx(context, dp));
    }

    public static double convertDpToPx(Context context, double dp) {
        // With a null context it falls back to the system density. The double result is unrounded,
        // and dpToPx(Context, double) rounds it.
        return dp * (context != null ? context.getResources().getDisplayMetrics().density : density());
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int toPixels(int dp) {
        return dpToPx(dp);
    }

    public static int pxToDp(int px) {
        // Inverse of dpToPx, also rounded: 28 px at density 2.75 is about 10.18, which gives 10.
        return Math.round(px / density());
    }

    public static int toWebCoordinate(int px) {
        return pxToDp(px);
    }

    // style sizes are already in the unit the caller draws with (sp for text, px for a bitmap's corners)
    public static int scaleSize(int size) {
        // Identity on purpose, as the comment above says; callers pass style sizes straight
        // through.
        return size;
    }

    public static float scaleSize(double size) {
        return (float) size;
    }

    // ---- colours ----

    public static int applyAlpha(int color, float alpha) {
        // Replaces the colour's own alpha and clamps the result to 0..255. For example, alpha 0.5
        // becomes round(127.5) = 128, 1.5 becomes 255, and -0.2 becomes 0.
        return Color.argb(Math.max(0, Math.min(255, Math.round(alpha * 255))), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int withAlpha(int color, float alpha) {
        return applyAlpha(color, alpha);
    }

    public static Integer colorWithAlpha(String hex, float alpha) {
        // Null or empty input gives null rather than a colour, so callers must handle a missing
        // colour.
        if (TextUtils.isEmpty(hex)) {
            return null;
        }
        try {
            // The hex string is trimmed first. Any parse failure, such as an unknown format, is
            // swallowed and returns null.
            return applyAlpha(Color.parseColor(hex.trim()), alpha);
        } catch (Exception e) {
            return null;
        }
    }

    public static Integer parseColor(String hex, float alpha) {
        return colorWithAlpha(hex, alpha);
    }

    public static int[] getGradientPoints(int angle, int width, int height) {
        double rad = Math.toRadians(angle);
        // The direction vector has angle 0 pointing up the screen (dy = -1), and angles grow
        // clockwise because screen y grows downward.
        double dx = Math.sin(rad), dy = -Math.cos(rad);
        // Projects half the rectangle onto the direction so the line spans the whole box. For
        // 100x100 at 45 degrees, half = 50*0.707 + 50*0.707, about 70.7, giving start (0,100) and
        // end (100,0).
        double half = Math.abs(width / 2.0 * dx) + Math.abs(height / 2.0 * dy);
        double cx = width / 2.0, cy = height / 2.0;
        // The result is {startX, startY, endX, endY}. At angle 0 on a 100x200 box it gives
        // (50,200) to (50,0), which runs from bottom to top.
        return new int[]{(int) Math.round(cx - dx * half), (int) Math.round(cy - dy * half),
                (int) Math.round(cx + dx * half), (int) Math.round(cy + dy * half)};
    }

    public static int[] getGradientPoints(String position, int width, int height) {
        // A null position is treated as "center". Matching is by substring and is
        // case-insensitive, so "Top Left" works.
        String p = position != null ? position.toLowerCase() : "center";
        // "left" is tested before "right", and "top" before "bottom". If neither word is present,
        // that axis uses the middle, so "bottom right" gives (width, height).
        int x = p.contains("left") ? 0 : p.contains("right") ? width : width / 2;
        int y = p.contains("top") ? 0 : p.contains("bottom") ? height : height / 2;
        // A position names a single point, so start and end are equal, for example a radial
        // gradient's centre.
        return new int[]{x, y, x, y};
    }

    // ---- backgrounds and drawables ----

    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    public static void applyBackground(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    public static void setForegroundDrawable(View view, Drawable drawable) {
        // Foreground drawables need API 23, so on older versions the call does nothing.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setForeground(drawable);
        }
    }

    public static void tintBackground(EditText editText, int color) {
        // editText must be non-null. A missing background is left alone.
        Drawable background = editText.getBackground();
        if (background != null) {
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other views sharing the same background.
            background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void setCursorColor(EditText editText, int color) {
        // A custom cursor drawable needs API 29, so on older versions the cursor keeps its theme
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            // The cursor is 2 dp wide and as tall as the text size in pixels.
            cursor.setSize(dpToPx(2), (int) editText.getTextSize());
            editText.setTextCursorDrawable(cursor);
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // An existing bitmap is returned as is, so the caller shares it with the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as colour drawables that report -1, are given at
        // least 1x1 so createBitmap does not fail.
        int w = Math.max(1, drawable.getIntrinsicWidth()), h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's bounds, which the caller may have set for other uses.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static RelativeLayout createRectHighlight(RectF bounds, int color, int strokePx) {
        // The current activity must exist, because its context builds the frame.
        RelativeLayout frame = new RelativeLayout(current());
        // This tag makes getTopView and replaceWindowCallback skip the highlight when it is a
        // window root.
        frame.setTag("WALKME_VIEW");
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(strokePx, color);
        setBackground(frame, border);
        // The size comes from bounds, and the margins place it at the bounds' top-left.
        // getViewBounds gives window coordinates, so the frame lines up only inside a
        // RelativeLayout at the window origin.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(bounds.width()), Math.round(bounds.height()));
        params.leftMargin = Math.round(bounds.left);
        params.topMargin = Math.round(bounds.top);
        frame.setLayoutParams(params);
        return frame;
    }

    public static RelativeLayout createViewHighlight(View view, int color, int strokePx) {
        return createRectHighlight(getViewBounds(view), color, strokePx);
    }

    public static View createHighlightView(RectF bounds, int color, int strokePx) {
        return createRectHighlight(bounds, color, strokePx);
    }

    public static Point createPoint(int x, int y) {
        return new Point(x, y);
    }

    // ---- screen ----

    public static Point getScreenSize() {
        Point size = new Point();
        // With no app context there is no WindowManager, so the system display metrics are used
        // instead.
        WindowManager wm = app() != null ? (WindowManager) app().getSystemService(Context.WINDOW_SERVICE) : null;
        if (wm != null) {
            // getSize reports the display area the app can use, which may leave out system bars.
            wm.getDefaultDisplay().getSize(size);
        } else {
            size.set(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        }
        return size;
    }

    public static Point getDisplaySize() {
        return getScreenSize();
    }

    public static Point getScreenPoint() {
        return getScreenSize();
    }

    private static Configuration config(Context context) {
        // A null context reads the system configuration instead of the app's.
        return (context != null ? context.getResources() : Resources.getSystem()).getConfiguration();
    }

    public static int getScreenOrientation() {
        return config(app()).orientation;
    }

    public static boolean isLandscape() {
        return getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLargeScreen() {
        // The masked size class counts as large at SCREENLAYOUT_SIZE_LARGE or above, so xlarge
        // also passes.
        return (config(app()).screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTabletContext(Context context) {
        // The cut-off is a smallest width of 600 dp, which does not change with rotation. A 411 dp
        // phone gives false and an 800 dp tablet gives true.
        return config(context).smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet() {
        return isTabletContext(app());
    }

    public static boolean isTabletLayout() {
        return isTablet();
    }

    public static boolean isTabletMode() {
        return isTablet();
    }

    public static boolean isOverlayAllowed() {
        // This check, and the two below it, only forward the tablet test.
        return isTabletLayout();
    }

    public static boolean useDialogMenu() {
        return isTabletLayout();
    }

    public static boolean isContentOffsetNeeded() {
        return isTabletLayout();
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        // Looks up the platform's status-bar dimension by name and gives 0 when the platform does
        // not define it.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getActionBarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        // The AppCompat attribute is tried before the framework one, so AppCompat themes report
        // their own bar size. activity must be non-null.
        if (activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true)
                || activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the theme's dimension value to pixels using the activity's metrics. If
            // neither attribute resolves, the result is 0.
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    // ---- windows and roots ----

    @SuppressWarnings("unchecked")
    public static List<View> getRootViews() {
        List<View> result = new ArrayList<>();
        try {
            // Reads the hidden singleton that lists every window root in the process. If any step
            // fails, the error is logged and an empty list is returned.
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            // Loops over a copy, so windows added or removed meanwhile do not disturb the loop.
            // Only visible roots are kept, in list order, and getTopView treats the last one as
            // the top-most.
            for (View view : new ArrayList<>((List<View>) viewsField.get(global))) {
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    result.add(view);
                }
            }
        } catch (Exception e) {
            AbbiLog.error("getRootViews failed: %s", e.getMessage());
        }
        return result;
    }

    public static ViewGroup getRootView(Activity activity) {
        // Returns null when there is no activity. The decor view is the window's outermost view.
        return activity != null ? (ViewGroup) activity.getWindow().getDecorView() : null;
    }

    public static ViewGroup getRootView() {
        return getRootView(current());
    }

    public static ViewGroup getDecorView(Activity activity) {
        return getRootView(activity);
    }

    public static View getActivityRoot(Activity activity) {
        return getRootView(activity);
    }

    public static View getActivityRootView(Activity activity) {
        return getRootView(activity);
    }

    public static ViewGroup getRootViewGroup() {
        return getRootView();
    }

    // top-most window (dialogs and popups included), else the current activity's window
    public static View getTopView() {
        List<View> roots = getRootViews();
        // Scans from the end, so the most recently added window wins, which covers dialogs and
        // popups over the activity.
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (!"WALKME_VIEW".equals(roots.get(i).getTag()) && !isOtherActivityWindow(roots.get(i))) {
                return roots.get(i);
            }
        }
        // Falls back to the current activity's decor view, which is null when there is no current
        // activity.
        return getRootView();
    }

    // the window of an activity other than the current one (the previous screen's, still listed while the next one's is added)
    private static boolean isOtherActivityWindow(View root) {
        // With no current activity this is false, so every root stays eligible.
        // TYPE_BASE_APPLICATION marks an activity's main window.
        return current() != null && root != getRootView() && root.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    public static View getTopRootView() {
        return getTopView();
    }

    public static View getOverlayRoot() {
        return getTopView();
    }

    public static View getContentRoot() {
        return getTopView();
    }

    // root of a window (dialog, popup) shown above the current activity, or null
    public static View getDialogRootView() {
        View top = getTopView();
        // Null when the top window is the current activity's own decor view, or when there is
        // none.
        return top != null && top != getRootView() ? top : null;
    }

    public static View getDialogView() {
        return getDialogRootView();
    }

    public static boolean isDialogShowing() {
        return getDialogRootView() != null;
    }

    public static boolean hasFloatingWindow() {
        return isDialogShowing();
    }

    public static boolean isRootDisplayed() {
        return !isDialogShowing();
    }

    public static View findRootView(View view) {
        return view.getRootView();
    }

    public static View getTopmostView(View view) {
        return view.getRootView();
    }

    public static View findTargetView(View view) {
        return view.getRootView();
    }

    public static View getContentView(Activity activity) {
        return activity != null ? activity.findViewById(android.R.id.content) : null;
    }

    public static View getContentView() {
        return getContentView(current());
    }

    // with an action bar the container is the content's parent, which also holds the bar
    public static int getContentViewId(Activity activity, boolean hasActionBar) {
        View content = getContentView(activity);
        // The parent's id is used only when it has one. Otherwise the standard content id is kept,
        // since an id-less container cannot be looked up.
        if (hasActionBar && content != null && content.getParent() instanceof View
                && ((View) content.getParent()).getId() != View.NO_ID) {
            return ((View) content.getParent()).getId();
        }
        return android.R.id.content;
    }

    public static int resolveContainerId(Activity activity, boolean hasActionBar) {
        return getContentViewId(activity, hasActionBar);
    }

    public static View findDialogContent(View decorView) {
        return decorView.findViewById(android.R.id.content);
    }

    // size of the activity's content area (new Point, callers change it)
    public static Point getContainerSize(Activity activity, ViewGroup container) {
        View content = getContentView(activity);
        // A width of 0 means the content has not been laid out yet. The container's size is tried
        // next, then the screen's.
        if (content != null && content.getWidth() > 0) {
            return new Point(content.getWidth(), content.getHeight());
        }
        return getUsableSize(activity, container);
    }

    public static Point getViewSize(Activity activity, ViewGroup parent) {
        return getContainerSize(activity, parent);
    }

    public static Point getUsableSize(Activity activity, ViewGroup root) {
        // A fresh Point is returned each time, so callers can change it without affecting this
        // helper.
        if (root != null && root.getWidth() > 0) {
            return new Point(root.getWidth(), root.getHeight());
        }
        return getScreenSize();
    }

    public static int getTopOffset(Activity activity) {
        View content = getContentView(activity);
        if (content == null) {
            return 0;
        }
        int[] location = new int[2];
        content.getLocationInWindow(location);
        // The y position of the content inside its window, which is the height of everything drawn
        // above it, such as the status or action bar.
        return location[1];
    }

    public static Point getOffset(Activity activity, View root) {
        int[] location = new int[2];
        if (root != null) {
            // A null root gives (0,0).
            root.getLocationOnScreen(location);
        }
        return new Point(location[0], location[1]);
    }

    public static Point getPointOnView(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Converts screen coordinates to view-local ones. A view at screen (100,300) and a touch
        // at (150,320) give (50,20).
        return new Point(x - location[0], y - location[1]);
    }

    public static void addToActivity(Activity activity, View view, boolean fullScreen) {
        if (activity == null || view == null) {
            return;
        }
        // addView fails for a view that already has a parent, so the view is detached first. This
        // also allows moving the view between activities.
        removeFromParent(view);
        ViewGroup decor = getDecorView(activity);
        if (fullScreen) {
            // Full screen fills the decor view. Otherwise the decor view's default layout params
            // are used.
            decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            decor.addView(view);
        }
    }

    public static void attachToActivity(Activity activity, View view, boolean fullScreen) {
        addToActivity(activity, view, fullScreen);
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void removeView(View view) {
        removeFromParent(view);
    }

    public static void detachView(View view) {
        removeFromParent(view);
    }

    public static Activity getActivity(View view) {
        Context context = view.getContext();
        // Unwraps ContextWrapper layers until it reaches an Activity. An application context, or a
        // chain ending in a non-wrapper, gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // ---- window callbacks ----

    private static Window getWindow(View rootView) {
        try {
            // Walks up the class hierarchy because mWindow may be declared on a superclass of the
            // root's class.
            for (Class<?> c = rootView.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField("mWindow");
                    field.setAccessible(true);
                    Object window = field.get(rootView);
                    // Stops at the first class that declares the field. A value that is not a
                    // Window gives null, and a field missing from every class also gives null.
                    return window instanceof Window ? (Window) window : null;
                } catch (NoSuchFieldException ignored) {
                }
            }
        } catch (Exception e) {
            AbbiLog.error("getWindow failed: %s", e.getMessage());
        }
        return null;
    }

    public static Window.Callback getWindowCallback(View rootView) {
        Window window = rootView != null ? getWindow(rootView) : null;
        return window != null ? window.getCallback() : null;
    }

    public static void restoreWindowCallback(View rootView, Window.Callback callback) {
        Window window = getWindow(rootView);
        // A null callback or a root with no window is ignored, so the window keeps whatever
        // callback it has.
        if (window != null && callback != null) {
            window.setCallback(callback);
        }
    }

    // installs the proxy on every app window; returns the activity window's previous callback
    public static Window.Callback replaceWindowCallback(WindowCallbackProxy proxy) {
        Window.Callback previous = null;
        // A missing or cleared activity reference means no previous callback is captured, though
        // the proxy is still installed.
        Activity activity = proxy.getActivityRef() != null ? proxy.getActivityRef().get() : null;
        for (View root : getRootViews()) {
            // The SDK's own overlay roots are skipped, so their windows keep their callbacks.
            Window window = "WALKME_VIEW".equals(root.getTag()) ? null : getWindow(root);
            // Windows that already have the proxy are skipped, so repeated calls do not re-record
            // the proxy as the previous callback.
            if (window != null && window.getCallback() != proxy) {
                if (activity != null && window == activity.getWindow()) {
                    previous = window.getCallback();
                }
                window.setCallback(proxy);
            }
        }
        // Null when the activity's window already had the proxy, or when it was not found among
        // the roots.
        return previous;
    }

    // ---- listeners by reflection ----

    private static Object readField(Object target, Class<?> owner, String name) throws Exception {
        // getDeclaredField looks only at owner itself, not its superclasses, so owner must be the
        // class that declares the field.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static View.OnTouchListener getOnTouchListener(View view) {
        try {
            // The listener is read from View's listener holder. A holder that was never created,
            // or any reflection failure, gives null.
            Object info = readField(view, View.class, "mListenerInfo");
            return info != null ? (View.OnTouchListener) readField(info, info.getClass(), "mOnTouchListener") : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static View.OnFocusChangeListener getFocusChangeListener(View view) {
        try {
            Object info = readField(view, View.class, "mListenerInfo");
            return info != null ? (View.OnFocusChangeListener) readField(info, info.getClass(), "mOnFocusChangeListener") : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static TextView.OnEditorActionListener getEditorActionListener(TextView textView) {
        try {
            // The listener sits in a chain of three objects: editor, input content type, then
            // listener. A null at any link gives null.
            Object editor = readField(textView, TextView.class, "mEditor");
            Object type = editor != null ? readField(editor, editor.getClass(), "mInputContentType") : null;
            return type != null ? (TextView.OnEditorActionListener) readField(type, type.getClass(), "onEditorActionListener") : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- view description ----

    public static RectF getViewBounds(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Window coordinates, not screen ones, from the view's top-left plus its current size. An
        // unlaid view has width and height 0.
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static RectF getViewRect(View view) {
        return getViewBounds(view);
    }

    public static String getClassName(Class<?> c) {
        // The canonical name is null for anonymous and local classes, so the binary name is used
        // instead, for example Outer$1.
        return c.getCanonicalName() != null ? c.getCanonicalName() : c.getName();
    }

    // null for anonymous and local classes
    public static String getClassTag(Class<?> c) {
        return c.getCanonicalName();
    }

    public static boolean isRecyclerView(View view) {
        for (Class<?> c = view != null ? view.getClass() : null; c != null; c = c.getSuperclass()) {
            // Matching on the class-name suffix, for the class and each superclass, detects any
            // RecyclerView package and its subclasses without linking to that class.
            if (c.getName().endsWith(".RecyclerView")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isListContainer(ViewGroup group) {
        return isRecyclerView(group);
    }

    public static String getViewText(View view) {
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            // A TextView with empty text returns "" and does not fall back to the content
            // description.
            return ((TextView) view).getText().toString();
        }
        return view != null && view.getContentDescription() != null ? view.getContentDescription().toString() : null;
    }

    public static String getText(View view) {
        return getViewText(view);
    }

    public static String getViewKey(View view) {
        return getViewText(view);
    }

    public static String getResourceName(View view) {
        try {
            // Null for views without an id, and for ids that have no resource entry, because the
            // lookup throws and the exception is swallowed.
            return view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getViewName(View view) {
        String name = getResourceName(view);
        if (TextUtils.isEmpty(name)) {
            name = getViewText(view);
        }
        // Tries the resource name, then the text, then the simple class name. A Button with no id
        // and text "OK" gives "OK".
        return TextUtils.isEmpty(name) ? view.getClass().getSimpleName() : name;
    }

    // the view itself or a descendant whose text equals (or, when partial, contains) the given text
    private static View findText(View view, String text, boolean partial) {
        if (view == null || text == null) {
            return null;
        }
        String s = getViewText(view);
        // Partial mode checks containment and full mode checks equality, both case-sensitive.
        if (s != null && (partial ? s.contains(text) : s.equals(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, pre-order: the first match in child order is returned, even if deeper
            // or later views also match.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, partial);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static View findViewByText(String text, ViewGroup container) {
        return findText(container, text, false);
    }

    public static boolean matchesText(View view, String text) {
        return findText(view, text, false) != null;
    }

    public static boolean containsText(View view, String text) {
        return findText(view, text, true) != null;
    }

    public static View findViewOfType(View view, Class[] types) {
        // Walks from the view up through its ancestors and stops at a parent that is not a View,
        // such as the view root.
        for (View v = view; v != null; ) {
            for (Class type : types) {
                // At each level the types are tried in array order, and null entries are skipped,
                // so the nearest matching ancestor wins.
                if (type != null && type.isInstance(v)) {
                    return v;
                }
            }
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    public static View getItemView(int position, AdapterView list) {
        // Only visible rows have child views. Position 25 with first visible 20 maps to child 5,
        // and rows that are off-screen give null.
        int index = position - list.getFirstVisiblePosition();
        return index >= 0 && index < list.getChildCount() ? list.getChildAt(index) : null;
    }

    public static View getViewAtPosition(int position, AdapterView list) {
        return getItemView(position, list);
    }

    // numeric keys in numeric order, then the others alphabetically
    public static Comparator<String> getKeyComparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Up to 18 digits always fits in a long. Longer digit strings are treated as text,
                // so parseLong cannot overflow.
                boolean numA = a.matches("-?\\d{1,18}"), numB = b.matches("-?\\d{1,18}");
                if (numA && numB) {
                    return Long.compare(Long.parseLong(a), Long.parseLong(b));
                }
                // Numeric keys come before text ones. For example "2", "10", "abc" sorts in that
                // order, where plain string order would put "10" before "2".
                return numA != numB ? (numA ? -1 : 1) : a.compareTo(b);
            }
        };
    }

    public static Comparator<String> keyComparator() {
        return getKeyComparator();
    }

    public static void injectScript(final WebView webView, final String script) {
        // A null view or script does nothing.
        if (webView == null || script == null) {
            return;
        }
        // Always posted to the main thread, where WebView must be used, so the script runs later
        // even if the caller is already on the main thread. Its result is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
