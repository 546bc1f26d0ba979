/*
 * A 136 by 96 dp card that renders one NodeItem of the step graph. The constructor builds every
 * child view and paint once. updateView then shows, hides, relabels and resizes them from the
 * node's type and its selected, captured, modified and dimmed flags; it runs on setObject and
 * after each tap. draw adds, over the children, lines, an outline entry arrow and a captured frame
 * for unselected nodes. A tap may mark the node visited and then reports its point to the
 * OnStepClickListener. StepConnectorDecoration reads getCurrentObject to draw connectors between
 * cards.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import androidx.core.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StepView extends RelativeLayout implements View.OnClickListener {

    /**
     * Titles that replace the node's own label while the card is selected; which one is used
     * depends on the step type and the captured flag.
     */
    private static String goToStepText = "GO TO THIS STEP";
    private static String previewCampaignText = "Preview Campaign";
    private static String goToSplitText = "GO TO THIS SPLIT";
    private static String captureStepText = "CAPTURE STEP";
    private static String recaptureStepText = "RE-CAPTURE STEP";
    private static String previewStepText = "PREVIEW STEP";
    private static String activeColor = "#ff9634";
    private static String modifiedColor = "#ff3299";

    private ImageView iconView, checkView;
    private OnStepClickListener listener;
    private NodeItem stepObject;
    private TextView titleView, numberView, modifiedBadge, valueView, noLabel;
    private View dimOverlay, dotBadge;

    private Paint arrowPaint, strokePaint, fillPaint, dashPaint;

    /**
     * Name of the icon currently loaded into iconView. It is compared case-insensitively so that
     * loading and resizing are skipped when the name is unchanged.
     */
    private String lastIconName;

    public interface OnStepClickListener {

        /**
         * Receives the tapped node's point, or null when the tapped card holds no node;
         * PlaceholderStepView also reports null.
         */
        void onStepClick(Point point);
    }

    public StepView(Context context, OnStepClickListener l) {
        super(context);
        this.listener = l;

        setLayoutParams(new LayoutParams(ViewUtils.dp(136), ViewUtils.dp(96)));
        setBackgroundColor(Color.TRANSPARENT);

        setOnClickListener(this);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(11);
        titleView.setIncludeFontPadding(false);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxLines(1);
        // -1 is MATCH_PARENT, so the single-line, ellipsized title spans the full card width in a
        // 32 dp strip at the bottom.
        LayoutParams params = new LayoutParams(-1, ViewUtils.dp(32));
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_LEFT);
        addView(titleView, params);

        iconView = new ImageView(context);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dp(16);
        ViewCompat.setElevation(iconView, 2);
        addView(iconView, params);

        numberView = new TextView(context);
        // setTextAlignment exists only from API 17, so older devices keep the default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            numberView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        numberView.setTextSize(11);
        numberView.setTextColor(Color.parseColor("#202225"));
        params = new LayoutParams(ViewUtils.dp(24), ViewUtils.dp(16));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dp(4);
        params.leftMargin = ViewUtils.dp(8);
        addView(numberView, params);

        checkView = new ImageView(context);
        checkView.setVisibility(View.INVISIBLE);
        // The check icon is loaded only once; updateView later toggles its visibility and moves
        // its top margin.
        loadIcon(DrawableIds.CHECK_ICON, checkView);
        params = new LayoutParams(ViewUtils.dp(24), ViewUtils.dp(18));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = ViewUtils.dp(16);
        addView(checkView, params);

        noLabel = new TextView(context);
        noLabel.setVisibility(View.INVISIBLE);
        noLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        noLabel.setTextColor(Color.parseColor(activeColor));
        noLabel.setTextSize(10);
        params = new LayoutParams(-1, ViewUtils.dp(16));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(noLabel, params);

        valueView = new TextView(context);
        valueView.setVisibility(View.INVISIBLE);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextColor(Color.parseColor(activeColor));
        valueView.setTextSize(13);
        // This second call replaces the active colour set just above, so the value text is shown
        // in #333333.
        valueView.setTextColor(Color.parseColor("#333333"));
        params = new LayoutParams(-1, ViewUtils.dp(16));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dp(48);
        addView(valueView, params);

        modifiedBadge = new TextView(context);
        modifiedBadge.setText("MODIFIED");
        modifiedBadge.setTextColor(Color.WHITE);
        modifiedBadge.setTextSize(8);
        modifiedBadge.setGravity(Gravity.CENTER);
        modifiedBadge.setVisibility(View.INVISIBLE);
        {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(Color.parseColor(modifiedColor));
            int radius = ViewUtils.dp(8);
            // Radius pairs are top-left, top-right, bottom-right, bottom-left, so only the left
            // corners are rounded and the badge sits flush against the right edge.
            shape.setCornerRadii(new float[]{
                    radius, radius, 0, 0, 0, 0, radius, radius
            });
            modifiedBadge.setBackground(shape);
        }
        params = new LayoutParams(ViewUtils.dp(47), ViewUtils.dp(16));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dp(8);
        addView(modifiedBadge, params);

        dotBadge = new TextView(context);
        dotBadge.setVisibility(View.INVISIBLE);
        {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.parseColor(modifiedColor));
            // A 16 dp oval placed 33 dp from the right edge; unselected modified cards show it in
            // place of the MODIFIED badge.
            shape.setCornerRadius(ViewUtils.dp(8));
            dotBadge.setBackground(shape);
        }
        params = new LayoutParams(ViewUtils.dp(16), ViewUtils.dp(16));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = ViewUtils.dp(8);
        params.rightMargin = ViewUtils.dp(33);
        addView(dotBadge, params);

        // Added after the other children, so it is drawn over them and half-fades the whole card
        // when its node is dimmed.
        dimOverlay = new View(context);
        dimOverlay.setBackgroundColor(Color.parseColor("#fafafa"));
        dimOverlay.setAlpha(0.5f);
        dimOverlay.setVisibility(View.INVISIBLE);
        params = new LayoutParams(-1, -1);
        addView(dimOverlay, params);

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#01b768"));
        fillPaint.setStrokeWidth(ViewUtils.dp(1));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.parseColor("#FF8B2E"));
        arrowPaint.setStrokeWidth(ViewUtils.dp(1));
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeJoin(Paint.Join.ROUND);
        arrowPaint.setPathEffect(new CornerPathEffect(ViewUtils.dp(4)));

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setStrokeWidth(ViewUtils.dp(1));
        dashPaint.setColor(Color.parseColor("#9bc6e2"));
        dashPaint.setStyle(Paint.Style.STROKE);
        // Dashes 2 dp on and 2 dp off, used for the edges of the captured frame between its corner
        // marks.
        dashPaint.setPathEffect(new DashPathEffect(new float[] {
                ViewUtils.dp(2), ViewUtils.dp(2)
        }, 0));
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        strokePaint = new Paint();
        // Used for the split's branch lines and for the line above the icon, in the same orange as
        // the decoration's connectors.
        strokePaint.setColor(Color.parseColor(activeColor));
        strokePaint.setStrokeWidth(ViewUtils.dp(1));
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Every call first resets the badges, labels and title visibility, then turns on only what the
     * current node needs, so state shown for a previous node does not linger.
     */
    private void updateView() {
        if (stepObject == null) {
            // A null node only fades the card to alpha 0; the child views keep their last state,
            // and draw and onClick skip their node logic.
            setAlpha(0);
            return;
        }

        setAlpha(1);
        dimOverlay.setVisibility(stepObject.isDimmed() ? View.VISIBLE : View.INVISIBLE);
        modifiedBadge.setVisibility(View.INVISIBLE);
        dotBadge.setVisibility(View.INVISIBLE);
        noLabel.setVisibility(View.INVISIBLE);
        valueView.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.VISIBLE);

        setBackgroundColor(stepObject.isSelected() ? Color.WHITE : Color.TRANSPARENT);
        // Selected cards get a white background and elevation 20, so they stand out; all others
        // stay transparent and flat.
        ViewCompat.setElevation(this, stepObject.isSelected() ? 20 : 0);

        iconView.setVisibility(View.VISIBLE);
        numberView.setText(String.format("%d", stepObject.getNumber()));
        numberView.setVisibility(stepObject.isSelected() ? View.VISIBLE : View.INVISIBLE);

        String iconName = null;
        String stepTitle = null;

        // Step types 0 to 7 pick an icon and a title. Any other type leaves both null, giving an
        // empty title while the previously loaded icon stays in place.
        switch (stepObject.getStepType()) {
            case 0:
            case 1:
                // The captured icon is used only when the step is both selected and captured.
                iconName = stepObject.isSelected() && stepObject.isCaptured() ? DrawableIds.CAPTURED_ICON : DrawableIds.STEP_ICON;
                if (stepObject.isSelected()) {
                    stepTitle = stepObject.isCaptured() ? recaptureStepText : goToStepText;
                } else {
                    stepTitle = stepObject.getStepLabel();
                }
                break;
            case 2:
                iconName = DrawableIds.TOOLTIP_ICON;
                if (stepObject.isSelected()) {
                    stepTitle = stepObject.isCaptured() ? previewStepText : goToStepText;
                } else {
                    stepTitle = stepObject.getStepLabel();
                }
                break;
            case 3:
                iconName = DrawableIds.HOTSPOT_ICON;
                if (stepObject.isSelected()) {
                    stepTitle = stepObject.isCaptured() ? previewStepText : goToStepText;
                } else {
                    stepTitle = stepObject.getStepLabel();
                }
                break;
            case 4:
                iconName = DrawableIds.FORM_ICON;
                stepTitle = stepObject.isSelected() ? goToStepText : stepObject.getStepLabel();
                break;
            case 5:
                iconName = DrawableIds.SPLIT_ICON;
                stepTitle = stepObject.isSelected() ? goToSplitText : stepObject.getStepLabel();
                // An unselected split moves its label into valueView, 48 dp from the top. It shows
                // NO at the bottom and hides the normal title; draw then links the two with a
                // line.
                if (!stepObject.isSelected()) {
                    noLabel.setVisibility(View.VISIBLE);
                    noLabel.setText("NO");
                    valueView.setVisibility(View.VISIBLE);
                    valueView.setText(stepTitle);
                    titleView.setVisibility(INVISIBLE);
                }
                break;
            case 6:
                iconName = stepObject.isSelected() ? DrawableIds.PICKER_SELECTED_ICON : DrawableIds.PICKER_ICON;
                if (stepObject.isSelected()) {
                    stepTitle = stepObject.isCaptured() ? captureStepText : goToStepText;
                } else {
                    stepTitle = stepObject.getStepLabel();
                }
                break;
            case 7:
                // Type 7 takes its icon name straight from the node, so a null name there leaves
                // the current icon unchanged.
                iconName = stepObject.getIconName();
                stepTitle = stepObject.isSelected() ? previewCampaignText : stepObject.getStepLabel();
                break;
        }

        // Override takes precedence over every step type, replacing both the icon and the title
        // with the same rules as types 0 and 1, but with the override icon.
        if (stepObject.isOverride()) {
            iconName = (stepObject.isSelected() && stepObject.isCaptured()) ? DrawableIds.CAPTURED_ICON : DrawableIds.OVERRIDE_ICON;
            if (stepObject.isSelected()) {
                stepTitle = stepObject.isCaptured() ? recaptureStepText : goToStepText;
            } else {
                stepTitle = stepObject.getStepLabel();
            }
        }

        titleView.setText(stepTitle != null ? stepTitle : "");

        if (iconName != null && !iconName.equalsIgnoreCase(lastIconName)) {
            loadIcon(iconName, iconView);
            lastIconName = iconName;
            // The split icon is sized 24 dp square and every other icon 40 dp. The size changes
            // only when the icon name changes, which happens with the load.
            int edge = ViewUtils.dp(iconName.equalsIgnoreCase(DrawableIds.SPLIT_ICON) ? 24 : 40);
            {
                LayoutParams params = (LayoutParams) iconView.getLayoutParams();
                params.height = edge;
                params.width = edge;
            }
        }

        if (stepObject.isSelected() && !stepObject.isCaptured()) {
            checkView.setVisibility(VISIBLE);
            LayoutParams params1 = (LayoutParams) iconView.getLayoutParams();
            LayoutParams params2 = (LayoutParams) checkView.getLayoutParams();
            // Centres the check vertically on the icon. For example, an icon top margin of 16 dp,
            // icon height 40 dp and check height 18 dp give 16 + 20 - 9 = 27 dp.
            params2.topMargin = params1.topMargin + (params1.height / 2) - (params2.height / 2);
        } else {
            checkView.setVisibility(INVISIBLE);
            // A captured card needs draw to repaint its frame, so an invalidate is requested.
            if (stepObject.isCaptured()) invalidate();
        }

        if (stepObject.isModified()) {
            // Selected modified cards show the text badge; unselected ones show only the dot.
            if (stepObject.isSelected()) modifiedBadge.setVisibility(VISIBLE);
            else dotBadge.setVisibility(VISIBLE);
        }
    }

    /**
     * Icons are fetched by name through the shared ResourceCache instance rather than from
     * resource ids.
     */
    private void loadIcon(String name, ImageView target) {
        ResourceCache.getInstance().loadImage(name, target);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so everything below is painted on top of them, including
        // on top of the dim overlay.
        super.draw(canvas);

        // Selected cards and cards without a node get none of the extra graphics.
        if (stepObject == null || stepObject.isSelected()) return;

        // The node's stroke colour must be a string that Color.parseColor accepts; it is reapplied
        // on every frame because nodes can change.
        fillPaint.setColor(Color.parseColor(stepObject.getStrokeColor()));

        if (stepObject.getStepType() == 5) {
            // For a split, joins the NO label up to the value text. A second line runs from the
            // icon's right edge to the card's right edge, at the icon's mid height.
            canvas.drawLine(getWidth() >> 1,
                    noLabel.getY(),
                    getWidth() >> 1,
                    valueView.getY() + valueView.getHeight(),
                    strokePaint);
            canvas.drawLine(iconView.getX() + iconView.getWidth(),
                    iconView.getY() + (iconView.getHeight() >> 1),
                    getWidth(),
                    iconView.getY() + (iconView.getHeight() >> 1),
                    strokePaint);
        }
        // Uses the same y != 1 rule as the decoration's top tick, extending that tick from the
        // card's top edge down to the icon.
        if (stepObject.getPoint()!=null && stepObject.getPoint().y != 1) {
            canvas.drawLine(getWidth() >> 1,
                    0,
                    getWidth() >> 1,
                    iconView.getY(),
                    strokePaint);
        }
        if (stepObject.hasArrow()) {
            // Outline triangle pointing right at the icon. Its tip is 3 dp left of the icon at mid
            // height, and its base is 15 dp further left and 24 dp tall, with corners rounded by
            // the paint's CornerPathEffect.
            int x = ((int)iconView.getX()) - ViewUtils.dp(3),
                    y =((int)iconView.getY()) +( iconView.getHeight() / 2);
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(x, y);
            path.lineTo((x - ViewUtils.dp(15)), (y - ViewUtils.dp(12)));
            path.lineTo((x - ViewUtils.dp(15)), (y + ViewUtils.dp(12)));
            path.lineTo(x, y);
            path.close();
            canvas.drawPath(path, arrowPaint);
        }

        if (stepObject.isCaptured()) {
            // fillPaint is switched to stroke style here for the corner marks, and back to fill
            // before the solid arrow further down; the order of these changes matters.
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setPathEffect(new CornerPathEffect(ViewUtils.dp(8)));
            // Each corner mark is an L with 20 dp arms. The right and bottom marks are inset by 1
            // px so the stroke stays inside the card bounds.
            final int EDGE_SIZE = ViewUtils.dp(20);
            {
                Path path = new Path();
                path.moveTo(0, EDGE_SIZE);
                path.lineTo(0, 0);
                path.lineTo(EDGE_SIZE, 0);
                canvas.drawPath(path, fillPaint);

                path = new Path();
                path.moveTo(0, getHeight() - EDGE_SIZE);
                path.lineTo(0, getHeight() - 1);
                path.lineTo(EDGE_SIZE, getHeight() - 1);
                canvas.drawPath(path, fillPaint);

                path = new Path();
                path.moveTo(getWidth() - 1, EDGE_SIZE);
                path.lineTo(getWidth() - 1, 0);
                path.lineTo(getWidth() - EDGE_SIZE, 0);
                canvas.drawPath(path, fillPaint);

                path = new Path();
                path.moveTo(getWidth() - 1, getHeight() - EDGE_SIZE);
                path.lineTo(getWidth() - 1, getHeight() - 1);
                path.lineTo(getWidth() - EDGE_SIZE, getHeight() - 1);
                canvas.drawPath(path, fillPaint);
            }

            // Dashed segments fill each edge between the corner marks, completing the frame.
            canvas.drawLine(EDGE_SIZE, 0, getWidth() - EDGE_SIZE, 0, dashPaint);
            canvas.drawLine(EDGE_SIZE, getHeight() - 1, getWidth() - EDGE_SIZE, getHeight() - 1,
                    dashPaint);
            canvas.drawLine(0, EDGE_SIZE, 0, getHeight() - EDGE_SIZE, dashPaint);
            canvas.drawLine(getWidth() - 1, EDGE_SIZE, getWidth() - 1, getHeight() - EDGE_SIZE,
                    dashPaint);

            if (iconView != null) {
                fillPaint.setPathEffect(new CornerPathEffect(ViewUtils.dp(4)));
                fillPaint.setStyle(Paint.Style.FILL);
                // Solid triangle in the node's stroke colour. Its tip is 8 dp left of the icon,
                // and it is 16 dp deep and 24 dp tall.
                int x = ((int)iconView.getX()) - ViewUtils.dp(8),
                        y = ((int)iconView.getY()) + (iconView.getHeight() / 2);

                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(x, y);
                path.lineTo((x - ViewUtils.dp(16)), (y - ViewUtils.dp(12)));
                path.lineTo((x - ViewUtils.dp(16)), (y + ViewUtils.dp(12)));
                path.lineTo(x, y);
                path.close();
                canvas.drawPath(path, fillPaint);
            }
        }
    }

    public NodeItem getCurrentObject() {
        return stepObject;
    }

    @Override
    public void onClick(View v) {
        if (stepObject != null) {
            // A locked node is never marked visited. Because && binds tighter than ||, a type 7
            // node is marked only when it is not captured and its link type is not 1; every other
            // type is marked whenever it is unlocked.
            if (!stepObject.isLocked() && (stepObject.getStepType() != 7
                    || !stepObject.isCaptured() && stepObject.getLinkType() != 1)) {
                stepObject.setVisited(true);
            }
            updateView();
        }

        // The listener is called even when the card holds no node, and then receives null.
        if (listener != null) listener.onStepClick(stepObject !=null ? stepObject.getPoint() : null);
    }

    /**
     * Keeps the passed node itself, not a copy, and redraws from it at once; passing null hides
     * the card.
     */
    public void setObject(NodeItem currentObject) {
        stepObject = currentObject;

        updateView();
    }
}
