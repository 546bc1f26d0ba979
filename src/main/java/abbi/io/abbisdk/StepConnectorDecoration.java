/*
 * Draws the lines, ticks, curved turns, YES label, optional header text and dimming overlay that
 * join the items of a step-graph RecyclerView. On every frame onDraw walks the attached children.
 * A PlaceholderStepView is drawn from its ConnectorItem's connector type and arrow direction; a
 * StepView is drawn from its NodeItem's arrow direction, point and dimmed flag. The drawing
 * helpers then add geometry relative to the child's position, using arrowSize and headerHeight as
 * the shared units. getItemOffsets leaves gaps around each item, and the connectors are drawn into
 * those gaps. The text layouts are built in the constructor only when a non-null title is passed.
 */
package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

public class StepConnectorDecoration extends RecyclerView.ItemDecoration {

    /**
     * Set once from whether the constructor title was non-null; setTitle does not change it, so
     * header labels appear only if a title was given at construction.
     */
    private boolean hasTitle;
    /**
     * headerHeight (28 dp) is the distance below a cell's top at which horizontal connectors run.
     * labelOffset (72 dp) is how far above a first-row step the header labels start.
     */
    private int headerHeight, labelOffset;
    private StaticLayout titleLayout, revisionLayout, valueLayout, yesLayout;
    private Paint linePaint, overlayPaint;
    /**
     * Base unit of the connector geometry. Half of it is used for arc sizes and for the drop below
     * a cell. getItemOffsets gives each side arrowSize/2, so two neighbouring cells are arrowSize
     * apart, and a line starting at child.getX() - arrowSize reaches the previous cell's edge: 8
     * dp + 8 dp = 16 dp.
     */
    private int arrowSize = ViewUtils.dp(16);

    public StepConnectorDecoration(String title) {
        this.labelOffset = ViewUtils.dp(72);
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#ff9634"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ViewUtils.dp(1));
        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#fafafa"));
        overlayPaint.setAlpha(127);
        overlayPaint.setStyle(Paint.Style.FILL);
        this.headerHeight = ViewUtils.dp(28);
        this.hasTitle = title!=null;

        if (hasTitle) {
            buildTextLayouts(title);
        }
    }

