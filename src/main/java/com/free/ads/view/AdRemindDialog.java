/*
 * An AlertDialog whose message is resolved from a string resource at construction.
 */
package com.free.ads.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 广告提示对话框：显示给定的提示文字
 */
public class AdRemindDialog extends AlertDialog {

    public AdRemindDialog(Context context, int messageRes) {
        super(context);
        setMessage(context.getString(messageRes));
        // A null listener still dismisses the dialog when OK is pressed.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
