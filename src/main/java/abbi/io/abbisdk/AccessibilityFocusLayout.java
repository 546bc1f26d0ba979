/*
 * Builds a focusable, accessibility-important box for one campaign step. For interactive messages
 * it also intercepts touches for dragging. The constructor takes the width and height of the
 * container's params, finds the step's content canvas through findContentCanvas, asks ViewFactory
 * for one view per widget and then styles the box. A DraggableTouchListener, created only for
 * InteractiveMessage promotions, sees every touch first in dispatchTouchEvent; when it claims an
 * event, the children receive a cancel instead.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

// The box of a campaign: sized, placed and painted from the step style, filled with the step's widgets.
@SuppressLint("ViewConstructor")
public class AccessibilityFocusLayout extends RelativeLayout {
    private DraggableTouchListener dragListener;

    public AccessibilityFocusLayout(Context context, WMPromotionObject promotion, ViewStyle style, boolean inTooltip,
                                    ViewGroup.LayoutParams containerParams, CtaEvent.CtaListener listener) {
        super(context);
        // This is the same tag that TooltipLayout sets on its bubble, so both kinds of SDK view
        // carry one marker.
        setTag("WALKME_VIEW");
        // Only the container's width and height are carried over; its margins and layout rules are
        // not.
        RelativeLayout.LayoutParams screenParams = new RelativeLayout.LayoutParams(containerParams.width, containerParams.height);
        // boxParams, derived from the style, is handed to every widget view below, while
        // screenParams sizes the background of the box itself.
        RelativeLayout.LayoutParams boxParams = GroupBuilder.innerParams(style, screenParams);

        WidgetGroup canvas = findContentCanvas(promotion);
        // A missing canvas or widget list leaves the box empty. Widgets are added in list order,
        // and any widget for which ViewFactory returns null is skipped.
        if (canvas != null && canvas.getWidgets() != null) {
            for (ContentElement widget : canvas.getWidgets()) {
                View view = ViewFactory.createView(context, promotion, widget, boxParams, inTooltip, listener);
                if (view != null) {
                    addView(view);
                }
            }
        }

        if (style != null) {
            ViewFactory.applyBackground(this, screenParams, style);
        } else {
            setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // With a null style, the else branch sets RelativeLayout.LayoutParams, which are margin
        // params. Inside a tooltip all margins are zeroed, leaving the spacing to the surrounding
        // bubble's padding.
        if (inTooltip) {
            ((MarginLayoutParams) getLayoutParams()).setMargins(0, 0, 0, 0);
        }
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        if (promotion instanceof InteractiveMessage) {
            // Other promotion types keep dragListener null, so dispatchTouchEvent passes every
            // event straight on.
            dragListener = new DraggableTouchListener(context, promotion, this, listener, style);
        }
    }

    // the canvas of the first visible promotion/tooltip/scroll component (the one PromotionStep.getStyle() reads)
    private static WidgetGroup findContentCanvas(WMPromotionObject promotion) {
        // Promotions that are not steps have no canvas, so their box gets no widgets.
        if (!(promotion instanceof PromotionStep))
            return null;
        PromotionStep step = (PromotionStep) promotion;
        // Components are checked in list order and hidden ones are skipped. The first visible
        // promotion, tooltip or scroll component decides the canvas, which is looked up by its
        // canvas id.
        for (Component comp : step.getComponents()) {
            if ((comp.getType() == Component.ComponentType.COMPONENT_TYPE_PROMOTION
                    || comp.getType() == Component.ComponentType.COMPONENT_TYPE_TOOLTIP
                    || comp.getType() == Component.ComponentType.COMPONENT_TYPE_SCROLL) && comp.isVisible()) {
                return step.getCanvas().get(comp.getCanvasId());
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // launchers: a finished drag is not a tap on the content
        if (dragListener != null && dragListener.onTouch(this, ev)) {
            // The consumed event is rewritten as ACTION_CANCEL and passed down, so children drop
            // pressed states and pending clicks and releasing after a drag fires no CTA. Returning
            // true reports the event as handled.
            ev.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(ev);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
