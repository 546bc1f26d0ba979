/*
 * Wraps an AlertDialog.Builder so callers set a title, message, custom view and up to two buttons,
 * then call show to build and display a modal dialog on the current activity. Calls must come in
 * that order. show creates the dialog from the builder's settings at that moment, so a later
 * setView or addButton does not reach it. getDialog, disablePositiveButton and
 * enablePositiveButton act on the dialog made by show.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class PopupDialog
{
    private AlertDialog dialog;
    private final AlertDialog.Builder builder;
    private boolean positiveButtonSet;

    public PopupDialog(String title)
    {
        this(title, null);
    }

    public PopupDialog(String title, String message)
    {
        // The builder is tied to whatever activity AppInspector reports when the object is
        // constructed, not when show runs.
        Activity activity = AppInspector.getInstance().getCurrentActivity();

        this.builder = new AlertDialog.Builder(activity, ThemeColors.dialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
    }

    public AlertDialog getDialog()
    {
        return dialog;
    }

    public void setView(View contentView)
    {
        this.builder.setView(contentView);
    }

    /**
     * The first call sets the positive button and each later call sets the negative one, so a
     * third call replaces the second button's text and listener.
     */
    public void addButton(String text, final DialogInterface.OnClickListener listener)
    {
        if (!positiveButtonSet)
        {
            this.positiveButtonSet = true;
            builder.setPositiveButton(text, listener);
        }
        else
        {
            builder.setNegativeButton(text, listener);
        }
    }

    public void show(boolean disablePositiveButton)
    {
        try
        {

            dialog = builder.create();

            ListView list = dialog.getListView();
            if (list != null)
            {
                list.setDivider(new ColorDrawable(Color.parseColor(ThemeColors.lightGrayColor)));
                list.setDividerHeight(2);
            }

            // With both off, neither a tap outside nor the back key closes the dialog, so it
            // closes only through its buttons or code.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    // Button colours are set in onShow because getButton returns null until the
                    // dialog has been shown.
                    Button b = PopupDialog.this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (b != null)
                    {
                        b.setTextColor(Color.parseColor(ThemeColors.secondaryTextColor));
                    }

                    b = PopupDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (b != null)
                    {
                        b.setTextColor(Color.parseColor(ThemeColors.primaryColor));
                    }

                }
            });

            AbbiLog.debug("getPromotions mSelectAdminDialog");

            dialog.show();

            // Disabling happens after dialog.show() for the same reason: before it the positive
            // button does not exist yet.
            if (disablePositiveButton)
            {
                disablePositiveButton();
            }
        }
        catch (Exception e)
        {
            AbbiLog.logException(e);
            AbbiLog.error("Error: " + e.getMessage());
        }
    }

    /**
     * Requires show to have run first; before that dialog is null and this call throws
     * NullPointerException.
     */
    public void disablePositiveButton()
    {
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
        {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    public void enablePositiveButton()
    {
        if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
        {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    public void dismiss2()
    {
        try
        {
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
        catch (Exception e)
        {
            AbbiLog.error("dismiss() failed. message: %s", e.getMessage());
        }


    }
}
