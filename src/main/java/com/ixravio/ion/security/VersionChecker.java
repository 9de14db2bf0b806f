/*
 * Asks the server whether this app version is supported, skipping the request within 24 hours of
 * the last supported answer or when no base URL is set. Every path that lets the app go on calls
 * onContinue as if its positive button had been pressed, with a null dialog. Only an unsupported
 * answer withholds it and shows a dialog that can open an update URL.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * Checks with the server, at most once a day, that this version of the app is still supported.
 */
final class VersionChecker {
    private static final String VERSION_URL = "api/v2/authn/version";

    private VersionChecker() {
        // prevent instantiation
    }

    /**
     * Calls onContinue once the app may go on: at once within 24 hours of the last check, after a
     * supported answer, or when there is no answer. An unsupported version gets a dialog whose button
     * opens the update page instead.
     */
    static void checkVersion(IonActivity activity, DialogInterface.OnClickListener onContinue) {
        PreferenceHelper preferences = new PreferenceHelperImpl(activity);
        String baseUrl = IonApplication.getInstance().getBaseUrl();
        // The timestamp is written only after a supported answer, so a no-content or failed
        // request is retried on the next check.
        if (preferences.isLastVersionCheckWithin24Hours() || baseUrl == null) {
            onContinue.onClick(null, DialogInterface.BUTTON_POSITIVE);
            return;
        }
        // encodedPath replaces whatever path the base URL has, and the app id and version code go
        // in as query parameters.
        String url = Uri.parse(baseUrl).buildUpon().encodedPath(VERSION_URL)
                .appendQueryParameter("appId", activity.getPackageName())
                .appendQueryParameter("versionCode", String.valueOf(AppUtils.getVersionCode(activity)))
                .build().toString();
        activity.addRequest(new CernJsonRequest<>(url, new CernResponseListenerImpl<CernResponse<JsonObject>>() {
            @Override
            public void onResponse(CernResponse<JsonObject> response) {
                // A missing supported field counts as supported, so only an explicit false blocks
                // the app.
                if (!response.data.has("supported") || response.data.get("supported").getAsBoolean()) {
                    preferences.setLastVersionCheck();
                    onContinue.onClick(null, DialogInterface.BUTTON_POSITIVE);
                } else {
                    // The server's updateUrl wins unless it is absent or JSON null; otherwise the
                    // build's fallback URL is used, and when that is null too the dialog gets no
                    // update button label.
                    String updateUrl = response.data.has("updateUrl") && !response.data.get("updateUrl").isJsonNull()
                            ? response.data.get("updateUrl").getAsString()
                            : IonApplication.getInstance().getBuildSettings().getValue(BuildSettings.FALLBACK_URL);
                    activity.getDialogs().hideProgressDialog();
                    activity.getDialogs().showError(activity.getString(R.string.version_unsupported_title),
                            activity.getString(R.string.version_unsupported_message, AppUtils.getAppName(activity)),
                            updateUrl == null ? null : activity.getString(R.string.version_update_button),
                            (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))));
                }
            }

            @Override
            public void onNoContent(CernResponse<JsonObject> response) {
                onContinue.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                onContinue.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
        }, JsonObject.class, activity));
    }
}
