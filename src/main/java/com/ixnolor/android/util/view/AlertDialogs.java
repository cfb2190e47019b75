package com.ixnolor.android.util.view;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Message dialogs with one neutral OK button, which closes the dialog unless the caller replaces
 * its click listener after show().
 */
public class AlertDialogs {

    public static AlertDialog create(Context context, int messageRes) {
        return create(context, "", context.getString(messageRes));
    }

    public static AlertDialog create(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .create();
    }
}