    /**
     * Centres the title on the list width and clamps it to 0 when it is wider than the list; for
     * example, width 1080 and text 300 give left 390. The title sits 48 dp below y. The revision
     * label and the value share that left edge near the top, and the value is shifted right by the
     * label width plus 20 dp.
     */
    private void drawLabels(Canvas canvas, int width, int y) {
        int left = (width - (int)titleLayout.getPaint().measureText(titleLayout.getText().toString())) / 2;
        if (left < 0) left = 0;
        int top = y + ViewUtils.dp(48);
        canvas.save();
        canvas.translate(left, top);
        titleLayout.draw(canvas);
        canvas.restore();
        int labelWidth = (int)revisionLayout.getPaint().measureText(revisionLayout.getText().toString());
        top = y + ViewUtils.dp(10);
        canvas.save();
        canvas.translate(left, top);
        revisionLayout.draw(canvas);
        canvas.restore();
        left += labelWidth + ViewUtils.dp(20);
        top = y + ViewUtils.dp(8);
        canvas.save();
        canvas.translate(left, top);
        valueLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Type names outside the five cases draw nothing. The combined "_horizontal" types draw their
     * curve first and then the straight horizontal run, by calling this method again.
     */
    private void drawConnector(View child, String type, Canvas canvas) {
        switch (type) {
            case "horizontal": {
                // Runs arrowSize/2 below the child, from the gap on its left to its right edge.
                float startX = child.getX() - arrowSize;
                float startY = child.getY() + child.getHeight() + (arrowSize >> 1);
                float endX = child.getX() + child.getWidth();
                float endY = child.getY() + child.getHeight() + (arrowSize >> 1);
                canvas.drawLine(startX, startY, endX, endY, linePaint);
                break;
            }
            case "left": {
                // Starts at the horizontal centre. The path comes in from the right edge and bends
                // through a quarter arc, inside a rect arrowSize/2 wide and arrowSize tall.
                float startX = child.getX() + (child.getWidth() >> 1);
                float startY = child.getY() + child.getHeight() + (arrowSize >> 1);
                RectF arcRect = new RectF(startX, startY, startX + (arrowSize >> 1),
                        startY + arrowSize);
                Path path = new Path();
                path.moveTo(child.getX() + child.getWidth(),
                        child.getY() + child.getHeight() + (arrowSize >> 1));
                path.lineTo(startX + (arrowSize >> 1), startY);
                path.arcTo(arcRect, -90, -90);
                canvas.drawPath(path, linePaint);
                break;
            }
            case "right": {
                // Starts at the bottom centre and curves 0 to 90 degrees inside an arrowSize/2
                // square, then runs left to the gap beside the child at the same drop as the
                // horizontal line.
                float startX = child.getX() + (child.getWidth() >> 1);
                float startY = child.getY() + child.getHeight();
                RectF arcRect = new RectF(startX - (arrowSize >> 1), startY, startX,
                        startY + (arrowSize >> 1));
                Path path = new Path();
                path.moveTo(child.getX() + (child.getWidth() >> 1), child.getY() + child.getHeight());
                path.arcTo(arcRect, 0, 90);
                path.lineTo(child.getX() - arrowSize,
                        child.getY() + child.getHeight() + (arrowSize >> 1));
                canvas.drawPath(path, linePaint);
                break;
            }
            case "left_horizontal":
                drawConnector(child, "left", canvas);
                drawConnector(child, "horizontal", canvas);
                break;
            case "right_horizontal":
                drawConnector(child, "right", canvas);
                drawConnector(child, "horizontal", canvas);
                break;
        }
    }

    /**
     * Traces an elbow: along headerHeight from the left gap to just short of the centre, a quarter
     * arc turning downward, then straight down to 16 dp above the bottom. The YES label is drawn
     * there, shifted 8 dp left of the centre line.
     */
    private void drawDownConnector(View child, Canvas canvas) {
        Path path = new Path();
        path.moveTo(child.getX() - arrowSize, child.getY() + headerHeight);
        path.lineTo(child.getX() + (child.getWidth() >> 1) - (arrowSize >> 1),
                child.getY() + headerHeight);
        RectF arcRect = new RectF(child.getX() + (child.getWidth() >> 1) - (arrowSize >> 1),
                child.getY() + headerHeight, child.getX() + (child.getWidth() >> 1),
                child.getY() + headerHeight + (arrowSize >> 1));
        path.arcTo(arcRect, -90, 90);
        path.lineTo(child.getX() + (child.getWidth() >> 1),
                child.getY() + child.getHeight() - ViewUtils.dp(16));
        canvas.drawPath(path, linePaint);
        canvas.save();
        canvas.translate(child.getX() + (child.getWidth() >> 1) - ViewUtils.dp(8),
                child.getY() + child.getHeight() - ViewUtils.dp(16));
        yesLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Vertical stroke from the child's top centre up by arrowSize, through the bottom gap that
     * getItemOffsets leaves under the item above.
     */
    private void drawTopTick(View child, Canvas canvas) {
        Point startPoint = new Point((int) (child.getX() + (child.getWidth() / 2)),
                (int) (child.getY()));
        canvas.drawLine(startPoint.x, startPoint.y, startPoint.x, startPoint.y - arrowSize,
                linePaint);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        // The same offsets apply to every item: half an arrowSize on each side and a full
        // arrowSize below, which makes room for the drops and ticks drawn here.
        outRect.left = arrowSize / 2;
        outRect.right = arrowSize / 2;
        outRect.bottom = arrowSize;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // An ItemDecoration's onDraw paints before the item views, so everything here, the overlay
        // included, ends up beneath the cells.
        super.onDraw(c, parent, state);
        // Set when any visible step is dimmed; the overlay is then drawn once, after the loop.
        boolean dimmed = false;

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof PlaceholderStepView) {
                ConnectorItem item = ((PlaceholderStepView)child).getCurrentObject();

                // A connector type outside these cases draws no base line, but its arrow direction
                // below is still honoured.
                switch (item.getConnectorType()) {
                    case "horizontal": {
                        float startX = child.getX();
                        // Runs across the full width of the placeholder at headerHeight, then
                        // continues left into the gap through drawLeftTick.
                        float startY = child.getY() + headerHeight;
                        float endX = child.getX() + child.getWidth();
                        float endY = child.getY() + headerHeight;
                        c.drawLine(startX, startY, endX, endY, linePaint);
                        drawLeftTick(child, c);
                        break;
                    }
                    case "vertical":
                        c.drawLine(child.getX() + (child.getWidth() >> 1), child.getY(),
                                child.getX() + (child.getWidth() >> 1),
                                child.getY() + child.getHeight(), linePaint);
                        drawTopTick(child, c);
                        break;
                    case "horizontal_vertical":
                        drawDownConnector(child, c);
                        drawLeftTick(child, c);
                        break;
                }

                if (item.getArrowDirection() != null) {
                    drawConnector(child, item.getArrowDirection(), c);
                }
            } else if (child instanceof StepView) {
                StepView view = (StepView) child;
                NodeItem node = view.getCurrentObject();
                if (node == null) continue;

                if (node.getArrowDirection() != null) {
                    drawConnector(child, node.getArrowDirection(), c);
                }

                // Header labels are tied to steps whose point has y == 1, placed labelOffset above
                // that step's top.
                if (node.getPoint()!=null &&
                        node.getPoint().y == 1 && hasTitle) {
                    drawLabels(c, parent.getWidth(), (int)view.getY() - labelOffset);
                }

                if (node.isDimmed()) dimmed = true;

                // Normal connector
                if (node.getPoint() != null && node.getPoint().y != 1) drawTopTick(child, c);
            }
        }

        // Covers the whole canvas with #fafafa at alpha 127, roughly half, dimming the lines and
        // labels beneath the cells.
        if (dimmed) c.drawRect(new Rect(0, 0, c.getWidth(), c.getHeight()), overlayPaint);
    }

