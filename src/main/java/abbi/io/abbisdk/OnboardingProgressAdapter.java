/*
 * Builds the rows of an onboarding checklist promotion and drives its progress header. The
 * constructor reads text and bar styling from the style JSON, counts the onboarding list items,
 * and marks each item completed when its completion goal has valid attributes. It then fills the
 * percentage label and the bar from those two counts. When a row is created, completed items get a
 * struck-through, faded button and, if one is configured, a done icon and accessibility label.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Extends PromotionItemAdapter and keeps its own copies of the constructor arguments, because row
 * creation here needs them directly.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class OnboardingProgressAdapter extends PromotionItemAdapter {

    private Context context;
    private WMPromotionObject promotion;
    private List<ContentElement> items;
    // Holds one flag per entry of items, at the same index; createItemViewHolder reads it by
    // position.
    private List<Boolean> completedList;
    private RelativeLayout.LayoutParams layoutParams;
    private PromotionLayout.CtaListener listener;
    // Denominator of the percentage and the bar's maximum; counts only groups of type
    // onboarding-list-item.
    private int onboardingItems = 0;
    // Numerator of the percentage and the bar's filled amount; counts every item whose goal check
    // passed.
    private int completedOnboardingItems = 0;

    public OnboardingProgressAdapter(Context context, List<ContentElement> items, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, PromotionLayout.CtaListener listener, TextView onboardingProgressText, ProgressBar onboardingProgressBar, JSONObject styleJson) {
        super(context, items, promotion, layoutParams, listener);

        this.context = context;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.items = items;
        // The size argument is only a starting capacity, so the list is empty until the loop below
        // adds exactly one flag per item.
        this.completedList = new ArrayList<>(this.items.size());

        // Defaults used when styleJson has no progressBar entry, or no textProperties entry for
        // the text values.
        String completedTextColor = "#000000";
        String completedTextFontSize = "16px";
        String completedTextFontFamily = "";
        String progressBarBgColor = "#C2EDD1";
        String progressBarColor = "#00A132";
        String progressBarHeight = "8px";

        try {
            JSONObject progressBarParams = styleJson.optJSONObject("progressBar");
            if (progressBarParams != null) {
                progressBarBgColor = progressBarParams.optString("background-color", progressBarBgColor);
                progressBarColor = progressBarParams.optString("color", progressBarColor);
                progressBarHeight = progressBarParams.optString("height", progressBarHeight);

                JSONObject textProperties = progressBarParams.optJSONObject("textProperties");

                if (textProperties != null) {
                    completedTextColor = textProperties.optString("color", completedTextColor);
                    completedTextFontSize = textProperties.optString("font-size", completedTextFontSize);
                    // Has no default, so a missing font-family gives an empty string, which
                    // applyCompletedText treats as keeping the current typeface.
                    completedTextFontFamily = textProperties.optString("font-family");
                }
            }
        } catch (Exception e) {
            AbbiLog.error("failed to get progress Bar params " + e.getMessage());
            // Any failure while reading styles falls back to no custom font; colors and sizes keep
            // whatever was read before the failure.
            completedTextFontFamily = "";
        }


        for (int i = 0; i < this.items.size(); i++) {
            // Every item must be a WidgetGroup2 here, or the cast throws out of the constructor.
            if (((WidgetGroup2) items.get(i)).getGroupType().equals("onboarding-list-item")) {
                onboardingItems++;
            }
        }
        for (int i = 0; i < this.items.size(); i++) {
            String goal = this.items.get(i).getStyle().optString("completionGoal", "");
            // An item counts as completed when at least one valid goal attribute is found for its
            // completionGoal string; an empty or missing goal is still passed to the check.
            int goals = GoalsManager.getInstance().countValidGoalAttributes(goal, "any", null, null, null);
            if (goals > 0) {
                // Adding at index i while the list size is also i appends, so flags stay aligned
                // with items.
                completedList.add(i, true);
                GoalsManager.getInstance().sendOBGoalEvent(this.promotion.getPromotionId(), goal, ((WidgetGroup2) items.get(i)).getUuid());
                completedOnboardingItems++;
            } else {
                completedList.add(i, false);
            }
        }
        // Both views are styled only after both counts are final, because the label and the bar
        // both use them.
        applyCompletedText(context, onboardingProgressText, completedTextColor, completedTextFontSize, completedTextFontFamily);
        styleProgressBar(onboardingProgressBar, onboardingProgressText, progressBarBgColor, progressBarColor, progressBarHeight);
    }

    private void applyCompletedText(Context context, TextView onboardingProgressText, String progressBarTextColor, String progressBarTextSize, String progressBarTextFontFamily) {
        if (onboardingProgressText != null) {
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            onboardingProgressText.setLayoutParams(textParams);

            // Integer division truncates: 1 of 3 items shows 33, 2 of 4 shows 50. With no
            // onboarding items it shows 0 instead of dividing by zero.
            onboardingProgressText.setText("Completed " + (onboardingItems > 0 ? completedOnboardingItems * 100 / onboardingItems : 0) + "%");
            onboardingProgressText.setTextColor(Color.parseColor(progressBarTextColor));
            onboardingProgressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.scaleSize((double) ActivityHelper.parseDimension("fontSize", progressBarTextSize, 1)));

            try {
                // An empty family name skips the lookup; a failed lookup is only logged and the
                // default font stays.
                if (!TextUtils.isEmpty(progressBarTextFontFamily))
                    onboardingProgressText.setTypeface(EventFilter.getInstance().getTypeface(context, progressBarTextFontFamily));
            } catch (Exception e) {
                AbbiLog.info("==ERR Failed to apply custom font [" + progressBarTextFontFamily + "] ==> Default Font" + e.getLocalizedMessage());
            }
        }
    }

    private void styleProgressBar(ProgressBar progressBar, TextView onboardingProgressText, String progressBarBgColor, String progressBarColor, String height) {
        if (progressBar != null) {
            // Full width, with the parsed height. When the label exists, the bar is placed below
            // it, which requires the label to have an id.
            RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ActivityHelper.parseDimension("height", height, 1));
            if (onboardingProgressText != null) {
                progressBarParams.addRule(RelativeLayout.BELOW, onboardingProgressText.getId());
            }
            // Scales the bar vertically relative to a height of 14, so a parsed height of 7 gives
            // a scale of 0.5.
            progressBar.setScaleY(ActivityHelper.parseDimension("height", height, 1) / (float) 14);
            progressBar.setLayoutParams(progressBarParams);
            // With max set to the onboarding count and progress raised by the completed count, 2
            // of 4 fills half the bar.
            progressBar.setMax(onboardingItems);

            // layer 0 is the track, layer 2 the progress
            LayerDrawable ld = (LayerDrawable) progressBar.getProgressDrawable();
            Drawable background = ld.getDrawable(0);
            Drawable progress = ld.getDrawable(2);

            // SRC paints the whole track with the background color, while SRC_IN tints only the
            // visible pixels of the progress layer.
            background.setColorFilter(Color.parseColor(progressBarBgColor), PorterDuff.Mode.SRC);
            progress.setColorFilter(Color.parseColor(progressBarColor), PorterDuff.Mode.SRC_IN);
            progressBar.incrementProgressBy(completedOnboardingItems);
        }
    }

    @Override
    @NonNull
    public ItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int position) {
        // Builds the row from the item at this position; completed rows are then restyled below.
        View view = ViewFactory.createView(context, promotion, items.get(position), layoutParams, false, listener);

        // Restyling applies only when the item is completed and the row is a RelativeLayout whose
        // first child is a ButtonView; any other row is returned unchanged.
        if (completedList.get(position) && view instanceof RelativeLayout && ((RelativeLayout) view).getChildAt(0) instanceof ButtonView) {
            ButtonView button = (ButtonView) ((RelativeLayout) view).getChildAt(0);

            try {
                CharSequence buttonText = button.getText();
                SpannableString spannableString = new SpannableString(buttonText);

                // Strikes the text through for every non-DoneGroup item, and for DoneGroup items
                // only when their done style is scaled.
                if (!(items.get(position) instanceof DoneGroup) || ((DoneGroup) items.get(position)).getDoneStyle().isScaled()) {
                    spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                button.setText(spannableString);
                // Fades the text to the DoneGroup's configured opacity when it has one, and to
                // half opacity otherwise.
                button.setTextColor(ViewUtils.withAlpha(button.getCurrentTextColor(), items.get(position) instanceof DoneGroup && ((DoneGroup) items.get(position)).getDoneStyle().getOpacity() != null ? ((DoneGroup) items.get(position)).getDoneStyle().getOpacity() : 0.5f));

            } catch (Exception e) {
                AbbiLog.error("failed to get done params " + e.getMessage());
            }

            try {
                JSONObject iconJson = null;

                if (items.get(position) instanceof WidgetGroup2) {
                    // For widget groups the icon settings come from the first widget's style, so
                    // the group must have at least one widget.
                    iconJson = ((ContentElement) ((WidgetGroup2) items.get(position)).getWidgets().get(0)).getStyle().optJSONObject("icon");
                } else {
                    iconJson = items.get(position).getStyle().optJSONObject("icon");
                }

                if (iconJson != null) {
                    String imgDoneUrl = iconJson.optString("doneUrl");
                    ResourceCache.getInstance().loadImage(imgDoneUrl, button);
                    // Prefers the translated label and falls back to the icon JSON's label. The
                    // content description is set only when a non-empty label results; errors are
                    // logged and the row is still returned.
                    String doneAccessibilityLabel = TranslationStore.getInstance().translate(((ContentElement) ((WidgetGroup2) items.get(position)).getWidgets().get(0)).getTranslatableFields(), "doneAccessibilityLabel");
                    if (TextUtils.isEmpty(doneAccessibilityLabel))
                        doneAccessibilityLabel = iconJson.optString("doneAccessibilityLabel");
                    if (!TextUtils.isEmpty(doneAccessibilityLabel))
                        button.setContentDescription(doneAccessibilityLabel);
                }

            } catch (Exception e) {
                AbbiLog.error("failed to get new img " + e.getMessage());
            }
        }

        return new ItemViewHolder(view);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passes viewType through as the position, so createItemViewHolder uses each view type as
        // an index into items.
        return createItemViewHolder(parent, viewType);
    }
}
