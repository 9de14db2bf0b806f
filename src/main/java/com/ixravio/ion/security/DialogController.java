package com.ixravio.ion.security;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.VolleyError;
import com.ixravio.android.ion.R;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.dialog.IonDialog;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.Checkpoint;
import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A controller class which shows and manages dialogs for an {@link IonActivity}.
 * <p>
 * The dialogs can be shown either using the {@link IonActivity} directly or via this controller
 */
public class DialogController {

    /** Style to show for an error dialog */
    public static final int DIALOG_TYPE_ERROR = 0;
    /** Style to show for a progress dialog */
    public static final int DIALOG_TYPE_PROGRESS = 1;
    /** Style to show for a full screen (modal) dialog */
    public static final int DIALOG_TYPE_FULLSCREEN = 2;
    /** Style to show for a confirmation dialog */
    public static final int DIALOG_TYPE_CONFIRMATION = 3;

    /** Indicates that no button resource id is associated with a button. This will force the button to be hidden */
    public static final int NO_BUTTON = -1;

    private static final String DEFAULT_BLANK = "";

    private static final String TAG = DialogController.class.getSimpleName();

    /**
     * Static, so listeners are shared by every controller and stay registered until removed;
     * duplicates are ignored because it is a set.
     */
    private static final HashSet<OnDialogListener> globalDialogListeners = new HashSet<>();

    // Error dialogs currently tracked so they can be hidden together
    private final ArrayList<AlertDialog> errorDialogs = new ArrayList<>();
    Toast toast;
    AlertDialog cancelRetryDialog;
    AppCompatDialog progressDialog;
    AppCompatDialog fullScreenDialog;
    Toast delayedToast;

    /**
     * Weak so a controller kept alive elsewhere does not hold the activity; every method must
     * expect it to be cleared.
     */
    final WeakReference<IonActivity> ionActivityWeakReference;

    public DialogController(IonActivity ionActivity) {
        ionActivityWeakReference = new WeakReference<>(ionActivity);
    }

    private static final int SHORT_DELAY = 2000;