    /**
     * Horizontal stroke from the child's left edge at headerHeight, leftwards by arrowSize,
     * meeting the previous cell across the gap.
     */
    private void drawLeftTick(View child, Canvas c) {
        Point startPoint = new Point((int)(child.getX()), (int)(child.getY() + headerHeight));
        c.drawLine(startPoint.x, startPoint.y, startPoint.x - arrowSize, startPoint.y,
                linePaint);
    }

    /**
     * Each StaticLayout is given a width equal to its own text's measured width, truncated to int.
     * The parameter becomes the value shown next to the REVISION ID label, and the green line
     * holds the fixed hint text.
     */
    private void buildTextLayouts(String step1Title) {
        TextPaint tp = new TextPaint();
        tp.setAntiAlias(true);
        tp.setTextSize(ViewUtils.dp(14));
        tp.setColor(Color.parseColor("#01b768"));
        int textWidth = (int) (tp.measureText("Tap a step to edit the Walk-Thru"));
        titleLayout = new StaticLayout("Tap a step to edit the Walk-Thru", tp, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        tp = new TextPaint();
        tp.setAntiAlias(true);
        tp.setTextSize(ViewUtils.dp(11));
        tp.setColor(Color.parseColor("#466482"));
        textWidth = (int) (tp.measureText("REVISION ID:"));
        revisionLayout = new StaticLayout("REVISION ID:", tp, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        tp = new TextPaint();
        tp.setAntiAlias(true);
        tp.setTextSize(ViewUtils.dp(15));
        tp.setColor(Color.parseColor("#202225"));
        textWidth = (int) (tp.measureText(step1Title));
        valueLayout = new StaticLayout(step1Title, tp, textWidth, Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, false);

        tp = new TextPaint();
        tp.setAntiAlias(true);
        tp.setTextSize(ViewUtils.dp(10));
        tp.setColor(Color.parseColor("#ff9634"));
        textWidth = (int) (tp.measureText("YES"));
        yesLayout = new StaticLayout("YES", tp, textWidth, Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, false);
    }

    /**
     * Rebuilds only the green title layout with the same paint settings. The revision, value and
     * YES layouts and hasTitle stay unchanged.
     */
    public void setTitle(String title) {
        TextPaint tp = new TextPaint();
        tp.setAntiAlias(true);
        tp.setTextSize(ViewUtils.dp(14));
        tp.setColor(Color.parseColor("#01b768"));
        int textWidth = (int) (tp.measureText(title));
        titleLayout = new StaticLayout(title, tp, textWidth, Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, false);
    }
}
