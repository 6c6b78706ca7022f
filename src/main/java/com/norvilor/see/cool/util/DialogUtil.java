/*
 * Builds a spinner dialog with the given message without showing it. The one cancelable flag
 * governs both the back key and touches outside the dialog.
 */
package com.norvilor.see.cool.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {
    /**
     * 加载中对话框
     */
    public static Dialog createDialog(Context context, boolean cancelable, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }
}
