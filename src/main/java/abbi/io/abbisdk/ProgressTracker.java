/*
 * Draws a progress bar by hand: one cell per step, a marker with a downward pointer over the
 * current step, the total count at the end and a close button box on the right. setData stores the
 * steps and indices and calls updateProgress. updateProgress sizes the cells, decides whether they
 * overflow, and rebuilds cellRects and cellStates. It then places the marker at once or animates
 * it, and on overflow the cells too. onDraw paints from these fields in a fixed back-to-front
 * order, and the drawing methods share paints, so each sets its color before drawing.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ProgressTracker extends View {
    /**
     * Each size is computed once through ViewUtils.dp when the class is initialized; they are
     * ints, so halving them below is integer division.
     */
    private static final int CELL_SPACING = ViewUtils.dp(12);
    private static final int MARKER_WIDTH = ViewUtils.dp(34);
    private static final int BAR_HEIGHT = ViewUtils.dp(20);
    private static final int SEPARATOR_LENGTH = ViewUtils.dp(10);
    private static final int TRIANGLE_HEIGHT = ViewUtils.dp(7);
    private static final int DOCK_HEIGHT = ViewUtils.dp(16);
    private static final int LABEL_TEXT_SIZE = ViewUtils.dp(15);
    private static final int CLOSE_BUTTON_WIDTH = ViewUtils.dp(50);
    private List<PromotionStep> steps;
    private Paint cellPaint, highlightPaint, currentStepPaint, separatorPaint, textPaint, dotPaint, badgePaint, flagPaint;
    private int stepCount, currentStep, variant, top;
    /**
     * Status of each step, rebuilt together with cellRects by computeCellRects; index i matches
     * steps.get(i).
     */
    private ArrayList<Integer> cellStates;
    private ArrayList<RectF> cellRects;
    private float scrollX = 0;
    private float markerX;
    private float cellWidth;
    private float separatorY;
    /**
     * -1 means not yet measured; computeCellRects fills it once after each reset, and only when
     * the cells overflow.
     */
    private float overflowOffset;
    private boolean collapsed;
    private boolean overflow;
    /**
     * -1 after reset, meaning the next updateProgress adopts the current step without animating.
     */
    private int lastStep;
    private int inset = 0;
    private Boolean isExpanded = true;
    private Boolean showsStartEdge = false;
    private BitmapHolder collapseIcon;
    private BitmapHolder expandIcon;

    public ProgressTracker(Context context) {
        super(context);
        collapseIcon = new BitmapHolder();
        expandIcon = new BitmapHolder();
        init();
    }

    /**
     * Returns the baseline that vertically centers text in bounds; ascent is negative, so with
     * centerY 30, ascent -14 and descent 4 the result is 30 - (-10 / 2) = 35.
     */
    private int textBaseline(RectF bounds) {
        return (int) (bounds.centerY() - ((textPaint.descent() + textPaint.ascent()) / 2));
    }

    private void drawTrackBackground(Canvas canvas) {
        final Paint basePaint = cellPaint;
        if (variant > 0) {
            basePaint.setColor(Color.parseColor(ThemeColors.mutedPinkColor));
        } else {
            basePaint.setColor(Color.parseColor(ThemeColors.greenColor));
        }
        applyShadow(basePaint, 1, 0, 0);
        canvas.drawRect(new RectF(inset, top, getScreenWidth() - inset, top + BAR_HEIGHT), basePaint);
    }

    /**
     * Builds a triangle hanging below the bar: from the marker's left edge down to a tip
     * TRIANGLE_HEIGHT below its center, then back up to its right edge.
     */
    private void drawPointer(Canvas canvas, float currentStepStartX, float currentStepEndX) {
        Path shape = new Path();
        shape.setFillType(Path.FillType.EVEN_ODD);
        float pointerY = top + BAR_HEIGHT;
        shape.moveTo(currentStepStartX, pointerY);
        shape.lineTo(currentStepStartX + MARKER_WIDTH / 2, pointerY + TRIANGLE_HEIGHT);
        shape.lineTo(currentStepEndX, pointerY);
        shape.lineTo(currentStepStartX, pointerY);
        shape.close();
        final Paint shadowPaint = currentStepPaint;
        applyShadow(shadowPaint, 2, 0, 2);
        canvas.drawPath(shape, shadowPaint);
    }

    private void drawDockedButton(Canvas canvas, float currentStepStartX, float currentStepEndX, Paint paint) {
        try {
            Path shape = new Path();
            shape.setFillType(Path.FillType.EVEN_ODD);
            float pointerY = top + BAR_HEIGHT;
            shape.moveTo(currentStepStartX, pointerY);
            // The curve bends toward a control point DOCK_HEIGHT below the bar, halfway across the
            // close button, giving a rounded tab under the box.
            shape.cubicTo(currentStepStartX, pointerY, currentStepStartX + CLOSE_BUTTON_WIDTH / 2, pointerY + DOCK_HEIGHT, currentStepEndX, pointerY);
            shape.lineTo(currentStepStartX, pointerY);
            shape.close();
            applyShadow(paint, 2, 0, 2);
            canvas.drawPath(shape, paint);
        } catch (Exception e) {
            AbbiLog.error("drawDockedButton failed " +  e.getMessage());
        }
    }

    private void drawCloseButton(Canvas canvas, Paint paint) {
        try {
            // Fills the CLOSE_BUTTON_WIDTH wide box at the right end of the bar, ending inset
            // pixels before the screen edge.
            canvas.drawRect(new RectF(getScreenWidth() - inset - CLOSE_BUTTON_WIDTH, top, getScreenWidth() - inset, top + BAR_HEIGHT), paint);
            Bitmap bitmap;
            RectF iconRect;
            float iconX = getScreenWidth() - inset - CLOSE_BUTTON_WIDTH + ViewUtils.dp(18);
            // When expanded, the docked tab is drawn below the box and expandIcon is shown at 16
            // dp. Otherwise collapseIcon is shown at 14 dp, further right and higher. The icon is
            // skipped while its holder has no bitmap.
            if (isExpanded) {
                float iconY = BAR_HEIGHT / 3;
                iconRect = new RectF(iconX, iconY, iconX + ViewUtils.dp(16), iconY + ViewUtils.dp(16));
                drawDockedButton(canvas, getScreenWidth() - inset - CLOSE_BUTTON_WIDTH, getScreenWidth() - inset, paint);
                bitmap = expandIcon.getBitmap();

            } else {
                iconX = getScreenWidth() - inset - CLOSE_BUTTON_WIDTH + ViewUtils.dp(22);
                float iconY = BAR_HEIGHT / 5;
                iconRect = new RectF(iconX, iconY, iconX + ViewUtils.dp(14), iconY + ViewUtils.dp(14));
                bitmap = collapseIcon.getBitmap();
            }
            if (bitmap != null)
                canvas.drawBitmap(bitmap, null, iconRect, paint);
        } catch (Exception e) {
            AbbiLog.error("Failed creating close circle. message: %s. ",  e.getMessage());
        }
    }

    private void drawEndCap(Canvas canvas, Paint paint, float left) {

        // A 50 px wide rectangle centered on left; the 90 px corner radius makes it a pill, and
        // whatever is drawn over its inner half afterwards leaves only the rounded outer end
        // showing.
        RectF endCap = new RectF(left - 25, top, left + 25, top + BAR_HEIGHT);
        canvas.drawRoundRect(endCap, 90, 90, paint);
    }

    private void applyShadow(Paint targetPaint, float depth, float offsetX, float offsetY) {
        // Each call also sets the whole view's layer type to hardware with targetPaint; the shadow
        // color is a translucent black.
        targetPaint.setShadowLayer(depth, offsetX, offsetY, Color.parseColor("#80000000"));
        setLayerType(View.LAYER_TYPE_HARDWARE, targetPaint);
    }

    /**
     * Two neighboring cells count as connected when both steps report isActive2, so the first cell
     * never does.
     */
    private boolean isConnected(int index) {
        return index > 0 && steps.get(index-1).isActive2() && steps.get(index).isActive2();
    }

    private void drawCells(Canvas canvas) {
        try {
            dotPaint.setColor(Color.parseColor(ThemeColors.yellowColor));
            badgePaint.setColor(Color.DKGRAY);
            int dotWidth = ViewUtils.dp(5);
            for (int i = 0; i < stepCount; i++) {
                // cellStates can be shorter than stepCount if computeCellRects stopped on an
                // exception; in that case the previous color is kept.
                if (i < cellStates.size()) {
                    setCellColor(cellStates.get(i));
                }
                RectF cellRect = cellRects.get(i);
                Paint paintToUse = i == currentStep ? highlightPaint : cellPaint;
                // cellPaint still carries the shadow given by drawTrackBackground, so every cell
                // except the current one drops it.
                if (i != currentStep) {
                    paintToUse.clearShadowLayer();
                }
                // After toggleDocked sets showsStartEdge, the first cell gets a rounded left end;
                // the cap is drawn first so the cell rectangle covers its right half.
                if (showsStartEdge && i == 0) {
                    drawEndCap(canvas, paintToUse, cellRect.left);
                }
                canvas.drawRect(cellRect, paintToUse);
                // Only non-current cells get indicators: a yellow dot for slide steps, a dark gray
                // dot for banner steps and a right-pointing triangle for automation. The dot
                // radius is 5 dp, capped at the cell width.
                if (i != currentStep && steps.get(i).isSlideStep()) {
                    canvas.drawCircle(cellRect.centerX(), cellRect.centerY(), dotWidth < cellRect.width() ? dotWidth : cellRect.width(), dotPaint);
                }

                if (i != currentStep && steps.get(i).isBannerStep()) {
                    canvas.drawCircle(cellRect.centerX(), cellRect.centerY(), dotWidth < cellRect.width() ? dotWidth : cellRect.width(), badgePaint);
                }

                if (i != currentStep && steps.get(i).isAutomationEnabled()) {
                    Path triangle = new Path();
                    triangle.setFillType(Path.FillType.EVEN_ODD);
                    triangle.moveTo(cellRect.centerX() - dotWidth / 2, cellRect.centerY() - dotWidth);
                    triangle.lineTo(cellRect.centerX() + dotWidth, cellRect.centerY());
                    triangle.lineTo(cellRect.centerX() - dotWidth / 2, cellRect.centerY() + dotWidth);
                    triangle.lineTo(cellRect.centerX() - dotWidth / 2, cellRect.centerY() - dotWidth);
                    triangle.close();
                    canvas.drawPath(triangle, flagPaint);
                }
            }

            // A copy of cellPaint at 90% alpha colors the right end cap and the close button, so
            // the shared paint stays unchanged; it keeps whatever color the last cell set.
            Paint paint = new Paint(cellPaint);
            paint.setColor(ViewUtils.withAlpha(cellPaint.getColor(), 0.9f));
            drawEndCap(canvas, paint, getScreenWidth() - inset);

            drawCloseButton(canvas, paint);

        } catch (Exception e) {
            AbbiLog.error("Draw progress tracker cells error: " + e.getLocalizedMessage());
        }
    }

    private boolean needsSeparator(int i) {
        try {
            // Cell i gets a short divider only if it is not the first, not the current one or the
            // one after it, and neither it nor the previous step is isActive2. Any exception, such
            // as an index past steps, means no divider.
            return i != 0 && i != currentStep && i != currentStep + 1 && !steps.get(i).isActive2() && !steps.get(i-1).isActive2();
        } catch (Exception e) {
            AbbiLog.error("Draw progress tracker separator error: " + e.getLocalizedMessage());
            return false;
        }
    }

    private void drawSeparators (Canvas canvas) {
        try {
            for (int i = 0; i < cellRects.size(); i++) {
                if (needsSeparator(i)) {
                    float x = cellRects.get(i).left;
                    canvas.drawLine(x, separatorY, x, separatorY + SEPARATOR_LENGTH, separatorPaint);
                }
                if (i == cellRects.size() - 1) {
                    float x = cellRects.get(i).right;
                    canvas.drawLine(x, top, x, top + BAR_HEIGHT, separatorPaint);
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Draw progress tracker separator error: " + e.getLocalizedMessage());
        }
    }

    private void drawCurrentStep(Canvas canvas) {
        // The color is set again here because drawEndArea, which runs just before, may have
        // recolored the same currentStepPaint.
        setCurrentStepColor(currentStepPaint);
        canvas.drawRect(markerX, top, markerX + MARKER_WIDTH, top + BAR_HEIGHT, currentStepPaint);
        drawPointer(canvas, markerX, markerX + MARKER_WIDTH);
        if (!collapsed) {
            drawCurrentStepNumber(canvas);
        }
    }

    private void init() {
        initPaints();
        ResourceCache.getInstance().loadImage(DrawableIds.COLLAPSE_ICON, collapseIcon);
        ResourceCache.getInstance().loadImage(DrawableIds.EXPAND_ICON, expandIcon);
        top = 0;
        separatorY = top +ViewUtils.dp(5);
        reset();
    }

    private void drawCurrentStepNumber(Canvas canvas) {
        try {
            // The number shown is one-based, so currentStep 0 displays 1.
            String text = Integer.toString(currentStep+1);
            if (cellRects != null && currentStep < cellRects.size()) {
                RectF cell = cellRects.get(currentStep);
                float x = markerX + MARKER_WIDTH / 2;
                // The baseline comes from the cell's rect; every cell shares the marker's top and
                // height, so the number centers vertically in the marker.
                float y = textBaseline(cell);
                // Slide steps draw the number in dotPaint, whose color depends on variant, instead
                // of the white textPaint.
                if (steps.get(currentStep).isSlideStep()) {
                    if (variant > 0 && currentStep < cellStates.size()){
                        dotPaint.setColor(Color.parseColor(ThemeColors.yellowColor));
                    } else {
                        dotPaint.setColor(Color.parseColor(ThemeColors.greenAltColor));
                    }
                    canvas.drawText(text, x, y, dotPaint);
                } else {
                    canvas.drawText(text, x,  y, textPaint);
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    private void updateProgress() {
        try {
            collapsed = false;
            // All operands are ints, so the width is truncated before it becomes a float. With a
            // 1080 px screen, a 150 px close button, no inset and 7 steps, (1080 - 150) / 7 = 132.
            // A stepCount of 0 throws here, and the update is logged and dropped.
            cellWidth = (getScreenWidth() - CLOSE_BUTTON_WIDTH - (inset * 2)) / stepCount;
            // checkOverflow reads cellWidth and computeCellRects reads overflow, so these steps
            // must run in this order.
            checkOverflow();
            computeCellRects();
            // After reset, lastStep is -1 and takes the current step, so the marker jumps straight
            // there; only a later change of step animates.
            if (lastStep == -1)
                lastStep = currentStep;
            if (lastStep != currentStep) {
                animateToStep();
                lastStep = currentStep;
            } else {
                setCurrentStepColor(highlightPaint);
                updateMarkerPosition();
            }
        } catch (Exception e){
            AbbiLog.error("Could not update progress tracker view: " + e.getLocalizedMessage());
        }
    }

    private void drawTotalLabel(Canvas canvas) {
        final String text = Integer.toString(stepCount);
        // Without overflow the total is written in the last cell; with overflow a separate end
        // area is painted at the right screen edge and the total goes there.
        final RectF rect = overflow ? drawEndArea(canvas) : cellRects.get(cellRects.size() - 1);
        canvas.drawText(text, rect.centerX(), textBaseline(rect), textPaint);
    }

    private RectF drawEndArea(Canvas canvas) {
        final Paint basePaint = currentStepPaint;
        if (variant > 0) {
            basePaint.setColor(Color.parseColor(ThemeColors.darkPinkColor));
        } else {
            basePaint.setColor(Color.parseColor(ThemeColors.greenAltColor));
        }
        int screenWidth = getScreenWidth();
        final RectF endArea = new RectF(screenWidth - MARKER_WIDTH, top, screenWidth, top + BAR_HEIGHT);
        canvas.drawRect(endArea, basePaint);
        return endArea;
    }

    private void updateMarkerPosition() {
        try {
            // Centers the marker on the current cell. At step 0 with cells narrower than the
            // marker, it is pinned to 0 instead: a cell centered at 40 with a 102 px marker would
            // give 40 - 51 = -11. An index out of range is logged and the marker stays put.
            markerX = (currentStep == 0 && cellWidth < MARKER_WIDTH ? 0 : cellRects.get(currentStep).centerX() - MARKER_WIDTH / 2);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    private int getScreenWidth() {
        try {
            return ViewUtils.getScreenSize().x;
        } catch (Exception e){
            AbbiLog.error("Could not get screen width: " + e.getLocalizedMessage());
            return 0;
        }
    }

    private void checkOverflow() {
        overflow = false;
        try {
            int totalCellSpacing = (stepCount-1) * CELL_SPACING;
            // Overflow means either the minimum spacing for every step plus the marker is wider
            // than the screen, or the total-count text does not fit in a cell less 2 px. For
            // example, 30 steps at 36 px spacing with a 102 px marker need 29 * 36 + 102 = 1146
            // px.
            if (((float)totalCellSpacing + MARKER_WIDTH > getScreenWidth())) {
                overflow = true;
            } else {
                float endAreaTextWidth = textPaint.measureText(Integer.toString(stepCount));
                if (endAreaTextWidth > cellWidth - 2) {
                    overflow = true;
                }
            }
        } catch (Exception e){
            AbbiLog.error("Could not get progress tracker overlay data: " + e.getLocalizedMessage());
            overflow = false;
        }
    }

    private void computeCellRects() {
        try {
            int screenWidth = getScreenWidth();
            cellRects = new ArrayList<>();
            cellStates = new ArrayList<>();
            float currentCellX = scrollX;
            for (int i = 0; i < stepCount; i++) {
                // When overflowing, the current cell is widened to MARKER_WIDTH and the others
                // keep cellWidth; any right edge past the screen is clamped to it.
                float currentCellRight = overflow && i == currentStep ? currentCellX + MARKER_WIDTH : currentCellX + cellWidth;
                if (currentCellRight > screenWidth)
                    currentCellRight = screenWidth;

                // leave a one pixel gap between two connected cells
                if (isConnected(i)) currentCellX++ ;
                cellRects.add(new RectF(currentCellX, top, currentCellRight, top + BAR_HEIGHT));
                cellStates.add(steps.get(i).getStatus());
                currentCellX = currentCellRight;
            }
            // Measured once per reset as the final x minus the screen width; animateToStep spreads
            // it over stepCount - 1 steps to scroll the cells.
            if (overflow && overflowOffset == -1) {
                overflowOffset = currentCellX - getScreenWidth();
            }
        } catch (Exception e){
                AbbiLog.error("Could not update progress tracker cells data: " + e.getLocalizedMessage());
        }
    }

    private void animateToStep() {
        try {
            // These names only serve as keys for getAnimatedValue, because the animator has no
            // target object.
            PropertyValuesHolder currentHolder = PropertyValuesHolder.ofFloat("currentStepStartX", markerX, cellRects.get(currentStep).centerX() - MARKER_WIDTH / 2);
            PropertyValuesHolder cellsHolder = PropertyValuesHolder.ofFloat("cellStartX", scrollX, scrollX - overflowOffset / (stepCount -1));
            ValueAnimator animator = new ValueAnimator();
            if (overflow){
                animator.setValues(currentHolder, cellsHolder);
            } else {
                animator.setValues(currentHolder);
            }
            animator.setDuration(500);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (overflow){
                        scrollX = (float) animation.getAnimatedValue("cellStartX");
                        // Each frame moves the first cell and rebuilds every rect from the new
                        // scrollX.
                        computeCellRects();
                    }
                    markerX = (float) animation.getAnimatedValue("currentStepStartX");
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setCurrentStepColor(highlightPaint);
                    invalidate();
                }
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // A step whose status is 0 starts with the plain cell color in the highlight,
                    // and the end listener then switches it to the current-step color.
                    if (currentStep < cellStates.size() && cellStates.get(currentStep) == 0) {
                        highlightPaint.setColor(cellPaint.getColor());
                    }
                }
            });
            animator.start();
        } catch (Exception e) {
            AbbiLog.error("Could not init progress tracker animations: " + e.getLocalizedMessage());
        }
    }

    private void initPaints() {
        initBasePaint();
        initCurrentPaint();
        initHighlightPaint();
        initSeparatorPaint();
        initTextPaints();
    }

    private void initBasePaint() {
        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setAntiAlias(true);
        cellPaint.setStrokeWidth(1f);
    }

    private void initCurrentPaint() {
        currentStepPaint = new Paint();
        currentStepPaint.setStyle(Paint.Style.FILL);
        currentStepPaint.setAntiAlias(true);
        currentStepPaint.setStrokeWidth(1f);
        currentStepPaint.setColor(Color.parseColor(ThemeColors.greenAltColor));
        applyShadow(currentStepPaint, 5f, 0, 0);
    }

    private void initHighlightPaint() {
        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(1f);
        highlightPaint.setColor(Color.parseColor(ThemeColors.greenAltColor));
    }

    private void initSeparatorPaint() {
        separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor(ThemeColors.whiteColor));
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(1f);
    }

    private void initTextPaints() {
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor(ThemeColors.whiteColor));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(LABEL_TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dotPaint = new Paint();
        dotPaint.setColor(Color.parseColor(ThemeColors.greenAltColor));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setTextSize(LABEL_TEXT_SIZE);
        dotPaint.setTextAlign(Paint.Align.CENTER);
        badgePaint = new Paint();
        badgePaint.setColor(Color.parseColor(ThemeColors.greenAltColor));
        badgePaint.setStyle(Paint.Style.FILL);
        badgePaint.setTextSize(LABEL_TEXT_SIZE);
        badgePaint.setTextAlign(Paint.Align.CENTER);
        flagPaint = new Paint();
        flagPaint.setColor(Color.parseColor(ThemeColors.deepBlueColor));
        flagPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * With variant above 0, status 0, status 1 and status 2 or 3 each pick a pink shade, and any
     * other status keeps cellPaint's previous color; otherwise every cell is green.
     */
    private void setCellColor(int state) {
        if (variant > 0) {
            switch (state) {

                case 0:
                    cellPaint.setColor(Color.parseColor(ThemeColors.mutedPinkColor));
                    break;
                case 1:
                    cellPaint.setColor(Color.parseColor(ThemeColors.redPinkColor));
                    break;
                case 2:
                case 3:
                    cellPaint.setColor(Color.parseColor(ThemeColors.lightPinkColor));
                    break;
            }
        } else {
            cellPaint.setColor(Color.parseColor(ThemeColors.greenColor));
        }
    }

    private void setCurrentStepColor(Paint paint) {
        try {
            // With variant above 0 the color follows the current step's status; otherwise it
            // follows the step type: yellow for slide, dark gray for banner, else the alternate
            // green. An index out of range leaves the color unchanged.
            if (variant > 0 && currentStep < cellStates.size()) {
                switch (cellStates.get(currentStep)) {
                    case 0:
                        paint.setColor(Color.parseColor(ThemeColors.darkPinkColor));
                        break;
                    case 1:
                        paint.setColor(Color.parseColor(ThemeColors.redPinkColor));
                        break;
                    case 2:
                    case 3:
                        paint.setColor(Color.parseColor(ThemeColors.lightPinkColor));
                        break;
                }
            } else if (currentStep < steps.size()) {
                if (steps.get(currentStep).isSlideStep()) {
                    paint.setColor(Color.parseColor(ThemeColors.yellowColor));
                } else if (steps.get(currentStep).isBannerStep()) {
                    paint.setColor(Color.DKGRAY);
                } else {
                    paint.setColor(Color.parseColor(ThemeColors.greenAltColor));
                }
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    /**
     * Switches between inset 0 with isExpanded set and no start cap, and a 20 dp inset with a
     * rounded start cap and no docked tab. scrollX follows the inset so the first cell starts
     * after it, and then the cells are recomputed.
     */
    public void toggleDocked() {
        if (inset == 0) {
            inset = ViewUtils.dp(20);
            isExpanded = false;
            showsStartEdge = true;
        } else {
            inset = 0;
            isExpanded = true;
            showsStartEdge = false;
        }
        scrollX = inset;
        updateProgress();
        invalidate();
    }

    public void setData(CaptureState data) {
        try {
            // Reads the step count from getHeight, the zero-based current index from getWidth and
            // the variant from getCount; a null data is caught and logged.
            stepCount = data.getHeight();
            currentStep = data.getWidth();
            steps = data.getSteps();
            variant = data.getCount();
            updateProgress();
        } catch (Exception e){
           AbbiLog.error("Could not update progress tracker data: " + e.getLocalizedMessage());
        }
    }

    /**
     * Puts the sentinels back without recomputing or redrawing; the next updateProgress starts
     * from them.
     */
    public void reset() {
        scrollX = inset;
        markerX = -1;
        overflowOffset = -1;
        lastStep = -1;
        overflow = false;
    }

    public void toggleCollapsed() {
        collapsed = !collapsed;
        invalidate();
    }

    /**
     * Sets collapsed to false whatever it was, so the step number shows again.
     */
    public void collapse() {
        collapsed = false;
        invalidate();
    }

    public int getEndX() {
        return getScreenWidth() - inset;
    }

    /**
     * Adds DOCK_HEIGHT only when expanded, matching the tab that drawDockedButton paints below the
     * close button box.
     */
    public int getEndY() {
        return isExpanded ? top + BAR_HEIGHT + DOCK_HEIGHT : top + BAR_HEIGHT;
    }

    public int getStartX() {
        return getScreenWidth() - inset - CLOSE_BUTTON_WIDTH;
    }

    public int getStartY() {
        return top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until data gives at least one step; each later call paints over the
        // earlier ones, so the marker ends up on top.
        if (stepCount > 0) {
            drawTrackBackground(canvas);
            drawCells(canvas);
            drawSeparators(canvas);
            drawTotalLabel(canvas);
            drawCurrentStep(canvas);
        }
    }
}
