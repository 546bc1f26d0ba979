/*
 * Acts as the presenter's callback for the UI tests, with one Ui per shown campaign. It records
 * each finished CTA as cta#stepId and each stop as "stop" in ctas, optionally passing finishes on
 * to forward. activity() starts the SDK and an activity, and show() parses a payload, runs
 * PromotionPresenter.show and waits until a new PromotionView2 appears under the decor view. find
 * and text search the view tree.
 */
package abbi.io.abbisdk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import abbi.io.abbisdk.model.WMPromotionObject;

/** Starts the SDK on an activity and draws campaigns from JSON through PromotionPresenter, as CampaignManager does. */
final class Ui implements PromotionPresenter.PromotionCallback {
    final List<String> ctas = new ArrayList<>();
    PromotionPresenter presenter;
    WMPromotionObject promotion;
    PromotionView2 view;
    PromotionPresenter.PromotionCallback forward; // e.g. CampaignManager, to act on the CTA as the program does

    public void onPromotionFinished(WMPromotionObject p, String cta, long stepId) {
        ctas.add(cta + "#" + stepId);
        if (forward != null) forward.onPromotionFinished(p, cta, stepId);
    }
    public void onWalkthroughEnd() { }
    public void onStopAll() { ctas.add("stop"); }

    /**
     * Once set, later calls to activity() skip waiting for the start campaign.
     */
    private static boolean started;

    /** SDK started against the stand-in server, an activity on screen (the first one gets the start campaign 101). */
    static Activity activity() throws Exception {
        TestSdk.start();
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Only the first activity waits until the start campaign's "D'accord" text is on screen,
        // so that campaign is showing before a test adds its own.
        if (!started)
            TestSdk.idleUntil(() -> text(activity.getWindow().getDecorView(), "D'accord") != null);
        started = true;
        return activity;
    }

    /** A campaign payload from src/test/resources/ui/NAME.json. */
    static JSONObject json(String name) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root; the bytes are decoded as UTF-8.
        return new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/ui/" + name + ".json")), "UTF-8"));
    }

    static Ui show(Activity activity, String name) throws Exception {
        return show(activity, name, null);
    }

    static Ui show(Activity activity, String name, PromotionPresenter.PromotionCallback forward) throws Exception {
        return show(activity, json(name), forward);
    }

    static Ui show(Activity activity, JSONObject json, PromotionPresenter.PromotionCallback forward) throws Exception {
        Ui ui = new Ui();
        ui.forward = forward;
        ui.promotion = WMPromotionObject.promotionWithData(json);
        return ui.show(activity, ui.promotion);
    }

    Ui show(Activity activity, WMPromotionObject promotion) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Counting the existing PromotionView2 views first lets the wait detect a new one even
        // when another is still attached; the last match in traversal order is then taken as the
        // new view.
        int before = find(root, PromotionView2.class).size();
        presenter = new PromotionPresenter(promotion, this);
        presenter.show();
        TestSdk.idleUntil(() -> find(root, PromotionView2.class).size() > before);
        List<PromotionView2> views = find(root, PromotionView2.class);
        view = views.get(views.size() - 1);
        return this;
    }

    /**
     * Depth-first, pre-order search that includes root itself, returning matches in traversal
     * order.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /**
     * Returns the first TextView, in find's order, whose whole text equals s, or null if none
     * does.
     */
    static TextView text(View root, String s) {
        for (TextView t : find(root, TextView.class))
            if (t.getText().toString().equals(s)) return t;
        return null;
    }
}
