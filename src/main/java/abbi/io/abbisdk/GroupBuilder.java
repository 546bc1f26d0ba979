/*
 * Builds the Android view for a group content element. It turns the group's style into a
 * ViewStyle, computes the inner box the children are sized to, and then picks a layout from the
 * group type string. A carousel becomes a pager that fills the group. "list" and "onboarding-list"
 * become a vertical DividedRecyclerView fed by an adapter, and the onboarding list also gets a
 * progress text and bar with the list placed under the bar. Any other type adds each child view
 * built by ViewFactory directly. The style's background is applied last, against the container
 * params.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

// Builds the view of a "group" widget: carousel, onboarding list, item list, survey item or plain group.
public class GroupBuilder {

    public static View createGroup(Context context, WMPromotionObject renderScope, ContentElement element,
                                   RelativeLayout.LayoutParams containerParams, CtaEvent.CtaListener listener) {
        // The caller must pass a WidgetGroup2; any other element type fails here with a
        // ClassCastException.
        WidgetGroup2 group = (WidgetGroup2) element;
        ViewStyle style = ComponentStyleFactory.createStyle(group.getStyle());
        RelativeLayout.LayoutParams innerParams = innerParams(style, containerParams);
        RelativeLayout groupView = new RelativeLayout(context);
        // A switch on a null String throws NullPointerException, so a missing type is mapped to ""
        // and takes the default branch.
        String groupType = group.getGroupType() == null ? "" : group.getGroupType();
        // list rows are placed in a box of the list's width and their own height (not the whole list's height)
        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(innerParams.width, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (groupType) {
            case "carousel": {
                // A carousel group must also be a CarouselGroup. Each page gets innerParams, while
                // the pager itself fills the whole group view.
                PromotionPager pager = new PromotionPager(context, renderScope.getDirection(), (CarouselGroup) group, listener);
                pager.setAdapter(new PromotionPagerAdapter(context, group.getWidgets(), renderScope, innerParams, listener, renderScope.getDirection()));
                groupView.addView(pager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                break;
            }
            case "onboarding-list": {
                TextView progressText = new TextView(context);
                // Both views need IDs because the list's BELOW rule further down refers to the
                // progress bar by ID.
                progressText.setId(View.generateViewId());
                ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setId(View.generateViewId());
                groupView.addView(progressText);
                groupView.addView(progressBar);
                DividedRecyclerView list = createList(context, style);
                // The adapter is handed the progress text and bar so it can update them, together
                // with the raw group style.
                list.setAdapter(new OnboardingProgressAdapter(context, group.getWidgets(), renderScope, rowParams, listener,
                        progressText, progressBar, group.getStyle()));
                RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                listParams.addRule(RelativeLayout.BELOW, progressBar.getId());
                groupView.addView(list, listParams);
                break;
            }
            case "list": {
                DividedRecyclerView list = createList(context, style);
                list.setAdapter(new PromotionItemAdapter(context, group.getWidgets(), renderScope, rowParams, listener));
                groupView.addView(list, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                break;
            }
            default: // survey-item, onboarding-list-item and plain groups
                // A group with null widgets yields an empty RelativeLayout rather than failing.
                if (group.getWidgets() != null) {
                    for (ContentElement child : group.getWidgets()) {
                        View childView = ViewFactory.createView(context, renderScope, child, innerParams, false, listener);
                        // Children for which ViewFactory returns null are skipped, so the group
                        // may hold fewer views than it has widgets.
                        if (childView != null) {
                            groupView.addView(childView);
                        }
                    }
                }
        }

        // With no style, no background is set, but the view is still returned.
        if (style != null) {
            ViewFactory.applyBackground(groupView, containerParams, style);
        }
        return groupView;
    }

    private static DividedRecyclerView createList(Context context, ViewStyle style) {
        DividedRecyclerView list = new DividedRecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // A divider is set only when the style has a fill style; otherwise the list keeps the
        // plain default.
        if (style != null && style.getFillStyle() != null) {
            list.setDivider(style.getFillStyle());
        }
        return list;
    }

    // the box the children are placed in: the style's size, or the container's when "auto"
    static RelativeLayout.LayoutParams innerParams(ViewStyle style, RelativeLayout.LayoutParams containerParams) {
        // This starts as a copy of the container's size, so a null style returns exactly the
        // container's width and height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(containerParams.width, containerParams.height);
        if (style != null) {
            int width = ActivityHelper.parseDimension("width", style.getWidth(), containerParams.width);
            int height = ActivityHelper.parseDimension("height", style.getHeight(), containerParams.height);
            // Any parsed value of zero or below falls back to the container's dimension. For
            // example, a parsed width of 0 with a container width of 720 gives 720, while a parsed
            // width of 300 stays 300.
            params.width = width > 0 ? width : containerParams.width;
            params.height = height > 0 ? height : containerParams.height;
        }
        return params;
    }
}
