package com.dorderio.sktar.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the app's dialogs.
 */
public class DialogUtil {

    /**
     * @param iconId the dialog's icon, or 0 or less for none
     * @return a dialog with a message and an OK button
     */
    public static Dialog createMessageDialog(Context context, String title, String message, String okText,
                                             DialogInterface.OnClickListener okListener, int iconId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(okText, okListener);
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        return builder.create();
    }

    /**
     * @param iconId the dialog's icon, or 0 or less for none
     * @return a dialog with a message and yes and no buttons
     */
    public static Dialog createConfirmDialog(Context context, String title, String message, String yesText,
                                             String noText, DialogInterface.OnClickListener yesListener,
                                             DialogInterface.OnClickListener noListener, int iconId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(yesText, yesListener).setNegativeButton(noText, noListener);
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        return builder.create();
    }
}