    /**
     * Showing can throw when the window token is no longer valid; the exception is only logged,
     * and the caller still receives the dialog object.
     */
    private static void showSafely(Dialog dialog) {
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
            // this could happen if the app goes to background state right when dialog is about to show, i.e. ignore
            Logger.e(TAG, "Exception thrown when showing dialog", e);
        }
    }

    /**
     * Dismiss is only tried on a showing dialog, so null or already-hidden dialogs are no-ops.
     */
    private static void ensureDismissed(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // If the dialog was previously shown from a destroyed activity, it's possible for it to be
                // attached to a different window than we expect, and therefore throw an IllegalArgumentException.
                // Just log this for tracking
                Logger.e(TAG, "Exception thrown when dismissing dialog", e);
            }
        }
    }

    /**
     * Static and shared by all activities; 0 means no not-connected toast has been shown yet.
     */
    private static long lastNotConnectedToastTime = 0;

    /**
     * Method to register global dialog listener
     *
     * @param dialogListener dialog listener that will be notified when dialog is shown or dismissed
     *
     * @see #removeGlobalDialogListener(OnDialogListener)
     * @see #showAcknowledgment(String, String)
     * @see #showProgressDialog()
     * @see #showVolleyError(VolleyError, DialogInterface.OnClickListener, DialogInterface.OnClickListener)
     * @see #showServerError(DialogInterface.OnClickListener, DialogInterface.OnClickListener)
     * @see #showCommunicationError(DialogInterface.OnClickListener, DialogInterface.OnClickListener)
     */
    public static void addGlobalDialogListener(@NonNull OnDialogListener dialogListener) {
        synchronized (globalDialogListeners) {
            globalDialogListeners.add(dialogListener);
        }
    }

    /**
     * Method to remove previously registered global dialog listener
     *
     * @param dialogListener previously registered dialog listener that should no longer be notified when dialog is shown or dismissed
     *
     * @see #addGlobalDialogListener(OnDialogListener)
     */
    public static void removeGlobalDialogListener(@NonNull OnDialogListener dialogListener) {
        synchronized (globalDialogListeners) {
            globalDialogListeners.remove(dialogListener);
        }
    }

    /**
     * Performs cleanup. This dismisses any {@link #showProgressDialog() progress dialog},
     * {@link #showAcknowledgment(String, String) acknowledgement}, {@link #showCancelRetryError(String, String, DialogInterface.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener) cancel/retry dialog},
     * error dialogs and {@link #showFullScreenDialog(View) full screen dialog}.
     */
    public void cleanup() {
        // Order matters little, but hideAcknowledgment must run so a pending delayed toast cannot
        // appear after cleanup.
        hideProgressDialog();
        hideAcknowledgment();
        hideCancelRetryDialog();
        hideErrorDialogs();
        hideFullScreenDialog();
    }

    /**
     * Hides the cancel retry dialog shown with {@link #showCancelRetryError(String, String, DialogInterface.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener)} or
     * {@link #showCommunicationError(DialogInterface.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener)}
     */
    public void hideCancelRetryDialog() {
        if (cancelRetryDialog != null) {
            // Unlike ensureDismissed, this calls dismiss without a showing check or exception
            // handling.
            cancelRetryDialog.dismiss();
            // Should set cancelRetryDialog to null for getting garbage collected
            cancelRetryDialog = null;
        }
    }

    /**
     * Makes sure to dismiss the cancel/retry dialog if any is showing before putting the new cancel/retry dialog into the cancelRetryDialog variable
     * @param dialog the new cancel/retry dialog to be put into the dialog variable
     * @return the new cancel/retry dialog to allow method chaining
     */
    private AlertDialog resetCancelRetryDialog(AlertDialog dialog) {
        // Any previous cancel/retry dialog is dismissed, so at most one is referenced here; the
        // new dialog is stored whether or not it was actually shown.
        if (cancelRetryDialog != null) {
            cancelRetryDialog.dismiss();
        }
        cancelRetryDialog = dialog;
        return dialog;
    }

    /**
     * Hides the dialogs shown with {@link #showError(String, String, String, DialogInterface.OnClickListener)}
     */
    public void hideErrorDialogs() {
        synchronized (errorDialogs) {
            if (!errorDialogs.isEmpty()) {
                // Each dismiss here runs the dialog's dismiss listener, which removes it from
                // errorDialogs. The lock is reentrant on the same thread, so if the framework
                // calls the listener synchronously the list changes while being iterated; clear()
                // runs afterwards regardless.
                for (AlertDialog errorDialog : errorDialogs) {
                    errorDialog.dismiss();
                }
                errorDialogs.clear();
            }
        }
    }

    /**
     * Hides the acknowledgment shown with {@link #showAcknowledgment(String, String)}
     */
    public void hideAcknowledgment() {
        if (timer != null) {
            timer.cancel();
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (delayedToast != null) {
            delayedToast.cancel();
            delayedToast = null;
        }
    }

    /**
     * Hides the progress dialog shown with {@link #showProgressDialog()}
     */
    public void hideProgressDialog() {
        // Same class-wide lock as showProgressDialog, so a hide cannot interleave with a show on
        // another thread.
        synchronized (DialogController.class) {
            ensureDismissed(progressDialog);
            progressDialog = null;
        }
    }

    /**
     * Hides the full screen dialog shown with {@link #showFullScreenDialog(View)}
     */
    public void hideFullScreenDialog() {
        ensureDismissed(fullScreenDialog);
        fullScreenDialog = null;
    }

    private CountDownTimer timer;

    /**
     * Shows the first message as a toast, and the second message as another toast after a short delay
     * @param msg1 message shown right away; shown as a long toast if there is no msg2
     * @param msg2 message shown after a short delay
     */
    public void showAcknowledgment(final String msg1, final String msg2) {
        // Cancels any earlier pair first, so a pending delayed toast from a previous call never
        // shows after this one's.
        hideAcknowledgment();
        IonActivity activity = ionActivityWeakReference.get();
        if (activity != null && !activity.isFinishing()) {
            // With only msg1 it is shown long; with both messages msg1 is short so the two toasts
            // do not overlap much. If both are null nothing is shown.
            if (msg2 == null && msg1 != null) {
                toast = Toast.makeText(activity, msg1, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            } else {
                if (msg1 != null) {
                    toast = Toast.makeText(activity, msg1, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
                // msg1 alone was handled above; this is reached only when both are null, and then
                // nothing is scheduled.
                if (msg2 == null) {
                    // Nothing to schedule without a second message
                    return;
                }
                delayedToast = Toast.makeText(activity, msg2, Toast.LENGTH_SHORT);
                delayedToast.setGravity(Gravity.TOP, 0, 0);
                // Interval equals total duration, so onTick does no useful work and only onFinish
                // matters; the second toast appears 2000 ms after the first.
                timer = new CountDownTimer(SHORT_DELAY, SHORT_DELAY) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // delayedToast is nulled by hideAcknowledgment, so if it runs after the
                        // timer was scheduled but before it fires, the pending second toast is
                        // skipped even if cancel() had no effect.
                        if (delayedToast != null) {
                            delayedToast.show();
                        }
                    }
                };
                timer.start();
            }
        }
    }

    /**
     * Shows an {@link AppCompatDialog} with a {@link ProgressBar} as it's contents.
     * <p>
     * The returned dialog will be modal and not cancellable.
     * <p>
     * You should call {@link #hideProgressDialog()} in order to conserve memory.
     *
     * @return The dialog that will be shown to the user
     */
    public Dialog showProgressDialog() {
        // Locks on the class, not the instance, so progress dialogs of all controllers are created
        // and hidden one at a time.
        synchronized (DialogController.class) {
            // Pending acknowledgment toasts are cancelled whenever a progress dialog is requested,
            // even if one is already showing.
            hideAcknowledgment();
            IonActivity activity = ionActivityWeakReference.get();

            if (activity != null && !activity.isFinishing()) {
                // Returns the existing dialog so repeated calls do not stack spinners.
                if (isProgressDialogShowing()) {
                    return progressDialog; // it is already showing
                }
                progressDialog = new AppCompatDialog(ionActivityWeakReference.get());
                progressDialog.setOnShowListener(dialogInterface -> onShowGlobalListener(DIALOG_TYPE_PROGRESS, dialogInterface));
                progressDialog.setOnDismissListener(dialogInterface -> onDismissGlobalListener(DIALOG_TYPE_PROGRESS, dialogInterface));
                // makeModal also shows the dialog; the content view is set after it is already
                // showing.
                makeModal(progressDialog);
                progressDialog.setContentView(new ProgressBar(ionActivityWeakReference.get()));
            }
            // Returns null if the activity is gone or finishing and no dialog was created before;
            // otherwise a dialog left from an earlier call may be returned.
            return progressDialog;
        }
    }

    /**
     * Checks to see if the progress dialog is currently showing
     *
     * @return true if the progress dialog is showing
     */
    public boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Shows a fullscreen dialog
     * @param customView A custom view to be shown within the dialog
     * @return The dialog which was shown.
     */
    public AppCompatDialog showFullScreenDialog(View customView) {
        final IonActivity activity = ionActivityWeakReference.get();
        // Built even when the activity is null or finishing; it is then returned unshown but still
        // kept in fullScreenDialog.
        fullScreenDialog = new IonDialog(activity, R.style.IxravioThemeNoActionBar);
        fullScreenDialog.setOnShowListener(dialogInterface -> onShowGlobalListener(DIALOG_TYPE_FULLSCREEN, dialogInterface));
        fullScreenDialog.setOnDismissListener(dialogInterface -> onDismissGlobalListener(DIALOG_TYPE_FULLSCREEN, dialogInterface));

        Window w;
        if ((w = fullScreenDialog.getWindow()) != null) {
            w.setWindowAnimations(R.style.DialogNoAnimation);
        }

        fullScreenDialog.setContentView(customView);
        fullScreenDialog.setCancelable(false);
        fullScreenDialog.setCanceledOnTouchOutside(false);

        if (activity != null && !activity.isFinishing()) {
            showSafely(fullScreenDialog);
        }
        return fullScreenDialog;
    }

    /**
     * Shows the {@link View} provided as a {@link IonDialog} making it modal. The returned dialog will not be automatically
     * dismissed.
     *
     * @param view The custom view for the {@link android.app.Dialog} to show
     * @return a {@link IonDialog} with the provided dialog contents
     */
    public Dialog showAsModal(View view) {
        IonActivity activity = ionActivityWeakReference.get();
        // The dialog is only made modal (and shown) if the activity is live; otherwise it is
        // returned unshown and cancellable.
        Dialog dialog = new IonDialog(activity);
        if (activity != null && !activity.isFinishing()) {
            makeModal(dialog);
        }
        // The content view is set after makeModal has already shown the dialog.
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Transparent background and no animation, not cancellable by back or outside touch, then
     * shown immediately.
     */
    private static void makeModal(Dialog dialog) {
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setWindowAnimations(R.style.DialogNoAnimation);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        showSafely(dialog);
    }

    /**
     * Displays a dialog for a VolleyError where the user can cancel or retry the network transaction.
     *
     * @param volleyError the VolleyError to display
     * @param cancelListener a DialogInterface.OnClickListener that will be
     *            triggered if the user taps "Cancel" or cancels the dialog
     * @param retryListener a DialogInterface.OnClickListener that will be
     *            triggered if the user taps "Retry"
     * @return The {@link AlertDialog} which will be show to user
     */
    public AlertDialog showVolleyError(VolleyError volleyError, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener) {
        return showVolleyError(volleyError, cancelListener, retryListener, null);
    }

    /**
     * Displays a dialog for a VolleyError where the user can cancel or retry the network transaction.
     *
     * @param volleyError the VolleyError to display
     * @param cancelListener a DialogInterface.OnClickListener that will be
     *            triggered if the user taps "Cancel" or cancels the dialog
     * @param retryListener a DialogInterface.OnClickListener that will be
     *            triggered if the user taps "Retry"
     * @param dismissListener a DialogInterface.OnDismissListener that will be
     *            triggered if the error dialog is dismissed
     * @return The {@link AlertDialog} which will be show to user
     */
    public AlertDialog showVolleyError(VolleyError volleyError, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener, DialogInterface.OnDismissListener dismissListener) {
        if (RequestHelper.isCommunicationError(volleyError)) {
            return showCommunicationError(cancelListener, retryListener, dismissListener);
        } else {
            return showServerError(cancelListener, retryListener, dismissListener);
        }
    }

    /**
     * Displays a dialog for a VolleyError where the user can retry or logout.
     *
     * @param volleyError the VolleyError
     * @param logoutListener a DialogInterface.OnClickListener that will be
     *            triggered if the user taps "logout"
     * @param retryListener a DialogInterface.OnClickListener that will be
     *            triggered if the user taps "retry"
     * @return The {@link AlertDialog} which will be show to user
     */
    public AlertDialog showVolleyErrorWithLogoutOption(VolleyError volleyError,
                                                 DialogInterface.OnClickListener logoutListener,
                                                 DialogInterface.OnClickListener retryListener) {
        if (RequestHelper.isCommunicationError(volleyError)) {
            return showCommunicationErrorWithLogoutOption(logoutListener, retryListener);
        } else {
            return showServerErrorWithLogoutOption(logoutListener, retryListener);
        }
    }

    /**
     * Reset session dialog.
     *
     * @param listener the listener
     */
    public AlertDialog showSessionReset(DialogInterface.OnClickListener listener) {
        IonActivity activity = ionActivityWeakReference.get();
        // When the activity is gone all texts become empty strings, and showError is still called
        // with them.
        boolean isValidContext = activity != null;
        String title = isValidContext ? activity.getString(R.string.application_session_id_reset_title) : DEFAULT_BLANK;
        String body = isValidContext ? activity.getString(R.string.application_session_id_reset_body) : DEFAULT_BLANK;
        String buttonText = isValidContext ? activity.getString(R.string.close) : DEFAULT_BLANK;
        return showError(title, body, null, null, buttonText, listener, null, null);
    }

    /**Shows a pop up allowing user to cancel or retry sending a request to the server.
     * @param cancelListener
     * Listener to be notified on clicking the cancel button.
     * @param retryListener
     * Listener to be notified on clicking the retry button.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener) {
        return showCommunicationError(cancelListener, retryListener, null);
    }

    /**Shows a pop up allowing user to cancel or retry sending a request to the server.
     * @param cancelListener
     * Listener to be notified on clicking the cancel button.
     * @param retryListener
     * Listener to be notified on clicking the retry button.
     * @param dialogTitle
     * String of the title of the dialog.
     * @param dialogMessage
     * String of the message of the dialog.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showCommunicationErrorDialog(DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener, String dialogTitle, String dialogMessage) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean isValidContext = activity != null;
        if (isValidContext) {
            showNotConnectedToast(activity);
        }

        // Hidden before the fallback check so a fallback call and the custom path both start with
        // no cancel/retry dialog.
        this.hideCancelRetryDialog();

        // fall back to the default communication error popup when title or message text is not available
        if (NullCheckUtils.isNullOrEmpty(dialogTitle) || NullCheckUtils.isNullOrEmpty(dialogMessage)) {
            // Falling back also calls showNotConnectedToast again, but the one-second limit
            // suppresses a second toast.
            return showCommunicationError(cancelListener, retryListener, null);
        }

        String cancelButtonText = isValidContext ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK;
        String retryButtonText = isValidContext ? activity.getString(R.string.retry) : DEFAULT_BLANK;

        return resetCancelRetryDialog(showError(dialogTitle, dialogMessage, null, null, cancelButtonText, cancelListener, retryButtonText, retryListener, null));
    }

    /**Shows a pop up allowing user to cancel or retry sending a request to the server.
     * @param cancelListener
     * Listener to be notified on clicking the cancel button.
     * @param retryListener
     * Listener to be notified on clicking the retry button.
     * @param dismissListener
     * Listener to be notified on closing the dialog.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener, DialogInterface.OnDismissListener dismissListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean isValidContext = activity != null;
        if (isValidContext) {
            showNotConnectedToast(activity);
        }

        this.hideCancelRetryDialog();

        String dialogTitle = isValidContext ? activity.getString(R.string.network_error_title) : DEFAULT_BLANK;
        String dialogMessage = isValidContext ? activity.getString(R.string.network_error_message) : DEFAULT_BLANK;

        return showCancelRetryError(dialogTitle, dialogMessage, cancelListener, retryListener, dismissListener);
    }

    /**
     * Shows a pop up reporting a network communication error and give user option to logout or retry action.
     * <br><br>
     *
     * Will hide the previous cancel/retry dialog set in
     * {@link #showCancelRetryError(String, String, DialogInterface.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener)},
     * {@link #showCancelRetryError(String, DialogInterface.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener)},
     * and previous {@link #showCommunicationError(DialogInterface.OnClickListener, DialogInterface.OnClickListener)}
     *
     * @param logoutListener
     *            Listener to be notified when logout button is tapped.
     * @param retryListener
     *            Listener to be notified when retry button is tapped.
     * @return A reference to the displayed dialog.
     */
    public AlertDialog showCommunicationErrorWithLogoutOption(DialogInterface.OnClickListener logoutListener,
                                                                DialogInterface.OnClickListener retryListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean isValidContext = activity != null;
        if (isValidContext) {
            showNotConnectedToast(activity);
        }

        this.hideCancelRetryDialog();

        String dialogTitle = isValidContext ? activity.getString(R.string.network_error_title) : DEFAULT_BLANK;
        String dialogMessage = isValidContext ? activity.getString(R.string.network_error_message) : DEFAULT_BLANK;
        String buttonLogout = isValidContext ? activity.getString(R.string.logout) : DEFAULT_BLANK;
        String buttonRetry = isValidContext ? activity.getString(R.string.retry) : DEFAULT_BLANK;
        return resetCancelRetryDialog(showError(dialogTitle, dialogMessage, null, null,
                buttonLogout, logoutListener, buttonRetry, retryListener));
    }

    /**Shows a pop up allowing user to retry sending a request to the server.
     * Used in places where we don't have an option to cancel the request.
     * @param listener
     * Listener to be notified on clicking the retry button.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showCommunicationError(DialogInterface.OnClickListener listener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean isValidContext = activity != null;
        if (isValidContext) {
            showNotConnectedToast(activity);
        }

        this.hideCancelRetryDialog();

        String dialogTitle = isValidContext ? activity.getString(R.string.network_error_title) : DEFAULT_BLANK;
        String dialogMessage = isValidContext ? activity.getString(R.string.network_error_message) : DEFAULT_BLANK;
        String buttonText = isValidContext ? activity.getString(R.string.retry) : DEFAULT_BLANK;

        return resetCancelRetryDialog(showError(dialogTitle, dialogMessage, buttonText, listener));
    }

    /**Shows a pop up reporting a server error and give user an option to cancel or retry action.
     * @param cancelListener
     * Listener to be notified on clicking the cancel button.
     * @param retryListener
     * Listener to be notified when retry button is tapped.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showServerError(DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener) {
        return showServerError(cancelListener, retryListener, null);
    }

    /**Shows a pop up reporting a server error and give user an option to cancel or retry action.
     * @param cancelListener
     * Listener to be notified on clicking the cancel button.
     * @param retryListener
     * Listener to be notified when retry button is tapped.
     * @param dialogTitle
     * String of the title of the dialog.
     * @param dialogMessage
     * String of the message of the dialog.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showServerErrorDialog(DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener, String dialogTitle, String dialogMessage) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean isValidContext = activity != null;

        // fall back to the default server error popup when title or message text is not available
        if (NullCheckUtils.isNullOrEmpty(dialogTitle) || NullCheckUtils.isNullOrEmpty(dialogMessage)) {
            return showServerError(cancelListener, retryListener);
        }

        this.hideCancelRetryDialog();
        String cancelButtonText = isValidContext ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK;
        String retryButtonText = isValidContext ? activity.getString(R.string.retry) : DEFAULT_BLANK;
        return resetCancelRetryDialog(showError(dialogTitle, dialogMessage, null, null, cancelButtonText, cancelListener, retryButtonText, retryListener, null));
    }

    /**Shows a pop up reporting a server error and give user an option to cancel or retry action.
     * @param cancelListener
     * Listener to be notified on clicking the cancel button.
     * @param retryListener
     * Listener to be notified when retry button is tapped.
     * @param dismissListener
     * Listener to be notified when the dialog is dismissed.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showServerError(DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener, DialogInterface.OnDismissListener dismissListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean isValidContext = activity != null;
        // The app name fills a placeholder in the server error message resource.
        String appName = isValidContext? AppUtils.getAppName(activity) : DEFAULT_BLANK;
        String dialogMessage = isValidContext ? activity.getString(R.string.server_error_message, appName) : DEFAULT_BLANK;
        return showCancelRetryError(dialogMessage, cancelListener, retryListener, dismissListener);
    }

    /**Shows a pop up reporting a message body and give user an option to cancel or retry action.
     * @param bodyText
     * Body message of the pop up dialog.
     * @param cancelListener
     * Listener to be notified when the cancel button is tapped.
     * @param retryListener
     * Listener to be notified when the retry button is tapped.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showCancelRetryError(String bodyText, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener) {
        return showCancelRetryError(bodyText, cancelListener, retryListener, null);
    }

    /**Shows a pop up reporting a message body and give user an option to cancel or retry action.
     * @param bodyText
     * Body message of the pop up dialog.
     * @param cancelListener
     * Listener to be notified when the cancel button is tapped.
     * @param retryListener
     * Listener to be notified when the retry button is tapped.
     * @param dismissListener
     * Listener to be notified when the dialog is dismissed.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showCancelRetryError(String bodyText, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener, DialogInterface.OnDismissListener dismissListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean isValidContext = activity != null;
        this.hideCancelRetryDialog();
        String cancelButtonText = isValidContext ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK;
        String retryButtonText = isValidContext ? activity.getString(R.string.retry) : DEFAULT_BLANK;
        // The body text goes in the title slot and the message is null, so the text shows as the
        // dialog title.
        return resetCancelRetryDialog(showError(bodyText, null, null, null, cancelButtonText, cancelListener, retryButtonText, retryListener, dismissListener));
    }

    /**Shows a pop up reporting a message body and give user an option to cancel or retry action.
     * @param bodyText
     * Body message of the pop up dialog.
     * @param messageDetail
     * Further details of the issue.
     * @param cancelListener
     * Listener to be notified when the cancel button is tapped.
     * @param retryListener
     * Listener to be notified when the retry button is tapped.
     * @param dismissListener
     * Listener to be notified when the dialog is dismissed.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showCancelRetryError(String bodyText, String messageDetail, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener, DialogInterface.OnDismissListener dismissListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean isValidContext = activity != null;
        this.hideCancelRetryDialog();
        String cancelButtonText = isValidContext ? activity.getString(android.R.string.cancel) : DEFAULT_BLANK;
        String retryButtonText = isValidContext ? activity.getString(R.string.retry) : DEFAULT_BLANK;
        return resetCancelRetryDialog(showError(bodyText, messageDetail, null, null, cancelButtonText, cancelListener, retryButtonText, retryListener, dismissListener));
    }

    /**Shows a pop up reporting a server error and give user an option to logout or retry action.
     * @param logoutListener
     * Listener to be notified when logout button is tapped.
     * @param retryListener
     * Listener to be notified when retry button is tapped.
     * @return
     * A reference to the displayed dialog.
     */
    public AlertDialog showServerErrorWithLogoutOption(DialogInterface.OnClickListener logoutListener, DialogInterface.OnClickListener retryListener) {
        IonActivity activity = ionActivityWeakReference.get();
        boolean isValidContext = activity != null;
        String appName = isValidContext? AppUtils.getAppName(activity) : DEFAULT_BLANK;
        String bodyText = isValidContext ? activity.getString(R.string.server_error_message, appName) : DEFAULT_BLANK;
        String logoutText = isValidContext ? activity.getString(R.string.logout) : DEFAULT_BLANK;
        String retryText = isValidContext ? activity.getString(R.string.retry) : DEFAULT_BLANK;
        // The eight-argument showError is used here, so no dismiss listener is attached.
        return resetCancelRetryDialog(showError(bodyText, null, null, null, logoutText, logoutListener, retryText, retryListener));
    }

    /**
     * Shows an error dialog
     *
     * @param title the dialog title or null if none can be shown
     * @param message the message to display to the user
     * @param buttonText the positive button text, which will be set on the positive button
     * @param listener the OnClickListener which will be notified when the buttonText is tapped
     * @return The {@link AlertDialog} showing the given error, or null when the activity is gone
     *
     */
    public AlertDialog showError(String title, String message, String buttonText, DialogInterface.OnClickListener listener) {
        IonActivity activity = ionActivityWeakReference.get();
        if (activity == null) {
            // the activity was collected, there is nothing to show the dialog on
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);

        builder.setCancelable(true);
        if (buttonText != null) {
            builder.setPositiveButton(buttonText, listener);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> onShowGlobalListener(DIALOG_TYPE_ERROR, dialogInterface));
        // Removing on dismiss keeps errorDialogs to dialogs still open, so hideErrorDialogs only
        // has to deal with live ones.
        dialog.setOnDismissListener((dialogInterface) -> {
            onDismissGlobalListener(DIALOG_TYPE_ERROR, dialogInterface);
            synchronized (errorDialogs) {//Used to track so can clear on transition
                errorDialogs.remove(dialog);
            }
        });

        Window w;
        if ((w = dialog.getWindow()) != null) {
            w.setWindowAnimations(R.style.DialogNoAnimation);
        }

        dialog.setCanceledOnTouchOutside(false);

        // Added before showing, so a dialog that never shows (activity finishing, or show()
        // throwing) is still tracked and dismissed by hideErrorDialogs.
        synchronized (errorDialogs) {//Used to track so can clear on transition
            errorDialogs.add(dialog);
        }

        if (!activity.isFinishing()) {
            showSafely(dialog);
        }
        // Logged even when the dialog was not shown because the activity was finishing or show()
        // threw.
        CheckpointLogger.logEvent(IonApplication.getInstance(), new Checkpoint("ALERT_VIEW_SHOW", null, title));

        return dialog;
    }

    /**
     * Shows an error dialog
     *
     * @param title the dialog title or null if none can be shown
     * @param message the message to display to the user
     * @param neutralButtonText the neutral button text, which will be set on the neutral button
     * @param neutralButtonListener the OnClickListener which will be notified when the neutralButtonText is tapped
     * @param negativeButtonText the negative button text, which will be set on the negative button
     * @param negativeListener the OnClickListener which will be notified when the negativeButtonText is tapped
     * @param positiveButtonText the positive button text, which will be set on the positive button
     * @param positiveListener the OnClickListener which will be notified when the positiveButtonText is tapped
     * @return The {@link AlertDialog} showing the given error, or null when the activity is gone
     *
     */
    public AlertDialog showError(String title, String message, String neutralButtonText, DialogInterface.OnClickListener neutralButtonListener,
            String negativeButtonText, DialogInterface.OnClickListener negativeListener,
            String positiveButtonText, DialogInterface.OnClickListener positiveListener) {
        return showError(title, message, neutralButtonText, neutralButtonListener, negativeButtonText, negativeListener, positiveButtonText, positiveListener, null);
    }

    /**
     * Shows an error dialog
     *
     * @param title the dialog title or null if none can be shown
     * @param message the message to display to the user
     * @param neutralButtonText the neutral button text, which will be set on the neutral button
     * @param neutralButtonListener the OnClickListener which will be notified when the neutralButtonText is tapped
     * @param negativeButtonText the negative button text, which will be set on the negative button
     * @param negativeListener the OnClickListener which will be notified when the negativeButtonText is tapped
     * @param positiveButtonText the positive button text, which will be set on the positive button
     * @param positiveListener the OnClickListener which will be notified when the positiveButtonText is tapped
     * @param dismissListener the OnDismissListener to be notified when the dialog is dismissed
     * @return The {@link AlertDialog} showing the given error, or null when the activity is gone
     *
     */
    public AlertDialog showError(String title, String message, String neutralButtonText, DialogInterface.OnClickListener neutralButtonListener,
            String negativeButtonText, DialogInterface.OnClickListener negativeListener,
            String positiveButtonText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnDismissListener dismissListener) {
        if (ionActivityWeakReference.get() == null) {
            // the activity was collected, there is nothing to show the dialog on
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ionActivityWeakReference.get());
        if (title != null) {
            builder.setTitle(title);
        }

        builder.setMessage(message);

        builder.setCancelable(true);

        if (neutralButtonText != null) {
            builder.setNeutralButton(neutralButtonText, neutralButtonListener);
        }

        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, negativeListener);
        }

        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, positiveListener);
        }

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> onShowGlobalListener(DIALOG_TYPE_ERROR, dialogInterface));
        // Order inside this listener: global listeners first, then the caller's dismiss listener,
        // then removal from the tracked list. A listener that shows a new error dialog adds it
        // before this one is removed.
        dialog.setOnDismissListener((dialogInterface) -> {
            onDismissGlobalListener(DIALOG_TYPE_ERROR, dialogInterface);
            // notify the caller's dismiss listener, if any
            if (dismissListener != null) {
                dismissListener.onDismiss(dialogInterface);
            }
            synchronized (errorDialogs) {//Used to track so can clear on transition
                errorDialogs.remove(dialog);
            }
        });

        Window w;
        if ((w = dialog.getWindow()) != null) {
            w.setWindowAnimations(R.style.DialogNoAnimation);
        }

        dialog.setCanceledOnTouchOutside(false);

        // Only wired when a negative listener exists. Back press or other cancel then reaches the
        // caller as a negative tap with BUTTON_NEGATIVE, so callers cannot tell a cancel from a
        // real tap.
        if (negativeListener != null) {
            dialog.setOnCancelListener(dialogInterface -> {
                // treat cancelling the dialog as a tap on the negative button
                negativeListener.onClick(new DialogInterface() {
                    @Override
                    public void cancel() {}
                    @Override
                    public void dismiss() {}
                }, DialogInterface.BUTTON_NEGATIVE);
            });
        }

        synchronized (errorDialogs) {//Used to track so can clear on transition
            errorDialogs.add(dialog);
        }

        // The reference is read twice; the activity can be collected between the two reads, so
        // both checks are needed as written.
        if (ionActivityWeakReference.get() != null && !ionActivityWeakReference.get().isFinishing()) {
            showSafely(dialog);
        }
        // Logged whether or not the dialog was actually shown.
        CheckpointLogger.logEvent(IonApplication.getInstance(), new Checkpoint("ALERT_VIEW_SHOW", null, title));

        return dialog;
    }

    /**
     * Returns null both for NO_BUTTON and when the activity is gone, which hides the button either
     * way.
     */
    private String nullOrString(int stringResId) {
        if (stringResId == NO_BUTTON) {
            return null;
        } else if (ionActivityWeakReference.get() != null) {
            return ionActivityWeakReference.get().getString(stringResId);
        }
        return null;
    }

    /**
     * Shows a confirmation dialog
     * @param titleResId the resId for the title of the dialog
     * @param messageResId the resId for the message of the dialog
     * @param neutralResId the resId for the neutral button of the dialog, which may be set to
     * {@link #NO_BUTTON} to hide the neutral button
     * @param neutralListener the OnClickListener which will be notified if the user taps
     * the neutral response
     * @param negativeResId the resId for the negative button of the dialog, which may be set to
     * {@link #NO_BUTTON} to hide the negative button
     * @param negativeListener the OnClickListener which will be notified if the user taps
     * the negative response
     * @param positiveResId the resId for the positive button of the dialog, which may be set to
     * {@link #NO_BUTTON} to hide the positive button
     * @param positiveListener the OnClickListener which will be notified if the user taps
     * the positive response
     * @return The {@link AlertDialog} shown, or null if the activity is not available
     *
     */
    protected AlertDialog showConfirmationDialog(int titleResId, int messageResId, int neutralResId,
            DialogInterface.OnClickListener neutralListener,
            int negativeResId, DialogInterface.OnClickListener negativeListener,
            int positiveResId, DialogInterface.OnClickListener positiveListener) {
        return showConfirmationDialog(titleResId, messageResId, neutralResId, neutralListener, negativeResId, negativeListener, positiveResId, positiveListener, null);
    }

    /**
     * Shows a confirmation dialog
     *
     * @param titleResId the resId for the title of the dialog
     * @param messageResId the resId for the message of the dialog
     * @param neutralResId the resId for the neutral button of the dialog, which may be set to
     * {@link #NO_BUTTON} to hide the neutral button
     * @param neutralListener the OnClickListener which will be notified if the user taps
     * the neutral response
     * @param negativeResId the resId for the negative button of the dialog, which may be set to
     * {@link #NO_BUTTON} to hide the negative button
     * @param negativeListener the OnClickListener which will be notified if the user taps
     * the negative response
     * @param positiveResId the resId for the positive button of the dialog, which may be set to
     * {@link #NO_BUTTON} to hide the positive button
     * @param positiveListener the OnClickListener which will be notified if the user taps
     * the positive response
     * @param dismissListener the OnDismissListener to be notified when the dialog is dismissed
     * @return The {@link AlertDialog} shown, or null if the activity is not available
     *
     */
    protected AlertDialog showConfirmationDialog(int titleResId, int messageResId, int neutralResId,
            DialogInterface.OnClickListener neutralListener,
            int negativeResId, DialogInterface.OnClickListener negativeListener,
            int positiveResId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnDismissListener dismissListener) {
        // Returns null when the activity is gone or finishing, so callers must handle a null
        // dialog.
        if (ionActivityWeakReference.get() == null || ionActivityWeakReference.get().isFinishing()) {
            return null;
        } else {
            String title = ionActivityWeakReference.get().getString(titleResId);
            String message = ionActivityWeakReference.get().getString(messageResId);
            String neutralText =  nullOrString(neutralResId);
            String negativeText =  nullOrString(negativeResId);
            String positiveText =  nullOrString(positiveResId);
            AlertDialog.Builder builder = new AlertDialog.Builder(ionActivityWeakReference.get());

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(true);

            if (neutralText != null) {
                builder.setNeutralButton(neutralText, neutralListener);
            }

            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            }

            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            }

            AlertDialog dialog = builder.create();

            dialog.setOnShowListener(dialogInterface -> onShowGlobalListener(DIALOG_TYPE_CONFIRMATION, dialogInterface));
            // Confirmation dialogs are not added to errorDialogs, so hideErrorDialogs and cleanup
            // do not dismiss them.
            dialog.setOnDismissListener((dialogInterface) -> {
                onDismissGlobalListener(DIALOG_TYPE_CONFIRMATION, dialogInterface);
                // notify the caller's dismiss listener, if any
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialogInterface);
                }
            });

            showSafely(dialog);

            return dialog;
        }
    }

    /**
     * Listeners run while holding the set's lock; one that adds or removes a global listener from
     * this callback modifies the set mid-iteration.
     */
    private static void onShowGlobalListener(int dialogType, DialogInterface dialogInterface) {
        CheckpointLogger.logEvent(IonApplication.getInstance(), getDialogCheckpointName(dialogType, true));
        synchronized (globalDialogListeners) {
            for (OnDialogListener listener : globalDialogListeners){
                listener.onShow(dialogType, dialogInterface);
            }
        }
    }

    private static void onDismissGlobalListener(int dialogType, DialogInterface dialogInterface) {
        CheckpointLogger.logEvent(IonApplication.getInstance(), getDialogCheckpointName(dialogType, false));
        synchronized (globalDialogListeners) {
            for (OnDialogListener listener : globalDialogListeners){
                listener.onDismiss(dialogType, dialogInterface);
            }
        }
    }
    /**
     * Any type outside the four constants is logged under the generic name, e.g. DIALOG_SHOW.
     */
    private static String getDialogCheckpointName(int dialogType, boolean isShow) {
        String dialogTypeName;
        switch (dialogType)
        {
            case DialogController.DIALOG_TYPE_CONFIRMATION:
                dialogTypeName = "CONFIRMATION_DIALOG";
                break;
            case DialogController.DIALOG_TYPE_PROGRESS:
                dialogTypeName = "PROGRESS_DIALOG";
                break;
            case DialogController.DIALOG_TYPE_FULLSCREEN:
                dialogTypeName = "FULLSCREEN_DIALOG";
                break;
            case DialogController.DIALOG_TYPE_ERROR:
                dialogTypeName = "ALERT_VIEW";
                break;
            default:
                dialogTypeName = "DIALOG";
        }
        return dialogTypeName + (isShow ? "_SHOW" : "_DISMISS");
    }

    /**
     * Shows a custom toast if the device is not connected to the network
     * @param activity The activity we will be displaying the toast in
     */
    public static void showNotConnectedToast(IonActivity activity){
        if (activity != null && !activity.isFinishing()) {
            // show at most one toast per second
            if (lastNotConnectedToastTime == 0 || System.currentTimeMillis() - lastNotConnectedToastTime > 1000) {
                // Stamped before the toast is built, so a failure while inflating the layout still
                // counts as a shown toast for the next second.
                lastNotConnectedToastTime = System.currentTimeMillis();
                LayoutInflater inflater = activity.getLayoutInflater();
                // The root looked up here is passed only as the inflate parent; if the activity
                // has no such view it is null and the layout is inflated detached.
                View layout = inflater.inflate(R.layout.not_connected_toast,
                        activity.findViewById(R.id.toast_layout_not_connected));

                TextView text = layout.findViewById(R.id.textNotConnected);
                text.setText(activity.getString(R.string.server_error_not_connected));

                Toast toast = new Toast(activity);
                toast.setGravity(Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.BOTTOM, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
            }
        }
    }

    /**
     * Interface definition for a callback listening all dialogs
     * @see #addGlobalDialogListener(OnDialogListener)
     * @see #removeGlobalDialogListener(OnDialogListener)
     */
    public interface OnDialogListener {
        /**
         * Called when a dialog is shown.
         *
         * @param dialogType type of dialog shown
         * @param dialog the dialog that was shown
         */
        void onShow(@DialogType int dialogType, DialogInterface dialog);

        /**
         * Called when a dialog is dismissed.
         *
         * @param dialogType type of dialog dismissed
         * @param dialog the dialog that was dismissed
         */
        void onDismiss(@DialogType int dialogType, DialogInterface dialog);
    }

    /**
     * SOURCE retention: the annotation only guides lint on the listener parameters and is gone at
     * runtime.
     */
    @IntDef({DIALOG_TYPE_ERROR, DIALOG_TYPE_PROGRESS, DIALOG_TYPE_FULLSCREEN, DIALOG_TYPE_CONFIRMATION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogType {};
}
