package com.ixravio.ion.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/**
 * The SDK's dialog for full-screen and modal content.
 */
public class IonDialog extends AppCompatDialog {

    public IonDialog(Context context) {
        super(context);
    }

    /**
     * A themeResId of 0 uses the dialog theme of the context's theme.
     */
    public IonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
