/*
 * A ViewPager for a carousel of slides. It keeps its own current and previous positions and a
 * per-slide count of how often each slide has been shown. These are reported to a CtaListener as
 * slide-left and slide-shown events. Position changes come from two paths: a user swipe that
 * settles, caught in onPageScrolled, and a navigation button event received from EventBus2. Both
 * paths run the same order of steps: report leaving, shift positions, bump the count, report
 * shown. When attached, the pager can mirror itself for right-to-left layouts and add a dot
 * indicator TabLayout beneath it in the parent.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import androidx.annotation.NonNull;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PromotionPager extends ViewPager implements EventBus2.EventBusListener, CtaEvent, ViewPager.OnPageChangeListener {
    private CtaEvent.CtaListener ctaListener;
    /**
     * Held weakly, so the pager doesn't keep the slide group alive; each notify dereferences it.
     */
    private WeakReference<CarouselGroup> slidesRef;
    private Integer currentPosition;
    /**
     * -1 means no earlier slide, as in the first slide-shown report.
     */
    private Integer previousPosition = -1;
    private Boolean swipeEnabled;
    private Boolean showTabs;
    private TabLayout tabLayout;
    private Integer indicatorColor;
    private int initialPosition;
    private String direction;
    /**
     * One counter per slide, indexed by position, sized to the number of widgets at construction.
     */
    private ArrayList<Integer> viewCounts;

    public PromotionPager(@NonNull Context context, String direction, CarouselGroup slides, CtaEvent.CtaListener ctaListener) {
        super(context);

        this.slidesRef = new WeakReference<>(slides);
        this.direction = direction;
        this.swipeEnabled = slides.isEnableSwipe();
        int size = slides.getWidgets().size();

        this.viewCounts = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            viewCounts.add(i, 0);
        }


        this.currentPosition = 0;

        EventBus2.getInstance().register(this, "walkme.sdk.NAVIGATE_BUTTON_PRESSED");
        // The first slide counts as shown once before any navigation.
        this.viewCounts.set(currentPosition, 1);
        this.showTabs = slides.isShowIndicators();
        this.indicatorColor = slides.getIndicatorColor();
        // The selected index is read before notifyPositionChanged below writes position 0 back
        // into the group; it is applied later, in onAttachedToWindow.
        this.initialPosition = slides.getSelectedIndex();
        if (ctaListener != null) {
            setCtaListener(ctaListener);
        }
        notifyPositionChanged();
    }

    private void notifyPositionChanged() {
        // The current position is written back to the slide group before listeners hear about it.
        slidesRef.get().setSelectedIndex(currentPosition);
        if (ctaListener != null) {
            ctaListener.onSlideShown(currentPosition, previousPosition, viewCounts.get(currentPosition));
        }
    }

    /**
     * The TabLayout's first child holds one view per tab; the chosen dot is fully opaque and the
     * rest are at 0.4 alpha.
     */
    private void highlightTab(int dotPosition) {
        try {
            if (showTabs && tabLayout != null) {
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    View tab = tabStrip.getChildAt(i);
                    if (dotPosition == i) {
                        tab.setAlpha(1);
                    } else {
                        tab.setAlpha((float).4);
                    }
                }
            }
        } catch (Exception ex) {
            AbbiLog.error("Cant update tab layout indicators");
        }
    }

    private void notifyNavigation() {
        if (ctaListener != null) {
            // This must run before the positions change, so it reports the slide being left along
            // with its count.
            ctaListener.onSlideLeft(currentPosition, previousPosition, viewCounts.get(currentPosition));
        }
    }

    /**
     * Every tab is resized to an 8 dp dot with 4 dp margins. Both dots get the same colour filter,
     * so only alpha marks the selected one.
     */
    private void setTabLayoutIndicator(int position) {
        try {
            if (showTabs && tabLayout != null) {
                ShapeDrawable selectedDot = new ShapeDrawable(new OvalShape());
                ShapeDrawable unselectedDot = new ShapeDrawable(new OvalShape());
                if (indicatorColor != null) {
                    selectedDot.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                    unselectedDot.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                }
                ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    View tab = tabStrip.getChildAt(i);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewUtils.dpToPx(8), ViewUtils.dpToPx(8));
                    params.setMargins(ViewUtils.dpToPx(4), ViewUtils.dpToPx(4), ViewUtils.dpToPx(4), ViewUtils.dpToPx(4));
                    tab.setLayoutParams(params);
                    if (position == i) {
                        tab.setAlpha(1);
                        tab.setBackground(selectedDot);
                    } else {
                        tab.setAlpha((float).4);
                        tab.setBackground(unselectedDot);
                    }
                }
            }
        } catch (Exception ex) {
            AbbiLog.error("Cant draw tab layout indicators");
        }

    }

    @Override
    public void onBusEvent(String eventName, Bundle data) {
        try {
            if (eventName.equals("walkme.sdk.NAVIGATE_BUTTON_PRESSED")) {
                notifyNavigation();
                previousPosition = currentPosition;
                // "Previous" moves back one page and any other value moves forward. ViewPager
                // clamps the index, so "Previous" on slide 0 stays on 0, and slide 0 is reported
                // and counted again.
                if (data.getString("Slide").equals("Previous")) {
                    setCurrentItem(getCurrentItem() - 1);
                } else {
                    setCurrentItem(getCurrentItem() + 1);
                }
                currentPosition = getCurrentItem();
                highlightTab(currentPosition);
                this.viewCounts.set(currentPosition, viewCounts.get(currentPosition) + 1);
                notifyPositionChanged();
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    @Override
    public String getCta() {
        // This pager has no CTA of its own, so the CtaEvent getters and the promotion id return
        // empty or zero.
        return "";
    }

    @Override
    public long getCtaId() {
        return 0;
    }

    public long getPromotionId() {
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applied only once attached, after the adapter is expected to be set.
        setCurrentItem(initialPosition);
        if (direction != null && direction.equals("rtl")) {
            // Right-to-left is done by mirroring the whole pager about its vertical axis; the tabs
            // below are mirrored the same way.
            this.setRotationY(180);
        }

        try {
            if (showTabs) {
                // The parent is assumed to be a RelativeLayout; the dots are pinned to its bottom
                // centre at 18 dp high.
                RelativeLayout pl = (RelativeLayout) this.getParent();
                TabLayout tabLayout = new TabLayout(this.getContext());
                tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
                tabLayout.setSelectedTabIndicatorHeight(0); //get rid of the line indicator
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        ViewUtils.dpToPx(18)); // Predefined Height
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                pl.addView(tabLayout, params);
                tabLayout.setupWithViewPager(this, true);
                if (direction != null && direction.equals("rtl")) {
                    tabLayout.setRotationY(180);
                }
                // The field is set through setTabLayout, which styles the dots with dot 0
                // selected, whatever the current page is.
                setTabLayout(tabLayout);
            }
        } catch (Throwable e) {
            AbbiLog.error(e.getMessage());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With swipe disabled, both intercept and touch handling refuse the gesture, so pages
        // change only through navigation button events.
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager calls this itself while scrolling, so it runs without being registered as a
        // listener.
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        try {
            // A swipe counts as arriving once the page settles, with an offset of 0, on a position
            // other than the current one. For example, swiping from 1 to 2 reports leaving 1, sets
            // previous to 1 and current to 2, bumps count[2] and reports 2 as shown.
            if (position != currentPosition && positionOffset == 0) {
                highlightTab(position);
                notifyNavigation();
                previousPosition = currentPosition;
                currentPosition = position;
                this.viewCounts.set(currentPosition, viewCounts.get(currentPosition) + 1);
                notifyPositionChanged();
            }
        } catch (Exception ex) {
            AbbiLog.logException(ex);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }


    // region Getters & Setters
    public void setCtaListener(CtaEvent.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setTabLayout(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
        // Dot styling needs the tab views, which exist once setupWithViewPager has run.
        setTabLayoutIndicator(0);
    }
    // endregion
}
