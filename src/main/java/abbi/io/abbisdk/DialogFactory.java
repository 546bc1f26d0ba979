/*
 * Builds Android dialog pieces for a login prompt and a loading screen, all created against the
 * activity AppInspector reports as current. createEditText makes themed input fields that
 * createLoginDialog stacks under an info text, and createProgressDialog wraps a caller-owned text
 * view and progress bar under a loading image. Each dialog method returns an AlertDialog.Builder,
 * so the caller creates and shows the dialog. A current activity must exist when these are called,
 * because every view and builder is constructed from it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogFactory {

    /**
     * Callback shape for a login result: the entered username and password, or a cancel.
     */
    public interface LoginCallback {
        public void onLogin(String username, String password);
        public void onCancel();
    }

    /**
     * Stacks the info text, username and password vertically; the caller passes in both fields, so
     * it keeps the references it needs to read their text later.
     */
    public static AlertDialog.Builder createLoginDialog(EditText username, EditText password) {
        Activity currentActivity = AppInspector.getInstance().getCurrentActivity();

        LinearLayout dialogLayout = new LinearLayout(currentActivity);
        final int leftPadding = ViewUtils.dpToPx(24);
        final int spacing = ViewUtils.dpToPx(8);
        // Left padding is 24 dp and right is 20 dp; the 8 dp bottom value is also used as the gap
        // under the username field.
        dialogLayout.setPadding(leftPadding, 0, ViewUtils.dpToPx(20), spacing);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        // dialog info text
        TextView info = new TextView(currentActivity);
        info.setTextSize(15f);
        info.setLineSpacing(1, 1.0f);
        info.setText("\nLogin with your Guidely credentials\nto activate Power Mode");
        info.setTextColor(Color.BLACK);

        // info container
        LinearLayout infoContainer = new LinearLayout(currentActivity);
        // The bottom padding of 60 is in raw pixels, unlike the dp-converted paddings around it.
        infoContainer.setPadding(ViewUtils.dpToPx(1), 0, 0, 60);
        infoContainer.setOrientation(LinearLayout.VERTICAL);
        infoContainer.addView(info);
        dialogLayout.addView(infoContainer);

        // username container
        LinearLayout usernameContainer = new LinearLayout(currentActivity);
        usernameContainer.setPadding(0, 0, 0, spacing);
        usernameContainer.setOrientation(LinearLayout.VERTICAL);
        usernameContainer.addView(username);
        dialogLayout.addView(usernameContainer);

        // password field
        dialogLayout.addView(password);

        // Fields made by createEditText get the same gray cursor there.
        ViewUtils.setCursorColor(password, Color.GRAY);

        // dialog with login and cancel buttons
        AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity, ThemeColors.dialogTheme);
        dialog.setView(dialogLayout);
        dialog.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return dialog;
    }

    /**
     * Puts a loading image on top and, below it, the caller's progress text and bar side by side
     * in a horizontal row.
     */
    public static AlertDialog.Builder createProgressDialog(TextView progressText, ProgressBar progressBar) {
        Activity currentActivity = AppInspector.getInstance().getCurrentActivity();

        //behind the scene layout params
        final LinearLayout.LayoutParams dialogLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        //dialog layout
        LinearLayout dialogLayout = new LinearLayout(currentActivity);
        dialogLayoutParams.gravity = Gravity.CENTER;
        dialogLayout.setLayoutParams(dialogLayoutParams);
        // The 100 padding on each side and the row's top margin of 70 below are raw pixel values.
        dialogLayout.setPadding(100, 100, 100, 100);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        //logo image
        imageParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ImageView image = ActivityHelper.createImageView(0,
                DrawableIds.LOADING, imageParams,
                currentActivity);

        //text view
        textParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        //text at dialog
        textParams.topMargin = 70;
        LinearLayout contentLayout = new LinearLayout(currentActivity);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setLayoutParams(textParams);
        progressText.setTextSize(18f);
        progressText.setLineSpacing(1, 1.0f);
        progressText.setTextColor(Color.BLACK);

        // Android throws when a view that already has a parent is added elsewhere, so both views
        // are detached first; this lets the same text view and bar be reused across successive
        // progress dialogs.
        if (progressText.getParent() != null)
            ((ViewGroup) progressText.getParent()).removeView(progressText);

        if (progressBar.getParent() != null)
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);

        contentLayout.addView(progressText);
        contentLayout.addView(progressBar);

        dialogLayout.addView(image);
        dialogLayout.addView(contentLayout);

        //loading dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity, ThemeColors.dialogTheme);
        dialog.setView(dialogLayout);

        return dialog;
    }

    /**
     * Creates one themed input field; email prefills the text only when non-empty, and type is an
     * InputType flag set passed straight to setInputType.
     */
    public static EditText createEditText(String email, String hint, int type) {
        Activity currentActivity = AppInspector.getInstance().getCurrentActivity();

        EditText editText = new EditText(currentActivity);
        editText.setInputType(type);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(Color.GRAY);
        try {
            editText.setHint(hint);
            if (!TextUtils.isEmpty(email)) {
                editText.setText(email);
            }
        } catch (Exception error) {
            AbbiLog.error(error.toString());
        }
        // mutate() gives this field its own background drawable state, so the tint does not spread
        // to other views sharing that drawable; parseColor throws if the ThemeColors string is not
        // a valid color.
        editText.getBackground().mutate().setColorFilter(Color.parseColor(ThemeColors.hintColor), PorterDuff.Mode.SRC_ATOP);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The tint follows focus: primaryColor while focused, hintColor otherwise,
                // matching the unfocused tint applied at creation.
                if (hasFocus) {
                    view.getBackground().mutate().setColorFilter(Color.parseColor(ThemeColors.primaryColor), PorterDuff.Mode.SRC_ATOP);
                } else {
                    view.getBackground().mutate().setColorFilter(Color.parseColor(ThemeColors.hintColor), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        ViewUtils.setCursorColor(editText, Color.GRAY);


        return editText;
    }

}
