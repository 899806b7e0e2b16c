package com.free.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.free.base.R;

/**
 * A small dialog with a progress spinner and a message, shown while the screen waits for work.
 */
public class LoadingDialog extends Dialog {
    private TextView tvMessage;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_loading);
        // Looked up after setContentView, since the view does not exist before it.
        tvMessage = findViewById(R.id.tvMessage);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }
}
