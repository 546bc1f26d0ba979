/*
 * Builds the editing variant of the promotion overlay: a bar titled EDITING with a pink round icon
 * and two actions, discard and save. Each action hides the panel first and then tells the
 * EditingListener, so the listener runs with the panel already hidden. Callers can pick the
 * current step at once with selectStep. They can also use showAtStep, which delays both the
 * showing and the selection and runs them on the main thread.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class EditingPanel extends PromotionOverlay {

    public interface EditingListener extends OverlayListener {

        public void onSaveAllEdits();

        public void onDiscardEdits();
    }

    /**
     * Kept apart from the listener handed to the superclass so the save and discard callbacks can
     * be reached through their own type. It may be null, and both click handlers check for that
     * before calling it.
     */
    private EditingListener editingListener;

    public EditingPanel(Context context, WMPromotionObject promotion, final EditingListener listener)
    {
        super(context, promotion, listener);
        editingListener = listener;

        List<BaseBarView.ActionItem> actions = new ArrayList<>();
        actions.add(new BaseBarView.ActionItem("DISCARD EDITS", DrawableIds.discardEditsIcon, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hide();
                if (editingListener != null)
                {
                    editingListener.onDiscardEdits();
                }
            }
        }));

        actions.add(new BaseBarView.ActionItem("SAVE ALL EDITS", DrawableIds.saveEditsIcon, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hide();
                if (editingListener != null)
                {
                    editingListener.onSaveAllEdits();
                }
            }
        }));

        // Both items must be in the list before this call, since the layout is built from it here.
        // The container is then added into the content area the superclass provides.
        actionsContainer = createActionsLayout(context, actions);

        contentLayout.addView(actionsContainer);
    }

    @Override
    protected int getPanelType()
    {
        return 1;
    }

    @Override
    protected ImageView createIcon(Context context)
    {
        ImageView view = ActivityHelper.createImageView(ViewUtils.dpToPx(1), DrawableIds.editingIcon, null, context);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(Color.parseColor(ThemeColors.mutedPinkColor)); // Changes this drawbale to use a single color instead of a gradient

        ViewUtils.setBackground(view, gd);

        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return view;
    }

    @Override
    protected void onStepSelected(int actionId, String message)
    {

    }

    @Override
    protected String getMainTitle() {
        return "EDITING";
    }

    public void selectStep(Integer stepId) {
        selectPromotionNode(stepId);
    }

    //Shows the panel after delayMillis with the given step as the current one
    public void showAtStep(final int stepId, int delayMillis) {
        // Posting to a handler on the main looper means a caller on any thread reaches the views
        // only on the UI thread. Even with a delayMillis of 0 the runnable goes through the queue
        // and runs on a later loop pass, not inline.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
                selectPromotionNode(stepId);
            }
        }, delayMillis);
    }
}
