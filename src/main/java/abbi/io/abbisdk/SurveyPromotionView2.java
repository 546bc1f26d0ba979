/*
 * Survey step that collects answers from form widgets. It acts as the CTA listener of its own
 * container, so clicks pass through here before going on to ctaListener. The submit inputs are
 * enabled only while every registered form widget is valid. On a submit CTA the collected answers
 * become user attributes. While the form holds an EditText, the window uses ADJUST_RESIZE and the
 * view slides up when the keyboard would cover the focused field; the previous mode is restored on
 * any CTA click.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class SurveyPromotionView2 extends ClickablePromotionView implements FormChangeListener, KeyboardVisibilityListener.KeyboardToggleListener {

    private List<WeakReference<Enableable>> enabledInputs;
    /**
     * Validity per form widget id; a null map counts as everything completed.
     */
    private Map<Long,Boolean> ctaCompletion;
    private HashMap<String, Object> surveyAnswers = null;
    private int keyboardOffset = 0;
    /**
     * ADJUST_RESIZE serves as the marker for "nothing saved", so it is never restored.
     */
    private int savedSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

    public SurveyPromotionView2(Context context, RelativeLayout.LayoutParams params,
                                WMPromotionObject promotion, CtaEvent.CtaListener listener) {
        super(context, params, promotion, listener, false);
        // Passing this as the listener routes the container's CTA actions through onCtaAction and
        // onCtaClicked here.
        contentView = new AccessibilityFocusLayout(context, step, style, step.isTooltip(), params, this);
        if (style != null && style.isVisible()) {
            CtaView cancel = ViewFactory.createCloseButton(promotion.getPromotionId(), this);
            contentView.addView(cancel);
        }
        try {
            if (style != null && style.getBackgroundShadow() != null) {
                this.shadowLayout = new FrameLayout(context);
                ViewFactory.applyShadow(this.shadowLayout, layoutParams, style);
                addView(shadowLayout);
            }
        } catch (Exception e) {
            AbbiLog.error("failed to add shadow " + e.getMessage());
        }
        addView(contentView);
        // With no form widgets registered yet, this enables the inputs.
        setInputsEnabled(allCtasCompleted());
    }
    /**
     * Depth-first search returning the first focused EditText; it recurses only into non-empty
     * groups and stops scanning once one is found. Errors are logged and give null.
     */
    private static EditText findFocusedEditText(ViewGroup v) {
        EditText editText = null;
        try {
            int i = 0;
            while(i<v.getChildCount() && editText==null) {
                View child = v.getChildAt(i);
                if(child instanceof EditText && child.isFocused()) {
                    editText= (EditText) child;
                } else if(child instanceof ViewGroup &&((ViewGroup) child).getChildCount()>0)
                    editText=findFocusedEditText((ViewGroup) child);
                i++;
            }
        }catch (Exception e)
        {
            AbbiLog.error("failed to getEditTextView" + e.getMessage());
        }
        return editText;
    }
    private void putSurveyAnswer(long questionId, Object answer, String type) {
        if (surveyAnswers == null) surveyAnswers = new HashMap<>();
        // Example: promotion 12, question 5, type "text" give "survey_12_5_text"; a later answer
        // with the same key overwrites the earlier one.
        String key = String.format("survey_%d_%d_%s", step.getPromotionId(), questionId, type);
        surveyAnswers.put(key, answer);
    }
    private void setInputsEnabled(boolean enabled) {
        if (enabledInputs != null) {
            for (WeakReference<Enableable> ref : enabledInputs) {
                if (ref.get() != null)
                    ref.get().setIsEnabled(enabled);
            }
        }
    }
    /**
     * Returns false as soon as any recorded widget is invalid.
     */
    private boolean allCtasCompleted() {
        if (ctaCompletion != null) {
            for (Long id : ctaCompletion.keySet()) {
                if (ctaCompletion.get(id).booleanValue() == false)
                    return false;
            }
        }
        return true;
    }
    @Override
    public void onSlideLeft(int ctaId, Integer ansid, int optionId) {
        if(ctaListener != null)
            ctaListener.onSlideLeft(ctaId, ansid, optionId);
    }

    @Override
    public void onCtaAction(long ctaId, String cta, long promotionId) {
        if(ctaListener != null)
            ctaListener.onCtaAction(ctaId, cta, promotionId);
    }

    @Override
    public void onCtaClicked(CtaEvent action) {
        try {
            KeyboardVisibilityListener.hideKeyboardInCurrentActivity();
            KeyboardVisibilityListener.removeListener(this);
            // Puts back the soft input mode saved in addFormView, if one was saved.
            if(savedSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                AppInspector.getInstance().getCurrentActivity().getWindow().setSoftInputMode(savedSoftInputMode);
        } catch (Exception e) {
            AbbiLog.error("failed to initialize KeyboardUtils " + e.getMessage());
        }
        if(action.getCta().startsWith("abbi://submit") && !StateManager.getInstance().isShowingBubble()) {
            if(surveyAnswers != null && !surveyAnswers.isEmpty()) {
                ABBI.setUserAttributes(surveyAnswers);
            }
        }
        if(ctaListener != null) {
            ctaListener.onCtaAction(action.getCtaId(), action.getCta(), step.getPromotionId());
        }
    }

    @Override
    public void addSubmitView(Enableable inputView) {
        if (enabledInputs == null)
            enabledInputs = new ArrayList<>();
        // The new input immediately receives the current enable state.
        enabledInputs.add(new WeakReference(inputView));
        setInputsEnabled(allCtasCompleted());
    }

    @Override
    public void addFormView(FormWidget cta) {
        cta.setListener(this);
        if (ctaCompletion == null)
            ctaCompletion = new HashMap<>();
        // Validity is recorded when the widget is added; an invalid one disables the inputs at
        // once.
        ctaCompletion.put(cta.getCtaId(), cta.isValid());
        if (cta.isValid() == false)
            setInputsEnabled(false);
        if(cta instanceof EditText) {
            try {
                int currentSoftInputMode = AppInspector.getInstance().getCurrentActivity().getWindow().getAttributes().softInputMode;
                // A second EditText finds ADJUST_RESIZE already set, so the mode saved for the
                // first EditText is kept.
                if(currentSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                    savedSoftInputMode = currentSoftInputMode;
                    AppInspector.getInstance().getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            } catch (Exception e) {
                AbbiLog.error("failed to get and modify SoftInputMode " + e.getMessage());
            }
            KeyboardVisibilityListener.addListener(new WeakReference<Activity>(AppInspector.getInstance().getCurrentActivity()), this);
        }
    }

    @Override
    public void onSlideShown(int ctaId, Integer ansid, int optionId) {
        if(ctaListener != null) {
            ctaListener.onSlideShown(ctaId, ansid, optionId);
        }
    }

    @Override
    public void onFormChanged(FormWidget cta) {
        // Answers are recorded even when no validity map exists; enable state is recalculated only
        // when it does.
        putSurveyAnswer(cta.getCtaId(), cta.getValue(), cta.getType());
        if (ctaCompletion != null) {
            ctaCompletion.put(cta.getCtaId(), cta.isValid());
            setInputsEnabled(allCtasCompleted());
        }
    }
    @Override
    public void onVisibilityChanged(boolean visible) {
        try {
            if (visible == true) {
                Rect textRect = new Rect();
                // move the view up when the focused field is covered by the keyboard
                EditText editText = findFocusedEditText(this);
                if (editText != null) {
                    editText.getGlobalVisibleRect(textRect);
                    // Offset is how far the field's bottom sits below the keyboard's top. Example:
                    // a display height of 2000, a keyboard of 800 and a field bottom of 1300 give
                    // 100, and the view slides up 100 over 200 ms.
                    if (textRect.bottom > (ViewUtils.getDisplaySize().y - KeyboardVisibilityListener.getKeyboardHeight())) {
                        keyboardOffset = textRect.bottom - (ViewUtils.getDisplaySize().y - KeyboardVisibilityListener.getKeyboardHeight());
                        animate().y(getY() - keyboardOffset).setDuration(200).start();
                    }
                }
            } else {
                // The hidden keyboard moves the view back by the stored offset at once, and the
                // offset resets to 0.
                setY(getY() + keyboardOffset);
                keyboardOffset = 0;
            }
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }
}
