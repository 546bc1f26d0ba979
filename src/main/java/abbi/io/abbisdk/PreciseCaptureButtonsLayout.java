/*
 * Pill-shaped horizontal bar of six borderless image buttons, kept in a map by string key and all
 * hidden at creation. Two setters drive them independently. setPreciseCaptureButtonsState picks
 * which of the x, start, greyed start and v buttons show, and setPreciseCaptureLevelsState picks
 * the level buttons. Clicks on x, start and v go to the BubbleHost set through
 * setPreciseCaptureListener; level clicks go to the LevelListener given at construction.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import androidx.core.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PreciseCaptureButtonsLayout extends LinearLayout {

    /**
     * These are the map keys. The two level keys share the prefix "level", which the state setters
     * use to split the buttons into two groups, so any new key with that prefix joins the level
     * group.
     */
    private static String levelUpKey = "levelUp";
    private static String levelDownKey = "levelDown";
    private static String startPreciseKey = "startPrecise";
    private static String startPreciseGreyedKey = "startPreciseGreyed";
    private static String xKey = "x";
    private static String vKey = "v";
    private HashMap<String, ImageButton> buttons;
    private BubbleHost preciseCaptureListener;
    private BubbleLayout.LevelListener levelListener;

    /**
     * sizeDp sets both the bar height and each square button's side; marginDp sets the side
     * margins inside a LinearLayout parent.
     */
    public PreciseCaptureButtonsLayout(Context context, BubbleLayout.LevelListener listener, int sizeDp, int marginDp) {
        super(context);

        this.buttons = new HashMap<>();
        int size = ViewUtils.dpToPx(sizeDp);
        this.levelListener = listener;

        // The bar itself takes no clicks or focus; only its buttons do.
        setClickable(false);
        setFocusable(false);
        // Width wraps the visible buttons, and GONE buttons take no space, so the pill grows and
        // shrinks with the state.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size);
        parms.leftMargin = ViewUtils.dpToPx(marginDp);
        parms.rightMargin = ViewUtils.dpToPx(marginDp);
        setLayoutParams(parms);
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                this.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                AbbiLog.error(e.getMessage());
            }
        }

        setOrientation(LinearLayout.HORIZONTAL);

        ViewCompat.setElevation(this, 12);

        GradientDrawable shadowDrawable = new GradientDrawable();
        // A corner radius of 100 px rounds the ends into a pill as long as the bar is at most 200
        // px tall.
        shadowDrawable.setCornerRadius(100);
        shadowDrawable.setColor(context.getResources().getColor(android.R.color.white));

        ViewUtils.setBackground(this, shadowDrawable);

        // One params object is shared by every button, so editing it changes all of them.
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(size, size);

        ImageButton xButton = new ImageButton(context);
        ResourceCache.getInstance().loadImage(DrawableIds.X_BUTTON, xButton);
        // Until setPreciseCaptureListener is called, taps on x, start and v do nothing.
        xButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preciseCaptureListener != null) {
                    preciseCaptureListener.onRelease();
                }
            }
        });
        this.buttons.put(PreciseCaptureButtonsLayout.xKey, xButton);
        addView(xButton);

        ImageButton startPrecise = new ImageButton(context);
        ResourceCache.getInstance().loadImage(DrawableIds.START_PRECISE, startPrecise);
        startPrecise.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preciseCaptureListener != null) {
                    preciseCaptureListener.onHide();
                }
            }
        });
        this.buttons.put(PreciseCaptureButtonsLayout.startPreciseKey, startPrecise);
        addView(startPrecise);

        ImageButton startPreciseGreyed = new ImageButton(context);
        ResourceCache.getInstance().loadImage(DrawableIds.START_PRECISE_GREYED, startPreciseGreyed);
        // The greyed start button has an empty handler, so it ignores taps.
        startPreciseGreyed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        this.buttons.put(PreciseCaptureButtonsLayout.startPreciseGreyedKey, startPreciseGreyed);
        addView(startPreciseGreyed);

        ImageButton levelDown = new ImageButton(context);
        ResourceCache.getInstance().loadImage(DrawableIds.LEVEL_DOWN, levelDown);
        levelDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (levelListener != null) {
                    levelListener.onLevelDown();
                }
            }
        });
        this.buttons.put(PreciseCaptureButtonsLayout.levelDownKey, levelDown);
        addView(levelDown);

        ImageButton levelUp = new ImageButton(context);
        ResourceCache.getInstance().loadImage(DrawableIds.LEVEL_UP, levelUp);
        levelUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (levelListener != null) {
                    levelListener.onLevelUp();
                }
            }
        });
        this.buttons.put(PreciseCaptureButtonsLayout.levelUpKey, levelUp);
        addView(levelUp);

        ImageButton vButton = new ImageButton(context);
        ResourceCache.getInstance().loadImage(DrawableIds.V_BUTTON, vButton);
        vButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preciseCaptureListener != null) {
                    preciseCaptureListener.onInit();
                }
            }
        });
        this.buttons.put(PreciseCaptureButtonsLayout.vKey, vButton);
        addView(vButton);

        // Styling walks the map, whose iteration order is unspecified; that does not matter here
        // because the addView calls above fix the on-screen order. Removing each button's default
        // background leaves only the bar's pill behind the icons.
        Iterator it = this.buttons.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            ImageButton button = (ImageButton) pair.getValue();
            button.setScaleType(ImageView.ScaleType.CENTER);

            button.setLayoutParams(buttonLayout);
            button.setBackgroundResource(0);
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the non-level buttons for one state: 8 shows start; 9 shows greyed start and x; 10
     * shows greyed start; 11 shows x and v. Any other value hides them all. A non-zero value also
     * makes the bar visible, while 0 leaves the bar's visibility as it was; neither setter ever
     * hides the bar itself.
     */
    public void setPreciseCaptureButtonsState(int preciseCaptureButtonState) {


        if (preciseCaptureButtonState != 0) {
            this.setVisibility(View.VISIBLE);
        }

        // Level buttons are managed separately
        Iterator it = this.buttons.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String stringPairKey = (String) pair.getKey();
            if (!stringPairKey.startsWith("level")) {
                ((ImageButton) pair.getValue()).setVisibility(View.GONE);
            }

        }

        // These lookups by key cannot miss, because the constructor stores all six buttons.
        switch (preciseCaptureButtonState) {
            case 8:
                this.buttons.get(PreciseCaptureButtonsLayout.startPreciseKey).setVisibility(View.VISIBLE);
                break;
            case 9:
                this.buttons.get(PreciseCaptureButtonsLayout.startPreciseGreyedKey).setVisibility(View.VISIBLE);
                this.buttons.get(PreciseCaptureButtonsLayout.xKey).setVisibility(View.VISIBLE);
                break;
            case 10:
                this.buttons.get(PreciseCaptureButtonsLayout.startPreciseGreyedKey).setVisibility(View.VISIBLE);
                break;
            case 11:
                this.buttons.get(PreciseCaptureButtonsLayout.xKey).setVisibility(View.VISIBLE);
                this.buttons.get(PreciseCaptureButtonsLayout.vKey).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows the level buttons for one state: 5 shows up; 6 shows up and down; 7 shows down. Any
     * other value hides both, and every value except 4 also makes the bar visible. For example, 6
     * followed by 4 leaves both level buttons hidden and the bar's visibility unchanged.
     */
    public void setPreciseCaptureLevelsState(int levelButtonState) {

        Iterator it = this.buttons.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String stringPairKey = (String) pair.getKey();
            if (stringPairKey.startsWith("level")) {
                ((ImageButton) pair.getValue()).setVisibility(View.GONE);
            }

        }

        if (levelButtonState != 4) {
            this.setVisibility(View.VISIBLE);
        }
        switch (levelButtonState) {
            case 5:
                this.buttons.get(PreciseCaptureButtonsLayout.levelUpKey).setVisibility(View.VISIBLE);
                break;
            case 6:
                this.buttons.get(PreciseCaptureButtonsLayout.levelUpKey).setVisibility(View.VISIBLE);
                this.buttons.get(PreciseCaptureButtonsLayout.levelDownKey).setVisibility(View.VISIBLE);
                break;
            case 7:
                this.buttons.get(PreciseCaptureButtonsLayout.levelDownKey).setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setPreciseCaptureListener(BubbleHost listener) {
        this.preciseCaptureListener = listener;
    }
}
