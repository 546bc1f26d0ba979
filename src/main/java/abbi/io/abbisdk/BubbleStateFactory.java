/*
 * Builds BubbleState objects that push visibility, numeric state codes and oval background colors
 * onto the bubble's views when their apply methods run. Each state is an anonymous subclass of
 * DefaultBubbleState, whose methods hide every part. Overrides that call super first start from
 * that blank slate. Overrides that skip super change only the views they name, so every other view
 * keeps whatever an earlier state left on it. Constructor flags and the capture state are captured
 * as finals, but the current promotion and current activity are read from singletons at apply
 * time, so one state object can render differently when applied later.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class BubbleStateFactory {
    /**
     * Caps the text shown by the text and precise-capture states: a 60-character message shows its
     * first 50 characters, while a 50-character one is kept whole.
     */
    private static int MAX_TEXT_LENGTH = 50;

    /**
     * Uses the base behaviour unchanged, so the layout parts, badge, walkthrough, text and
     * precise-capture panel are all hidden.
     */
    public static BubbleState createHidden() {
        return new DefaultBubbleState();
    }

    /**
     * progress picks an enabled red main bubble over a disabled white one on non-large screens,
     * and dimmed turns off the tooltip highlight; text must be non-null because applyText calls
     * length() on it.
     */
    public static BubbleState createTextBubble(final boolean progress, final String text, final boolean dimmed) {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                // Skips the base reset, so the precise-capture buttons' visibility and, on large
                // screens, the main bubble's enabled flag and the layout transition keep whatever
                // an earlier state set.
                MainBubbleView mainBubble = layout.getMainBubbleView();
                final BubbleView secondaryBubble = layout.getSecondaryBubbleView();
                final NavigateBubbleView navigateBubble = layout.getNavigateBubbleView();

                navigateBubble.setVisibility(View.VISIBLE);
                navigateBubble.setState(2);

                mainBubble.setVisibility(View.VISIBLE);
                layout.getEditWtBadge().setVisibility(View.GONE);
                layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);

                // On large screens the progress flag is ignored: the result is state 2 with a red
                // background and no secondary bubble.
                if (ViewUtils.isLargeScreen()) {
                    mainBubble.setMainBubbleState(2);
                    ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.errorRedColor));
                    secondaryBubble.setVisibility(View.GONE);
                } else {
                    // For example, progress true gives state 6, red and enabled; false gives state
                    // 9, white and disabled, so taps on the main bubble are off.
                    mainBubble.setMainBubbleState(progress ? 6 : 9);
                    ViewUtils.setBackground(mainBubble, makeDrawable(progress ? ThemeColors.errorRedColor : ThemeColors.whiteColor));
                    mainBubble.setEnabled(progress);

                    secondaryBubble.setVisibility(View.VISIBLE);
                    secondaryBubble.setState(2);

                    // A fresh LayoutTransition makes Android animate the following child
                    // visibility changes in this layout; the base reset clears it to null again.
                    layout.setLayoutTransition(new LayoutTransition());
                }
            }

            @Override
            public void applyBadge(HighlightOverlay badge) {
                // The badge is hidden on large screens; elsewhere it is shown, and its touch view
                // is recentred only when no progress is shown.
                if (ViewUtils.isLargeScreen()) {
                    badge.setVisibility(View.GONE);
                } else {
                    badge.setVisibility(View.VISIBLE);
                    if (!progress) badge.centerTouchView();
                }
            }

            @Override
            public void applyText(TooltipView textView) {
                textView.setVisibility(View.VISIBLE);
                textView.setHighlighted(!dimmed);
                // Cuts the text to the first MAX_TEXT_LENGTH characters; shorter text passes
                // through unchanged.
                textView.setText(text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text);
            }
        };
    }

    /**
     * text adds a "!" marker on the edit badge; progress picks main state 1 over state 8; both use
     * a green background.
     */
    public static BubbleState createBadge(final boolean text, final boolean progress) {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                // super hides the edit badge first, so when text is false the GONE below only
                // repeats that.
                super.applyLayout(layout);
                MainBubbleView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.greenColor));

                TextView textView = layout.getEditWtBadge();

                if (progress) {
                    mainBubble.setMainBubbleState(1);
                } else {
                    mainBubble.setMainBubbleState(8);
                }

                if (text) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setTextColor(Color.parseColor(ThemeColors.yellowAltColor));
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setText("!");

                    GradientDrawable shape = new GradientDrawable();
                    // A large corner radius on the default rectangle shape rounds the small badge
                    // into a pill or circle behind the "!".
                    shape.setCornerRadius( 100 );
                    shape.setColor(Color.parseColor(ThemeColors.darkGrayAltColor));
                    // View.setBackground exists only from API 16; on older devices the badge keeps
                    // its previous background while its color, typeface and text still change.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        textView.setBackground(shape);
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * active switches between navigate state 3 with main state 10 and a hidden badge and text, and
     * navigate state 2 with main state 9 and a visible badge and text.
     */
    public static BubbleState createNavigate(final boolean active) {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                // Skips the base reset; the navigate bubble's state is set but its visibility is
                // not, so it stays as the previous state left it.
                MainBubbleView mainBubble = layout.getMainBubbleView();
                BubbleView secondaryBubble = layout.getSecondaryBubbleView();
                NavigateBubbleView navigateBubble = layout.getNavigateBubbleView();

                mainBubble.setVisibility(View.VISIBLE);
                layout.getEditWtBadge().setVisibility(View.GONE);
                layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                // Both the buttons' state and the visibility of their layout are cleared here,
                // because the base reset does not run.
                layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);

                if (active) {
                    navigateBubble.setState(3);
                    mainBubble.setMainBubbleState(10);
                } else {
                    navigateBubble.setState(2);
                    mainBubble.setMainBubbleState(9);
                }
                ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.whiteColor));

                secondaryBubble.setVisibility(View.VISIBLE);
                secondaryBubble.setState(2);

            }

            @Override
            public void applyBadge(HighlightOverlay badge) {
                // The badge is hidden on large screens or when active, and its touch view is
                // recentred in both branches.
                if (ViewUtils.isLargeScreen() || active) {
                    badge.setVisibility(View.GONE);
                } else {
                    badge.setVisibility(View.VISIBLE);
                }
                badge.centerTouchView();
            }

            @Override
            public void applyText(TooltipView text) {
                // INVISIBLE keeps the tooltip's layout space while active, unlike the base GONE.
                text.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
            }
        };
    }

    /**
     * mode is passed on as the precise-capture buttons' state: mode 8 also shows the navigate
     * bubble, and modes 8 and 10 set levels state 4 and hide the badge; msg must be non-null for
     * applyText.
     */
    public static BubbleState createPreciseCapture(final boolean progress, final boolean text, final String msg, final int mode, final boolean dimmed) {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                // Skips the base reset, so the edit badge's visibility and the navigate bubble's
                // enabled flag are not touched here.
                MainBubbleView mainBubble = layout.getMainBubbleView();
                BubbleView secondaryBubble = layout.getSecondaryBubbleView();
                mainBubble.setVisibility(View.VISIBLE);

                NavigateBubbleView navigateBubble = layout.getNavigateBubbleView();
                navigateBubble.setVisibility(mode == 8 ? View.VISIBLE : View.GONE);
                navigateBubble.setState(2);

                // Only large screens in portrait take this branch; large screens in landscape get
                // the full control set in the else branch.
                if (ViewUtils.isLargeScreen() && !ViewUtils.isLandscape()) {
                    mainBubble.setMainBubbleState(3);
                    ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.errorRedColor));

                    secondaryBubble.setVisibility(View.GONE);

                    layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                } else {
                    // For example, progress true gives state 3, red and enabled; false gives state
                    // 9, white and disabled.
                    mainBubble.setMainBubbleState(progress ? 3 : 9);
                    mainBubble.setEnabled(progress);
                    ViewUtils.setBackground(mainBubble, makeDrawable(progress ? ThemeColors.errorRedColor : ThemeColors.whiteColor));

                    // text only controls the secondary bubble here; the tooltip is shown by
                    // applyText whatever this flag is.
                    if (text) {
                        secondaryBubble.setVisibility(View.VISIBLE);
                        secondaryBubble.setState(2);
                    } else {
                        secondaryBubble.setVisibility(View.GONE);
                    }

                    layout.setLayoutTransition(new LayoutTransition());
                    layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(mode);

                    // For example, mode 8 gives buttons state 8 and levels state 4 with the
                    // navigate bubble visible; mode 10 gives the same levels state with the
                    // navigate bubble gone.
                    if (mode == 8 || mode == 10)
                        layout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(4);
                }
            }

            @Override
            public void applyBadge(HighlightOverlay badge) {
                // The large-screen check comes first, so modes 8 and 10 recentre the touch view
                // only on non-large screens.
                if (ViewUtils.isLargeScreen()) {
                    badge.setVisibility(View.GONE);
                } else if (mode == 8
                        || mode == 10) {
                    badge.setVisibility(View.GONE);
                    badge.centerTouchView();
                } else {
                    badge.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void applyText(TooltipView textView) {
                textView.setHighlighted(!dimmed);
                textView.setVisibility(View.VISIBLE);
                textView.setText(msg.length() > MAX_TEXT_LENGTH ? msg.substring(0, MAX_TEXT_LENGTH) : msg);
            }
        };
    }

    /**
     * Shows main state 0 on the primary color; all other parts are hidden by the base reset.
     */
    public static BubbleState createDefault() {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                super.applyLayout(layout);
                MainBubbleView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(0);
                ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.primaryColor));
            }

            @Override
            public void applyWalkthrough(ProgressTracker walkthrough) {
                // super hides the walkthrough first, then reset runs on the hidden tracker.
                super.applyWalkthrough(walkthrough);
                walkthrough.reset();
            }
        };
    }

    /**
     * captureState may be null; then the walkthrough and the precise-capture panel stay hidden by
     * the base methods, and no secondary bubble is shown.
     */
    public static BubbleState createPromotion(final CaptureState captureState) {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                super.applyLayout(layout);
                final MainBubbleView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(4);
                ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.greenColor));

                // The promotion is read when the state is applied, not when it is created.
                WMPromotionObject campaign = CampaignManager.getInstance().getCurrentPromotion();

                // The secondary bubble gets state 3 only on the last step of a non-SWT walkthrough
                // promotion; otherwise it stays hidden from the base reset.
                if (campaign != null && campaign.isWalkthrough() && captureState != null && captureState.isLast() && captureState.getElementClass() != CampaignTypes.CampaignType.SWT) {
                    final BubbleView secondaryBubble = layout.getSecondaryBubbleView();
                    secondaryBubble.setVisibility(View.VISIBLE);
                    secondaryBubble.setState(3);
                }
            }

            @Override
            public void applyWalkthrough(ProgressTracker walkthrough) {
                super.applyWalkthrough(walkthrough);
                if (captureState != null) {
                    // SWT steps keep the tracker's space but hide it; other steps show it, reset
                    // it only when the step is enabled, and then load the step data.
                    if (captureState.getElementClass() == CampaignTypes.CampaignType.SWT) {
                        walkthrough.setVisibility(View.INVISIBLE);
                    } else {
                        walkthrough.setVisibility(View.VISIBLE);
                        if (captureState.isEnabled()) walkthrough.reset();
                        walkthrough.setData(captureState);
                    }
                }
            }

            @Override
            public void applyPreciseCapture(StepEditPanel preciseCapture) {
                super.applyPreciseCapture(preciseCapture);
                if (captureState != null) {
                    // The step editor opens only on the first step of a non-SWT capture, with the
                    // step bound before it is shown; every other step closes it.
                    if (!captureState.isFirst() || captureState.getElementClass() == CampaignTypes.CampaignType.SWT) {
                        preciseCapture.closeEditor();
                    } else {
                        preciseCapture.bindStep(captureState);
                        preciseCapture.showEditor();
                    }
                }
            }
        };
    }

    /**
     * Shows main state 1 on green; the walkthrough override only delegates, so the tracker is
     * hidden as in the base.
     */
    public static BubbleState createStart() {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                super.applyLayout(layout);
                MainBubbleView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(1);
                ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.greenColor));
            }

            @Override
            public void applyWalkthrough(ProgressTracker walkthrough) {
                super.applyWalkthrough(walkthrough);
            }
        };
    }

    /**
     * Sets main state 1 with no background, so the main bubble keeps whatever color an earlier
     * state gave it.
     */
    public static BubbleState createActive() {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                super.applyLayout(layout);
                MainBubbleView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(1);
            }

            @Override
            public void applyWalkthrough(ProgressTracker walkthrough) {
            }
        };
    }

    /**
     * Shows main state 5 on green, with every other part hidden by the base methods.
     */
    public static BubbleState createAlert() {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                super.applyLayout(layout);
                MainBubbleView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(5);
                ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.greenColor));
            }
        };
    }

    /**
     * Shows main state 6 on the primary color and, through the empty override below, leaves the
     * walkthrough tracker as it was.
     */
    public static BubbleState createHighlight() {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                super.applyLayout(layout);
                MainBubbleView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(6);
                ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.primaryColor));
            }

            @Override
            public void applyWalkthrough(ProgressTracker walkthrough) {
            }
        };
    }

    /**
     * Same main state 6 as createHighlight but on muted pink, and the inherited walkthrough method
     * hides the tracker.
     */
    public static BubbleState createPromoHighlight() {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                super.applyLayout(layout);
                MainBubbleView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(6);
                ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.mutedPinkColor));
            }
        };
    }

    /**
     * Changes only the main bubble's visibility and the tracker's collapse; the badge and tooltip
     * are hidden by the base methods, and the precise-capture panel is left untouched.
     */
    public static BubbleState createToggle(final boolean collapsed) {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                layout.getMainBubbleView().setVisibility(View.VISIBLE);
            }

            @Override
            public void applyWalkthrough(ProgressTracker walkthrough) {
                // collapsed true calls toggleCollapsed; false calls collapse.
                if (collapsed) walkthrough.toggleCollapsed();
                else walkthrough.collapse();
            }

            @Override
            public void applyPreciseCapture(StepEditPanel preciseCapture) {
            }
        };
    }

    /**
     * Shows main state 7 on muted pink, with a secondary bubble and an edited-step counter on the
     * edit badge for a non-SWT walkthrough promotion.
     */
    public static BubbleState createWalkthroughBadge(final CaptureState captureState) {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                super.applyLayout(layout);

                MainBubbleView mainBubble = layout.getMainBubbleView();
                mainBubble.setVisibility(View.VISIBLE);
                mainBubble.setMainBubbleState(7);
                ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.mutedPinkColor));

                Activity activity = AppInspector.getInstance().getCurrentActivity();
                final TextView textView = layout.getEditWtBadge();
                // In WMPromotionsActivity the edit badge is hidden and the promotion checks are
                // skipped, so the secondary bubble stays hidden from the base reset.
                if (activity instanceof WMPromotionsActivity) {
                    textView.setVisibility(View.GONE);
                } else {
                    WMPromotionObject campaign = CampaignManager.getInstance().getCurrentPromotion();
                    if (campaign != null && campaign.isWalkthrough() && campaign.getCls() != CampaignTypes.CampaignType.SWT) {
                        BubbleView secondaryBubble = layout.getSecondaryBubbleView();
                        secondaryBubble.setVisibility(View.VISIBLE);
                        secondaryBubble.setState(4);

                        // The edited-step count is read from the promotion viewed as a Tour.
                        final int badgeValue = ((Tour) campaign).getEditedStepCount();
                        // A count of 0 leaves the badge GONE from the base reset; a count of 3,
                        // for example, shows a white round badge with a pink "3".
                        if (badgeValue > 0) {
                            GradientDrawable shape = new GradientDrawable();
                            shape.setCornerRadius(100);
                            shape.setColor(Color.WHITE);
                            textView.setTextColor(Color.parseColor(ThemeColors.mutedPinkColor));
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                textView.setBackground(shape);
                            }
                            textView.setVisibility(View.VISIBLE);
                            // The text is posted to the main looper, so it is set on a later
                            // main-thread pass, after this method returns, while the colors and
                            // visibility above change at once.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setText(String.valueOf(badgeValue));
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void applyWalkthrough(ProgressTracker walkthrough) {
                super.applyWalkthrough(walkthrough);
                WMPromotionObject campaign = CampaignManager.getInstance().getCurrentPromotion();
                // The tracker is shown and filled only under the same promotion checks as
                // applyLayout plus a non-null captureState; otherwise super keeps it hidden.
                if (campaign != null && campaign.isWalkthrough() && campaign.getCls() != CampaignTypes.CampaignType.SWT && captureState != null) {
                    walkthrough.setVisibility(View.VISIBLE);
                    walkthrough.setData(captureState);
                }
            }

            @Override
            public void applyPreciseCapture(StepEditPanel preciseCapture) {
                super.applyPreciseCapture(preciseCapture);
                if (captureState != null) {
                    // Unlike createPromotion there is no SWT check here, so any first step opens
                    // the editor.
                    if (!captureState.isFirst()) {
                        preciseCapture.closeEditor();
                    } else {
                        preciseCapture.bindStep(captureState);
                        preciseCapture.showEditor();
                    }
                }
            }
        };
    }

    /**
     * Matches createNavigate with active true: navigate state 3, white main state 10, secondary
     * state 2, hidden badge and tooltip; the navigate bubble's visibility is not set.
     */
    public static BubbleState createSwtHidden() {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(BubbleLayout layout) {
                MainBubbleView mainBubble = layout.getMainBubbleView();
                BubbleView secondaryBubble = layout.getSecondaryBubbleView();
                NavigateBubbleView navigateBubble = layout.getNavigateBubbleView();

                mainBubble.setVisibility(View.VISIBLE);
                layout.getEditWtBadge().setVisibility(View.GONE);
                layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);

                navigateBubble.setState(3);
                mainBubble.setMainBubbleState(10);
                ViewUtils.setBackground(mainBubble, makeDrawable(ThemeColors.whiteColor));

                secondaryBubble.setVisibility(View.VISIBLE);
                secondaryBubble.setState(2);

            }

            @Override
            public void applyBadge(HighlightOverlay badge) {
                // The badge is hidden and its touch view is still recentred.
                badge.setVisibility(View.GONE);
                badge.centerTouchView();
            }

            @Override
            public void applyText(TooltipView textView) {
                // INVISIBLE keeps the tooltip's space in the layout.
                textView.setVisibility(View.INVISIBLE);
            }
        };
    }

    // Base state: hides every part; the factory states show what they need.
    static class DefaultBubbleState implements BubbleState {
        /**
         * A private constructor still lets the anonymous subclasses in this factory create
         * instances, since they are nested in the same top-level class.
         */
        private DefaultBubbleState() {}

        /**
         * Returns a new oval filled with the given color string; Color.parseColor throws
         * IllegalArgumentException for a string it cannot parse.
         */
        protected GradientDrawable makeDrawable(String color) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.parseColor(color));
            return shape;
        }

        @Override
        public void applyLayout(BubbleLayout layout) {
            layout.getMainBubbleView().setVisibility(View.GONE);
            // Restores the enabled flag that the text and precise-capture states turn off when no
            // progress is shown.
            layout.getMainBubbleView().setEnabled(true);
            layout.getSecondaryBubbleView().setVisibility(View.GONE);
            layout.getNavigateBubbleView().setVisibility(View.GONE);
            layout.getEditWtBadge().setVisibility(View.GONE);
            layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
            // Clearing the transition stops later visibility changes from animating until a state
            // installs a new one.
            layout.setLayoutTransition(null);
        }

        @Override
        public void applyBadge(HighlightOverlay badge) {
            badge.setVisibility(View.GONE);
        }

        @Override
        public void applyWalkthrough(ProgressTracker walkthrough) {
            walkthrough.setVisibility(View.GONE);
        }

        @Override
        public void applyText(TooltipView text) {
            text.setVisibility(View.GONE);
        }

        @Override
        public void applyPreciseCapture(StepEditPanel preciseCapture) {
            preciseCapture.setVisibility(View.GONE);
        }
    }
}
