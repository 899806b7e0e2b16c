/*
 * A DialogFragment whose dialog asks for a rating; its positive button passes the fragment's
 * activity to openStorePage, which other code can also call with any context.
 */
package com.free.base.rate.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.blankj.utilcode.util.ToastUtils;
import com.free.base.R;

/**
 * Asks the user to rate the app; "Rate" opens the app's store page, "Later" just closes.
 */
public class RateTipsDialog extends DialogFragment {
    public static final String TAG = "RateTipsDialog";

    public static RateTipsDialog getInstance() {
        // Each call makes a new fragment; nothing is shared between instances.
        return new RateTipsDialog();
    }

    /**
     * Opens the store page of this app (market://details?id=package).
     */
    public static void openStorePage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName()));
            // NEW_TASK lets a context that is not an activity start the store intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(R.string.operation_failed);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built from the fragment's activity each time it is created; the Later
        // button's null listener just dismisses it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_tips_title)
                .setMessage(R.string.rate_tips_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(getActivity());
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .create();
    }
}
