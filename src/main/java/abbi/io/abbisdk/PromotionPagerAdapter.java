/*
 * Feeds a ViewPager with one promotion page per content element. Each page is built on demand by
 * ViewFactory from the shared promotion, layout params and CTA listener, and is added to the
 * container. The created view itself is returned as the page key. isViewFromObject matches by
 * identity, and destroyItem removes that same view, so the three methods rely on key and view
 * being one object.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

public class PromotionPagerAdapter extends PagerAdapter {
    private Context context;
    private List<ContentElement> items;
    private WMPromotionObject promotion;
    private RelativeLayout.LayoutParams layoutParams;
    private CtaEvent.CtaListener listener;
    /**
     * Only the exact value "rtl" changes page rendering; null or any other value leaves pages
     * unrotated.
     */
    private String direction;

    public PromotionPagerAdapter(Context context, List<ContentElement> items, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, CtaEvent.CtaListener listener, String direction) {
        this.context = context;
        this.items = items;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.direction = direction;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // The key passed in is the view that instantiateItem returned, so it can be removed
        // directly.
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        // The page count follows the list, so changes to the list need notifyDataSetChanged on the
        // pager.
        return this.items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages are rebuilt every time the pager instantiates a position; nothing is cached here.
        View view = ViewFactory.createView(this.context, this.promotion, this.items.get(position), this.layoutParams, false, this.listener);
        if (view != null) {
            if (direction != null && direction.equals("rtl")) {
                // A 180° Y rotation mirrors the page horizontally for right-to-left layouts.
                view.setRotationY(180);
            }
            container.addView(view);
        }
        // A null view is returned unchanged as the key when ViewFactory cannot build the page, and
        // nothing is added to the container.
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
