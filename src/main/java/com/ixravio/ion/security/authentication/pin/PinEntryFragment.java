package com.ixravio.ion.security.authentication.pin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonFragment;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.RequestHelper;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PIN entry UX for creation, entry and unlock of the PIN.
 */
public class PinEntryFragment
        extends IonFragment {
    //==============================================================================================
    // Class Variables
    //==============================================================================================
    private static final String TAG = "PinEntryFragment";
    private static final String PIN_ENTRY_PREFIX = "pin_entry_";
    private static final int PIN_ENTRY_LENGTH = 4;
    private static final int PIN_BLOCK_ANIMATION_DURATION_MS = 250;
    private static final int PIN_BLOCK_ANIMATION_DELAY_MS = 500;
    private static final int ORIGINAL_TOP_MARGIN = 108;
    private static final String PIN_BLACKLISTED_ERROR = "PIN_BLACKLISTED";
    private static final int HTTP_MULTI_STATUS = 207;

    //==============================================================================================
    // Instance Members
    //==============================================================================================
    LinearLayout layPinEntryArea;
    EditText txtPinEntry;
    TextView nameDisplayArea;
    TextView tenantDisplayArea;
    private Button emergencyCallButton;
    Button useBiometricsButton;
    private LinearLayout layPinContentArea;
    TextView errorDisplayArea;
    private String pinVerify;
    private String pinBuffer;
    private Handler handler;
    private static final int DELAY_FOR_CONFIRM_MS = 750;
    private boolean showChangePinMessage = false;

    final TextView pinNumbers[] = new TextView[PIN_ENTRY_LENGTH];
    private final Boolean pinTransitioning[] = new Boolean[PIN_ENTRY_LENGTH];
    private final Runnable pinTransitionRunnable[] = new Runnable[PIN_ENTRY_LENGTH];

    public enum PinFlowType {
        PinUnlock, PinCreate, PinChange
    }

    static PinFlowType flowType = PinFlowType.PinCreate;

    //==============================================================================================

    /**
     * onInflate, a lifecycle method of the fragment that is called when it is inflated from a layout.
     *
     * @param context            The context the fragment is inflated in
     * @param attrs              The attributes of the fragment tag
     * @param savedInstanceState Bundle that contains the data supplied in onSaveInstanceState
     */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
    }

    //==============================================================================================

    /**
     * onCreateView is a lifeCycle method of the fragment called when the fragment is creating its
     * initial UI.
     *
     * @param inflater           LayoutInflater instance that inflates the view
     * @param container          ViewGroup that contains the xml layout of the view header
     * @param savedInstanceState Bundle that keeps the state of data if it is refreshed
     * @return View this returns the xml layout do be inflated to the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pin_entry, container, false);
    }

    //==============================================================================================

    /**
     * onViewCreated is a lifecycle method of the fragment called immediately after the onCreateView
     * method has returned, but before any saved state has been restored in to the view.
     *
     * @param view               View returned from the onCreateView
     * @param savedInstanceState Bundle that keeps the state of data if it is refreshed
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layPinContentArea = view.findViewById(R.id.pin_content_layout);
        layPinEntryArea = view.findViewById(R.id.pin_entry_area);
        txtPinEntry = view.findViewById(R.id.pin_entry_field);
        nameDisplayArea = view.findViewById(R.id.pin_name_display);
        tenantDisplayArea = view.findViewById(R.id.pin_tenant_display);
        emergencyCallButton = view.findViewById(R.id.emergency_call_pin_button);
        useBiometricsButton = view.findViewById(R.id.use_biometrics_button);

        errorDisplayArea = view.findViewById(R.id.pin_error_message_area);
        errorDisplayArea.setVisibility(View.INVISIBLE);

        // Landscape drops the entry area's top margin; portrait restores ORIGINAL_TOP_MARGIN. The
        // value is passed as raw pixels to setMargins.
        if (getIonActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layPinEntryArea.getLayoutParams();
            params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
            layPinEntryArea.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layPinEntryArea.getLayoutParams();
            params.setMargins(params.leftMargin, ORIGINAL_TOP_MARGIN, params.rightMargin, params.bottomMargin);
            layPinEntryArea.setLayoutParams(params);
        }

        emergencyCallButton.setOnClickListener(v -> getIonActivity().sendBroadcast(IonAuthnHelper.createUnlockEmergencyBypassIntent(getIonActivity())));

        setBiometricsOnClickListener(BiometricManager.Factory.get(), getActivity());
    }

    //==============================================================================================

    /**
     * onDetach is a lifeCycle method of the fragment called when the fragment has been removed
     * from the activity
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Cancels pending conceal and confirmation tasks so they cannot touch views after detach.
        if(this.handler != null){
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    //==============================================================================================

    /**
     * onResume is a lifecycle method of the fragment called when the fragment becomes visible to
     * the user, which is just after it is started or after the fragment is scrolled to this page
     * in the viewpager.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.txtPinEntry != null) {
            // subSequence(i, i) is always empty, so this loop clears the visible text of each
            // filled block and starts its transition background and conceal timer. It does not
            // restore the digits.
            for (int i = 0; i < txtPinEntry.length(); i++) {
                addPinCharacter(i, txtPinEntry.getText().subSequence(i, i));
            }
        }

        /**
         * Check user exists and if logged in
         */
        if (IonAuthnSessionUtils.getUser() == null || IonAuthnApplication.getInstance().getAuthnState() == AuthnState.LOGIN_REQUIRED) {
            Logger.w(TAG, "onResume() encountered a null user in session or state has changed to logged out");
            IonSessionUtils.setLoggingOutToken(null);
            getIonActivity().finish();
        } else if (flowType == PinFlowType.PinChange) {
            showProgressDialog();
            IonSessionHelper.checkSession((IonActivity) getActivity(), new SessionCheckHandler() {

                @Override
                public void onSuccess(SessionCheckHandler.Status status) {
                    SSOAuthnStateTracker.synchCompleted();

                    // If the session check shows the user has no PIN, the change flow restarts
                    // PinEntryActivity in create mode.
                    if (!IonAuthnSessionUtils.getUser().hasPin()) {
                        setPinFlowType(PinFlowType.PinCreate);
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            startActivity(new Intent(activity, PinEntryActivity.class));
                            getActivity().finish();
                        }
                    }

                    hideProgressDialog();
                }

                @Override
                public boolean onFailure() {
                    hideProgressDialog();
                    return false;
                }
            });
        }
    }

    //==============================================================================================

    /**
     * Set the title of the action bar
     *
     * @param title The title for the action bar
     */
    private void setTitle(int title) {
        if (getIonActivity() != null && getIonActivity().getSupportActionBar() != null) {
            getIonActivity().getSupportActionBar().setTitle(title);
        }
    }

    //==============================================================================================

    /**
     * Set the flow type for the fragment to be either creating a PIN or unlocking a PIN
     *
     * @param flow The flow type for the PIN.
     */
    static void setPinFlowType(PinFlowType flow) {
        flowType = flow;
    }

    //==============================================================================================

    /**
     * Setup basic properties of the PIN entry display
     */
    void setupDialog() {
        Logger.d(TAG, "setupDialog()");
        // Removing before adding keeps exactly one watcher, since setupDialog runs again after
        // each error.
        txtPinEntry.removeTextChangedListener(pinWatcher);
        txtPinEntry.addTextChangedListener(pinWatcher);

        User user = IonAuthnSessionUtils.getUser();
        Activity activity = getActivity();

        // Without an attached activity and a user in session there is nothing to show, so the host
        // is finished and no input listeners beyond the watcher are set up.
        if (activity != null && isAdded() && user != null) {
            nameDisplayArea.setText(getString(R.string.pin_name_display_format, user.getFirstName(), user.getLastName()));
            tenantDisplayArea.setText(IonAuthnSessionUtils.getTenant().tenantDisplay);
        } else {
            if (activity != null) {
                activity.finish();
            }

            return;
        }

        handler = new Handler();

        // Rebinds each digit view by its tag (pin_entry_0 to pin_entry_3) and clears any pending
        // conceal. This must run after handler is created, because deletePinCharacter can call
        // unregisterDelayedConcealRunnable.
        for (int k = 0; k < PIN_ENTRY_LENGTH; k++) {
            pinNumbers[k] = layPinEntryArea.findViewWithTag(PIN_ENTRY_PREFIX + k);
            pinTransitioning[k] = false;
            deletePinCharacter(k);
            unregisterDelayedConcealRunnable(k);
        }
        txtPinEntry.setText("");

        //Tap the display text of the PIN to focus the text input
        layPinEntryArea.setOnClickListener(view -> {
            Logger.d(TAG + ".onClickListener", "onClick");
            enableEditing();
        });

        switch (flowType) {
            case PinCreate:
                setTitle(R.string.pin_setup_create_pin_header);
                break;
            case PinChange:
                setTitle(R.string.pin_enter_current_pin);
                break;
            // PinUnlock falls through on purpose into default, so unlock gets the unlock title and
            // the emergency button as well as the biometrics button.
            case PinUnlock:
                if (showUseBiometricsButton(activity)) {
                    useBiometricsButton.setVisibility(View.VISIBLE);
                }
            default:
                setTitle(R.string.pin_unlock_activity_title);
                if (IonAuthnHelper.isUnlockEmergencyBypassEnabled(activity)) {
                    emergencyCallButton.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Top padding depends on whether any button is shown and on whether the error line is
        // visible. Callers that show an error call showPinIncorrectScreen before setupDialog so
        // the error padding is chosen.
        if (emergencyCallButton.getVisibility() != View.VISIBLE && useBiometricsButton.getVisibility() != View.VISIBLE){
            changeTopPadding(layPinContentArea,(int) IonApplication.getInstance().getResources().getDimension(R.dimen.pin_padding_btn_invisible));
        } else {
            if (errorDisplayArea.getVisibility() == View.VISIBLE) {
                changeTopPadding(layPinContentArea,(int) IonApplication.getInstance().getResources().getDimension(R.dimen.pin_error_padding_btn_visible));
            } else {
                changeTopPadding(layPinContentArea,(int) IonApplication.getInstance().getResources().getDimension(R.dimen.pin_normal_padding_btn_visible));
            }
        }

        enableEditing();
    }

    //==============================================================================================

    boolean showUseBiometricsButton(Activity activity) {
        return BiometricUtils.canShowBiometricUnlock(activity);
    }

    //==============================================================================================
    private static void changeTopPadding(View view, int pixelPadding) {
        view.setPadding(
                view.getPaddingLeft(),
                pixelPadding,
                view.getPaddingRight(),
                view.getPaddingBottom()
        );
    }

    //==============================================================================================

    /**
     * pinWatcher monitors actions in the pinEntry EditText and calls the methods associated with the
     * events mentioned below.
     */
    private final TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before,
                                  int count) {
            String message = "start:%d before:%d count:%d";
            Logger.d(TAG + ".TextWatcher", String.format(Locale.ENGLISH, message, start, before, count));

            // A non-null pinBuffer means the first entry of a new PIN is waiting out
            // DELAY_FOR_CONFIRM_MS. Text changes in that window, including the setText("") done by
            // resetPinArea inside that same delayed task before it clears the buffer, must not
            // touch the display or submit again.
            if (pinBuffer != null) {
                return;
            }

            // The fourth digit (start 3 with PIN_ENTRY_LENGTH 4) completes the PIN, so it is
            // shown, the previous digit is hidden and the PIN is submitted at once. Any insertion
            // at position 3 or later submits, even if several characters arrive together.
            if ( (start >= PIN_ENTRY_LENGTH - 1) && (count > 0) ) {
                concealPinCharacter(start - 1);
                addPinCharacter(start, text.subSequence(start, start + count));
                submitPin();
            } else {
                if (count > 0) {
                    errorDisplayArea.setVisibility(View.INVISIBLE);
                }
                if (count < before) {
                    deletePinCharacter(start);
                } else if (count == 1) {
                    concealPinCharacter(start - 1);
                    addPinCharacter(start, text.subSequence(start, start + count));
                } else {
                    Logger.d(TAG, "Multiple characters simultaneously entered into pin screen");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable e) {

        }
    };

    //==============================================================================================

    /**
     * Submits the entered PIN according to the current flow type.
     */
    private void submitPin() {
        IonAuthnCheckpointLogger.logEvent(getActivity(), "PIN_ENTERED");

        switch (flowType) {
            case PinCreate:
                submitPinCreate();
                break;
            case PinChange:
                submitPinChange();
                break;
            case PinUnlock:
                submitPinUnlock();
                break;
        }
    }

    //==============================================================================================

    /**
     * Show the PIN incorrect screen.
     */
    private void showPinIncorrectScreen() {
        errorDisplayArea.setVisibility(View.VISIBLE);
    }

    //==============================================================================================

    /**
     * A helper method to close the acknowledgment dialog.
     */
    private void hideAcknowledgmentDialog() {
        if(getDialogs() != null) {
            getDialogs().hideAcknowledgment();
        }
    }

    /**
     * A helper method to close the progress dialog.
     */
    private void hideProgressDialog() {
        if(getDialogs() != null) {
            getDialogs().hideProgressDialog();
        }
    }

    /**
     * A helper method to show the Progress dialog.
     */
    private void showProgressDialog() {
        if(getDialogs() != null) {
            getDialogs().showProgressDialog();
        }
    }

    /**
     * A helper method to show an error to the user.
     *
     * @param title                    The title text.
     * @param message                  The message text.
     * @param primaryButtonText        The text on the one 'continue' button.
     * @param primaryButtonListener    The click listener to associate with the primary continue button.
     * @param secondaryButtonText      The text of the 'secondary' button.
     * @param secondaryButtonListener  The listener for the secondary button.
     * @param tertiaryButtonText       The text of the 'tertiary' button.
     * @param tertiaryButtonListener   The listener for the tertiary button.
     */
    private void showError(String title, String message,
                           String primaryButtonText, DialogInterface.OnClickListener primaryButtonListener,
                           String secondaryButtonText, DialogInterface.OnClickListener secondaryButtonListener,
                           String tertiaryButtonText, DialogInterface.OnClickListener tertiaryButtonListener) {
        if(getDialogs() != null) {
            getDialogs().showError(title, message,
                primaryButtonText, primaryButtonListener,
                secondaryButtonText, secondaryButtonListener,
                tertiaryButtonText, tertiaryButtonListener);
        }
    }

    private void resetUI() {
        errorDisplayArea.setVisibility(View.INVISIBLE);
        setupDialog();
        resetPinArea();
    }

    //==============================================================================================

    /**
     * Validate the current PIN with the server before allowing it to be changed.
     */
    private void submitPinChange() {
        showProgressDialog();
        // A null return means the request could not be sent. The user can then log out or retry
        // the same submission.
        if (PinApiClient.validatePin(txtPinEntry.getText().toString(), new PinUnlockListener(true), this) == null) {
            final IonActivity activity = getIonActivity();
            activity.getDialogs().showServerErrorWithLogoutOption(
                    (dialog, which) -> IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(activity),
                    (dialog, which) -> submitPinChange()
            );
        }
    }

    //==============================================================================================

    /**
     * Submit the pin after unlock mode to the server for processing before allowing access.
     */
    private void submitPinUnlock() {
        IonAuthnCheckpointLogger.logEvent(getActivity(), "UNLOCK_SESSION_WITH_PIN");
        showProgressDialog();
        // A null return means the request could not be sent. The user can then log out or retry
        // the same unlock.
        if (PinApiClient.unlockWithPin(txtPinEntry.getText().toString(), new PinUnlockListener(false), this) == null) {
            final IonActivity activity = getIonActivity();
            activity.getDialogs().showServerErrorWithLogoutOption(
                    (dialog, which) -> IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(activity),
                    (dialog, which) -> submitPinUnlock()
            );
        }
    }

    //==============================================================================================

    /**
     * Handle the PIN being entered too many times with incorrect values
     */
    private void handleTooManyFailedPinAttempts() {
        Logger.d(TAG, "handleTooManyFailedPinAttempts()");
        showError(getString(R.string.pin_too_many_attempts_title), getString(R.string.pin_maximum_attempts_exceeded), getString(R.string.pin_obvious_pin_continue_button),
                (dialog, which) -> AuthenticationManager.Factory.get().startReauthentication(getIonActivity(), null), null,
                null, null, null);
    }

    //==============================================================================================

    /**
     * Handle the PIN unlock window being expired.
     */
    private void handleDurationPINTimedOut() {
        Logger.d(TAG, "handleDuratonPINTimedOut()");
        hideProgressDialog();
        showError(getString(R.string.pin_duration_exceeded_title), getString(R.string.pin_duration_exceeded), getString(R.string.pin_obvious_pin_continue_button),
                (dialog, which) -> AuthenticationManager.Factory.get().startReauthentication(getIonActivity(), null), null,
                null, null, null);
    }

    //==============================================================================================

    /**
     * Show the logout confirmation dialog, or log out directly when there is no user in session.
     */
    public void showLogoutDialog() {
        DialogInterface.OnClickListener logoutListener = (dialog, which) -> AuthenticationManager.Factory.get().userInitiatedLogout(getIonActivity());

        DialogInterface.OnClickListener cancelLogListener = (dialog, which) -> IonAuthnCheckpointLogger.logEvent(getActivity(), "SECURITY_CANCELED_LOGOUT");

        String title = getString(R.string.login_screen_logout_dialog_title);
        User user = IonAuthnSessionUtils.getUser();

        // With no user in session there is no name for the confirmation message, so logout happens
        // without asking.
        if (user == null) {
            AuthenticationManager.Factory.get().userInitiatedLogout(getIonActivity());
            return;
        }

        String message = getString(R.string.login_screen_logout_dialog_message_format, user.getUsername());
        showError(title, message, null, null, getString(android.R.string.cancel), cancelLogListener, getString(R.string.logout), logoutListener);
    }

    //==============================================================================================

    /**
     * Submit the pin after create mode to the service for processing.
     * This asks the user for confirmation.
     * If they get it right, the pin is saved
     */
    private void submitPinCreate() {
        if (pinVerify == null) {
            // The first complete entry is kept in pinVerify for comparison, and pinBuffer is set
            // to the same value to block the watcher until the delayed reset below has run.
            pinBuffer = pinVerify = txtPinEntry.getText().toString();

            // After 750 ms the display is cleared and the title asks for confirmation. pinBuffer
            // is released before resetPinArea and the delay is posted on the handler that onDetach
            // clears, so the task never runs after detach.
            handler.postDelayed(() -> {
                pinBuffer = null;
                resetPinArea();
                if (showChangePinMessage) {
                    setTitle(R.string.pin_confirm_change_pin);
                } else {
                    setTitle(R.string.pin_confirm_pin);
                }
                enableEditing();
            }, DELAY_FOR_CONFIRM_MS);
        } else {
            // A mismatch starts creation over: pinVerify is cleared, so the next four digits are
            // treated as a new first entry. The error text is set after setupDialog so the reset
            // does not hide it.
            if (!pinVerify.equals(txtPinEntry.getText().toString())) {
                showPinIncorrectScreen();
                setupDialog();
                errorDisplayArea.setText(getString(R.string.pin_does_not_match));
                pinVerify = null;
            } else {
                showProgressDialog();
                // Reached only when both entries match; the progress dialog is hidden by
                // pinCreateListener.onRequestFinished.
                PinApiClient.createPin(pinVerify, pinCreateListener, this);
            }
        }
    }

    //==============================================================================================

    /**
     * Reset the PIN text and display area.
     */
    private void resetPinArea() {
        for (int k = 0; k < PIN_ENTRY_LENGTH; k++) {
            deletePinCharacter(k);
        }
        txtPinEntry.setText("");
    }

    //==============================================================================================

    /**
     * Delete the PIN character at the specified location.
     *
     * @param pos The location of the PIN character to delete.
     */
    private void deletePinCharacter(int pos) {
        pinNumbers[pos].setText("");
        pinNumbers[pos].setBackground(ResourcesCompat.getDrawable(IonApplication.getInstance().getResources(), R.drawable.pin_layout_dash, null));
        pinTransitioning[pos] = false;

        unregisterDelayedConcealRunnable(pos);
    }

    //==============================================================================================

    /**
     * Add the specified PIN character to the specified location.
     *
     * @param pos  The location of the PIN character to add.
     * @param text The character to insert in the PIN.
     */
    private void addPinCharacter(int pos, CharSequence text) {
        pinNumbers[pos].setText(text);

        TransitionDrawable transition = (TransitionDrawable) ResourcesCompat.getDrawable(IonApplication.getInstance().getResources(), R.drawable.pin_blank_block_transition, null);
        pinNumbers[pos].setBackground(transition);

        registerDelayedConcealRunnable(pos);
    }

    //==============================================================================================

    /**
     * Conceal the PIN character at the specified location.
     *
     * @param pos The location of the PIN character to conceal.
     */
    private void concealPinCharacter(int pos) {
        // A negative pos is skipped because the first digit conceals position -1. pinTransitioning
        // keeps a block from animating twice, whether the delayed runnable or the next keystroke
        // gets there first.
        if (getActivity() != null && pos >= 0 && !pinTransitioning[pos] && !getActivity().isFinishing()) {
            // Only blocks whose background is the transition drawable set by addPinCharacter can
            // animate. A cleared block has the dash drawable and is left alone.
            if (pinNumbers[pos].getBackground() instanceof TransitionDrawable) {
                pinTransitioning[pos] = true;
                pinNumbers[pos].setText("");

                ((TransitionDrawable) pinNumbers[pos].getBackground()).startTransition(PIN_BLOCK_ANIMATION_DURATION_MS);

                unregisterDelayedConcealRunnable(pos);
            }
        }
    }

    //==============================================================================================

    /**
     * Enable editing of the screen's EditText
     */
    public void enableEditing() {
        Logger.d(TAG, "enableEditing()");
        txtPinEntry.setEnabled(true);
        txtPinEntry.setFocusable(true);
        txtPinEntry.setFocusableInTouchMode(true);
        txtPinEntry.requestFocus();

        //Open the keyboard on a simulated screen touch
        txtPinEntry.postDelayed(() -> {
            try {
                if (getActivity() != null && getActivity().hasWindowFocus() && txtPinEntry.isFocusable()) {
                    long now = SystemClock.uptimeMillis();
                    MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0,
                            0);
                    txtPinEntry.dispatchTouchEvent(event);
                    event.recycle();

                    event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                    txtPinEntry.dispatchTouchEvent(event);
                    event.recycle();
                }
            } catch (Exception e) {
                Logger.i(TAG, e.getMessage());
            }
        }, 100);
    }

    //==============================================================================================

    /**
     * Unregister the previous registered delayed runnable
     *
     * @param pos The location or PIN digit
     */
    private void unregisterDelayedConcealRunnable(int pos) {
        if (pinTransitionRunnable[pos] != null) {
            // Requires setupDialog to have created handler first; with no runnable registered this
            // does nothing.
            handler.removeCallbacks(pinTransitionRunnable[pos]);
            pinTransitionRunnable[pos] = null;
        }
    }

    //==============================================================================================

    /**
     * Registers a delayed conceal runnable for the PIN entity.
     *
     * @param pos The location or PIN digit
     */
    private void registerDelayedConcealRunnable(int pos) {
        // Each digit shows its value for PIN_BLOCK_ANIMATION_DELAY_MS (500 ms) and is then hidden,
        // unless the next keystroke hides it first. The runnable is kept per position so
        // deletePinCharacter can cancel it.
        pinTransitionRunnable[pos] = () -> concealPinCharacter(pos);

        handler.postDelayed(pinTransitionRunnable[pos], PIN_BLOCK_ANIMATION_DELAY_MS);
    }

    //==============================================================================================

    /**
     * A listener for the pin create.
     */
    private final CernResponseListenerImpl<CernResponse<String>> pinCreateListener = new CernResponseListenerImpl<CernResponse<String>>() {
        @Override
        public void onResponse(CernResponse<String> response) {
            handleResponseOrNoContent();
        }

        @Override
        public void onNoContent(CernResponse<String> response) {
            handleResponseOrNoContent();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Communication failures only reset the entry UI. A 422 with error PIN_BLACKLISTED
            // asks the user for a different PIN, and a 422 body that cannot be parsed shows a
            // communication error. Other 422 codes and other statuses show nothing extra.
            if (RequestHelper.isCommunicationError(error)) {
                resetUI();
            } else if ((error.networkResponse != null) && (error.networkResponse.statusCode == 422)) {
                try {
                    JSONObject errorBody = new JSONObject(new String(error.networkResponse.data, Charsets.UTF_8));
                    if (errorBody.getString("error").equals(PIN_BLACKLISTED_ERROR)) {
                        showError(getString(R.string.pin_obvious_pin_title), getString(R.string.pin_obvious_pin_message), getString(R.string.pin_obvious_pin_continue_button),
                                (dialog, which) -> enableEditing(), null,
                                null, null, null);
                    }
                } catch (JSONException e1) {
                    String message = "Error response did not parse correctly.";
                    try {
                        Logger.e(TAG + ".PinCreateErrorListener", String.format("%s  data:%s", message, new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers))));
                    } catch (UnsupportedEncodingException e2) {
                        Logger.e(TAG + ".PinCreateErrorListener", "Could not support the charset specified in the response header");
                    }
                    if (getDialogs() != null) {
                        getDialogs().showCommunicationError(cancelListener, null);
                    }
                }
            }

            // Every failure path ends by clearing the digits and pinVerify, so creation starts
            // again from the first entry.
            setTitle(R.string.pin_unlock_activity_title);
            resetPinArea();
            pinVerify = null;
        }

        @Override
        public void onRequestFinished() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
        }

        /**
         * Helper method shared by the onResponse and onNoContent methods.
         */
        private void handleResponseOrNoContent() {
            String message = showChangePinMessage ? getString(R.string.pin_success_change_message)
                    : getString(R.string.pin_success_message);

            String title = showChangePinMessage ? getString(R.string.pin_changed_title) : getString(R.string.pin_created_title);

            showError(title, message, getString(R.string.pin_done_button), (dialog, which) -> {
                IonActivity activity = getIonActivity();
                IonAuthnSessionUtils.persistHasPin(activity, true);

                // The biometric setup wizard is offered only on Android P or later, on a device
                // with biometric hardware, when a reminder is due and the tenant is not shared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && BiometricUtils.deviceHasBiometricAbility(activity)
                        && BiometricUtils.remindForBiometric() && !IonAuthnSessionUtils.getTenant().isSharedTenant()) {
                    BiometricManager biometricManager = BiometricManager.Factory.get();
                    biometricManager.startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
                }
                activity.finish();
            }, null, null, null, null);

        }
    };

    //==============================================================================================

    /**
     * Shared listener for the PIN unlock mode.
     */
    private final class PinUnlockListener
            extends CernResponseListenerImpl<CernResponse<String>> {
        private final boolean isPinChange;

        PinUnlockListener(boolean isPinChange) {
            this.isPinChange = isPinChange;
        }


        @Override
        public void onNoContent(CernResponse<String> response) {
            handleResponseOrNoContent(false);
        }

        @Override
        public void onResponse(CernResponse<String> response) {
            // A 207 Multi-Status response still unlocks at the server but marks the PIN as past
            // its allowed duration, so the user is sent to reauthentication instead of being let
            // in. A 204 from onNoContent never carries that flag.
            handleResponseOrNoContent(response.statusCode == HTTP_MULTI_STATUS);
        }

        /**
         * Helper method shared by the onResponse and onNoContent methods.
         *
         * @param durationExceeded true if the pin has exceeded its max lifetime. Only pertinent if the
         *                         status code is 207 Multi-Status
         */
        private void handleResponseOrNoContent(boolean durationExceeded) {
            if (isPinChange) {
                handlePinChanged();
            } else {
                handleUnlock(durationExceeded);
            }
        }

        /**
         * A validated current PIN turns this same fragment into the create flow.
         * showChangePinMessage selects the change titles and messages for the confirmation step
         * and the success dialog. pinVerify is cleared so the next entry is taken as the new PIN's
         * first entry.
         */
        private void handlePinChanged() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
            IonAuthnHelper.setLoggedIn(false);
            errorDisplayArea.setVisibility(View.INVISIBLE);
            // flowType is static, so this change also applies to any later PinEntryFragment until
            // setPinFlowType is called again.
            flowType = PinFlowType.PinCreate;
            setupDialog();
            setTitle(R.string.pin_change_activity_title);
            pinVerify = null;
            showChangePinMessage = true;
        }

        private void handleUnlock(boolean durationExceeded) {
            if (durationExceeded) {
                handleDurationPINTimedOut();
            } else {
                IonAuthnHelper.setLoggedIn(false);
                IonActivity activity = getIonActivity();
                if (activity != null) {
                    IonAuthnCheckpointLogger.logEvent(activity, "PIN_UNLOCK_SUCCESSFUL");
                    BiometricUtils.setTooManyAttempts(false);
                    activity.finish();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            IonActivity activity = getIonActivity();
            if (RequestHelper.isCommunicationError(error)) {
                //Checkpoint if PIN unlock request failed due to COMMS issue
                if (activity != null) {
                    IonAuthnCheckpointLogger.logEvent(activity, "PIN_REQUEST_FAILED");
                }
                resetUI();
            } else if (error.networkResponse != null) {
                // A 401 records that the maximum number of attempts was exceeded and goes straight
                // to reauthentication, skipping the incorrect-PIN display below.
                if (error.networkResponse.statusCode == 401) {
                    Logger.d(TAG, "The pin unlock transaction returned a 401");
                    // The current authentication response is stored again together with the
                    // exceeded flag before reauthentication starts.
                    IonAuthnSessionUtils.persistHasExceededMaxAttempts(getActivity(), true);
                    IonAuthnSessionUtils.setAuthnResponse(getActivity(), IonAuthnSessionUtils.getAuthnResponse());
                    AuthenticationManager.Factory.get().startReauthentication(activity, null);
                    return;
                } else if (error.networkResponse.statusCode == 404 &&
                        error.networkResponse.data.length > 0) {
                    String errorJson = new String(error.networkResponse.data);
                    Logger.d(TAG, String.format("The pin unlock transaction returned: %s", errorJson));
                    Gson gson = new Gson();
                    JsonObject jsonObject = null;
                    try {
                        jsonObject = gson.fromJson(errorJson, JsonObject.class);
                    } catch (JsonSyntaxException e) {
                        Logger.d(TAG, "The pin unlock error body is not JSON");
                    }
                    if (jsonObject != null && jsonObject.has("error")) {
                        if ("PIN_ATTEMPTS_EXCEEDED".equals(jsonObject.get("error").getAsString())) {
                            handleTooManyFailedPinAttempts();
                            return;
                        } else {
                            Logger.w(TAG, String.format("Unexpected error message: %s", errorJson));
                            return;
                        }
                    } else {
                        Logger.d(TAG, "Pin Unlock transaction returned unrecognized response body");
                    }
                } else if (error.networkResponse.statusCode == 429) {
                    Logger.d(TAG, "The pin unlock transaction returned a 429");
                    handleTooManyFailedPinAttempts();
                    return;
                }
            }

            // Every error not handled above, including a 404 with an empty body and other status
            // codes, is shown as an incorrect PIN. The entry is reset through setupDialog.
            if (activity != null) {
                IonAuthnCheckpointLogger.logEvent(activity, "PIN_UNLOCK_FAILED");
            }
            showPinIncorrectScreen();
            setupDialog();
        }

        @Override
        public void onRequestFinished() {
            hideAcknowledgmentDialog();
            hideProgressDialog();
        }
    }

    //==============================================================================================

    /**
     * This is the callback listener for the cancel button on the error dialog.
     * The listener resets the PIN entry UI.
     */
    private final DialogInterface.OnClickListener cancelListener = (dialog, which) -> resetUI();

    //==============================================================================================

    /**
     * Sets the use of biometrics button with an on click listener to start biometric flow
     * @param biometricManager  The biometric manager
     * @param activity          The fragment's activity
     */
    void setBiometricsOnClickListener(final BiometricManager biometricManager, final Activity activity){
        if (useBiometricsButton != null) {
            useBiometricsButton.setOnClickListener((view) -> {
                biometricManager.startBiometricUnlock(getIonActivity());
                // The host activity is finished right after biometric unlock starts, so this PIN
                // screen does not stay behind it.
                activity.finish();
            });
        }
    }

    //==============================================================================================
}
