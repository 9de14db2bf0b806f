/*
 * Shows a logout confirmation dialog built from a layout and keeps the current dialog in a static
 * field, so other code can fetch or dismiss it. The reminder switch starts checked and saves each
 * change to preferences. The continue and cancel buttons each run the caller's optional listener
 * first, then close the dialog and clear the field.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * Class for handling the control on displaying the logout dialog for users with SSO.
 *
 */
public final class SSOLogoutActionDialog
{
    /**
     * The  dialog
     */
    public static AlertDialog alertDialog;

    private SSOLogoutActionDialog()
    {
        // exists only to defeat instantiation.
    }

    /**
     * set switch to true and not implement any listeners for the button click.
     * @param context - context
     */
    static void showLogoutAlertDialog(Context context)
    {
        // Passes no listeners, so both buttons only close the dialog.
        showLogoutAlertDialog(context, null, null);
    }

    /**
     *
     * @param context - context
     * @param onClickLogoutContinueButton  - button click continue
     * @param onClickCancelButton  - button click cancel
     */
    public static void showLogoutAlertDialog(Context context, View.OnClickListener onClickLogoutContinueButton, View.OnClickListener onClickCancelButton)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View alertView;
        alertView = inflater.inflate(R.layout.dialog_logout_action_inter, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(alertView);
        // The field is replaced before any listener reads it, so a dialog opened by an earlier
        // call can no longer be reached through it.
        alertDialog = alertDialogBuilder.create();

        SwitchCompat reminderSwitch = alertView.findViewById(R.id.logout_remind_switch);

        // set default to true
        reminderSwitch.setChecked(true);
        // Only toggles are saved. The checked default is not written, so the stored preference
        // keeps its earlier value until the user flips the switch.
        reminderSwitch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    PreferenceHelperImpl preferenceHelper = new PreferenceHelperImpl(context);
                    preferenceHelper.setRemindForLogout(isChecked);
                }
        );

        Button userLogoutContinueButton = alertView.findViewById(R.id.logout_continue_button);
        userLogoutContinueButton.setOnClickListener(view -> {

            if(onClickLogoutContinueButton!=null) {
                onClickLogoutContinueButton.onClick(view);
            }

            // The caller's listener runs first. If it already called dismissLogoutAlertDialog, the
            // field is null here and this step is skipped.
            if (alertDialog != null && alertDialog.isShowing() ) {
                alertDialog.dismiss();
            }
            alertDialog = null;

        });

        Button userCancelButton = alertView.findViewById(R.id.logout_cancel_button);
        userCancelButton.setOnClickListener(view -> {
            if(onClickCancelButton!=null) {
                onClickCancelButton.onClick(view);
            }

            if (alertDialog != null && alertDialog.isShowing() ) {
                // Cancel takes the dialog's cancel path, while continue uses dismiss.
                alertDialog.cancel();
            }
            alertDialog = null;
        });

        alertDialog.show();

    }

    public static void dismissLogoutAlertDialog() {
        // The null check means repeated calls, or calls after a button closed the dialog, do
        // nothing.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public static AlertDialog getLogoutAlertDialog() {
        return alertDialog;
    }
}
