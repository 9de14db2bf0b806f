package com.ixravio.ion.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The SSOLoginManager handles bringing up a web-based login view to start
 * or complete the login process. It also handles showing the force logout and logout followup pages
 * in the same manner.
 */
public final class SSOLoginManager
{
    /**
     * Template for the URL to hit for the SSO initial login
     */
    private static final String CREATE_SESSION_URL = "api/v2/authn/login/%s";

    /**
     * Template for the URL to hit for the SSO unlock screen
     */
    private static final String SESSION_UNLOCK_URL = "api/v2/authn/reauth/%s";

    /**
     * The URL used for joining any tenant. The base url passed in when starting the login activity
     * is prepended to this.
     */
    private static final String JOIN_ANY_URL = "api/v2/authn/login";

    /**
     * The URL used to exchange a token for a session
     */
    private static final String EXCHANGE_TOKEN_URL = "api/v2/authn/session/create";

    /**
     * The URL used to force a logout of the session
     */
    private static final String FORCE_LOGOUT_URL = "api/v2/authn/session/abdicate";

    private static final String TAG = SSOLoginManager.class.getSimpleName();

    /**
     * Query parameter carrying the global id of the user
     **/

    private static final String SSO_GLOBAL_ID_PARAM = "globalId";

    /**
     * When the session needs to be unlocked, this token is required in the URL so the server knows which session to unlock.
     */
    private static final String SESSION_ID_PARAM = "assize";

    /**
     * Regions being used, passed as a query parameter.
     */
    private static final String REGION_URLS_QUERY = "regions";

    /**
     * Identifies the device through its certificate serial number.
     */
    private static final String DEVICE_ID_QUERY = "deviceId";

    /**
     * The identity provider of the tenant
     */
    private static final String IDSP_QUERY = "idsp";

    /**
     * The OS of the client (android or ios)
     */
    private static final String OS_ANDROID = "android";
    private static final String OS_QUERY = "os";

    /**
     * The identifier of the client package
     */
    private static final String APP_ID_QUERY = "appId";

    /**
     * joinAny parameters
     */
    static final String JOIN_ANY_EXTRAS_TENANT_ID = "tenantId";
    static final String JOIN_ANY_EXTRAS_PRINCIPAL_URI = "principalUri";
    static final String JOIN_ANY_EXTRAS_IDSP = "idsp";

    /**
     * If this is a provisioning login
     */
    private static final String PROVISIONING = "provisioning";

    /**
     * If this is a shared login
     */
    private static final String SHARED = "shared";

    /**
     * The activity result code we use when launching the chrome custom tab activity
     */
    private static final int CHROME_CUSTOM_TAB_REQUEST_CODE = 8;

    /**
     * Intent code and result codes we use when launching the force logout activity
     */
    public static final int FORCE_LOGOUT_REQUEST_CODE = 99;
    static final int FORCE_LOGOUT_RESULT_SUCCESS = 13;
    static final int FORCE_LOGOUT_RESULT_FAILURE = 11;

    /**
     * Extras we need to set on the intent for the force logout to get the hosts we need
     */
    public static final String BASE_URL_EXTRA = "baseUrl";

    /**
     * Url parameter names and fragments related to tokens
     */
    private static final String TOKEN = "code";

    private static final String TENANT = "tenant_id";

    static String oneTimeToken = "";

    private static boolean showedFirstPage = false;

    private SSOLoginManager()
    {
        // pass
    }

    /**
     * Given the current activity and whether or not an unlock should be attempted,
     * start the login process
     *
     * @param activity The activity we're currently being called from
     * @param isUnlock True if the session needs to be unlocked; false will result in getting a new session
     */
    public static void startLogin(final IonActivity activity, boolean isUnlock)
    {
        // restart connection to desktop service if SDK supported and not connected
        if (ZenvovoManager.isZenvovoSupported() && !ZenvovoManager.getInstance().isImdaConnected())
        {
            ZenvovoManager.getInstance().restartConnection(IonAuthnApplication.getInstance());
        }

        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        // With no tenant or an empty tenant id, nothing happens: no progress dialog, no version
        // check and no login page.
        if (tenant != null && !TextUtils.isEmpty(tenant.tenantId))
        {
            // Base URL differs in production vs pre-prod environments
            String baseUrl = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
            // The unlock and create templates differ only in path, and isUnlock also adds the
            // session id query parameter in appendQueryParams.
            final String url = appendQueryParams(activity,
                Uri.parse(baseUrl).buildUpon()
                    .encodedPath(String.format(isUnlock ? SESSION_UNLOCK_URL : CREATE_SESSION_URL,
                        tenant.tenantId))
                    .build().toString(), isUnlock);

            activity.getDialogs().showProgressDialog();
            // Session cookies are cleared only when there is no user, so an unlock keeps the
            // existing session cookie.
            if (IonAuthnSessionUtils.getUser() == null)
            {
                Logger.d(TAG, "onResume clearing potential cookies by previous login attempt");
                CernVolley.clearSessionCookie(activity);
            }
            // The login page opens only once the version check calls back and the pre-login hooks
            // finish, and it opens on the UI thread through UIExecutor.
            VersionChecker.checkVersion(activity,
                (dialog, which) -> IonAuthnHelper.executePreLoginHooks().addListener(() -> showLoginPage(activity, url),
                    new UIExecutor()));
        }
    }

    /**
     * Given the current activity, start the login process without any specific tenant
     *
     * @param activity   The activity we're currently being called from, must not be null
     * @param baseUrl    The base url to prepend when building the URL. Must not be null
     * @param regionUrls The regions to join any tenant with, must not be null
     */
    public static void startJoinAny(final IonActivity activity, String baseUrl, Collection<String> regionUrls)
    {
        IonAuthnCheckpointLogger.logEvent(activity, "LOGIN_SCREEN_DISPLAYED");
        // FLAG_ACTIVITY_CLEAR_TOP is added to the intent before launchUrl, which uses that same
        // intent.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(null).build();

        // Clear activities above the custom tab to avoid duplicate login pages
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Uri.Builder builder = Uri.parse(baseUrl)
            .buildUpon().encodedPath(JOIN_ANY_URL);

        // Add the regions and client data
        appendRegions(builder, regionUrls);
        builder.appendQueryParameter(OS_QUERY, OS_ANDROID)
            .appendQueryParameter(APP_ID_QUERY, activity.getPackageName());

        customTabsIntent.launchUrl(activity, builder.build());

        if (activity.getDialogs() != null)
        {
            activity.getDialogs().cleanup();
        }
    }

    /**
     * Launch the force logout activity.
     *
     * @param activity The activity we're currently being called from, must not be null
     * @param baseUrl  The base url passed on to the force logout activity
     */
    public static void startForceLogout(IonActivity activity, String baseUrl)
    {
        IonAuthnCheckpointLogger.logEvent(activity, "LOGOUT_FORCED");
        Logger.d(TAG, "forceLogout");

        Intent forceLogoutIntent = new Intent(activity, SSOForceLogoutActivity.class);
        forceLogoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        forceLogoutIntent.putExtra(BASE_URL_EXTRA, baseUrl);
        forceLogoutIntent.setAction("FORCE_LOGOUT_START_ACTION");
        activity.startActivityForResult(forceLogoutIntent, FORCE_LOGOUT_REQUEST_CODE);
    }

    /**
     * Build the force logout URL and open it in a custom tab.
     *
     * @param activity The activity we're currently being called from, must not be null
     * @param baseUrl  The base url to prepend when building the URL
     */
    static void forceLogout(IonActivity activity, String baseUrl)
    {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(null).build();
        Uri.Builder builder = Uri.parse(baseUrl)
            .buildUpon().encodedPath(FORCE_LOGOUT_URL);
        builder.appendQueryParameter(OS_QUERY, OS_ANDROID)
            .appendQueryParameter(APP_ID_QUERY, activity.getPackageName());
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        customTabsIntent.launchUrl(activity, builder.build());
    }

    /**
     * For logout, bring up the followup page to finish the logout
     *
     * @param activity The activity we're currently being called from
     * @param url      The page to redirect to
     */
    static void finishLogout(final IonActivity activity, String url)
    {
        IonAuthnCheckpointLogger.logEvent(activity, "LOGOUT_FOLLOWUP_DISPLAYED");

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(null);
        CustomTabsIntent customTabsIntent = builder.build();
        // Clear activities above the custom tab to avoid duplicate pages
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    /**
     * Complete the login by exchanging the given one-time token for a session.
     *
     * @param listener callback passed as the listener to the request
     * @param token token given as a parameter on the activity intent
     * @return false if the token was already used, true otherwise
     */
    static boolean completeLogin(final IonActivity activity,
                                 CernResponseListener<CernResponse<SSOAuthnResponse>> listener, String token)
    {
        boolean kickedOff = false;
        // The remembered token is compared case-insensitively, so a token differing only in case
        // counts as a duplicate and no request is sent.
        boolean isDuplicateToken = token != null && token.equalsIgnoreCase(oneTimeToken);

        if (!isDuplicateToken)
        {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
            if (tenant != null && !TextUtils.isEmpty(tenant.regionId) && !TextUtils.isEmpty(token))
            {
                JsonObject tokens = new JsonObject();
                tokens.addProperty(TENANT, tenant.tenantId);
                if (!TextUtils.isEmpty(token))
                {
                    tokens.addProperty(TOKEN, token);
                }
                tokens.addProperty(PROVISIONING,
                    IonAuthnSessionUtils.getProvisioningWorkflow() == null ? "false" : "true");
                tokens.addProperty(SHARED, String.valueOf(tenant.isSharedTenant()));

                // Base URL differs in production vs pre-prod environments
                String baseUrl = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
                String url = Uri.parse(baseUrl).buildUpon().encodedPath(EXCHANGE_TOKEN_URL).build().toString();
                // The body is UTF-8 bytes to match the charset stated in getBodyContentType.
                LoginJsonRequest request = new LoginJsonRequest(url, listener, tokens.toString().getBytes(Charsets.UTF_8), activity);
                // Caching is off, so a token exchange is never answered from a cached response.
                request.setShouldCache(false);
                activity.addRequest(request);
            }
            // The result is true whenever the token is new, even if no request went out because
            // the tenant, its region or the token was empty.
            kickedOff = true;
        } else
        {
            Logger.w(TAG, "A duplicate one-time-use token was sent.  Restarting the badge screen" +
                " with existing intent is the best recovery.");
            IonAuthnCheckpointLogger.logEvent(activity, "LOGIN_MANAGER_DUPLICATE_AUTHORIZATION_GRANT");
        }

        // Recorded on both paths, so the same token is refused on any later call. The field starts
        // as "", so an empty token on the first call counts as a duplicate.
        oneTimeToken = token;
        return kickedOff;
    }

    static void completeUnlock(final IonActivity activity, SessionCheckHandler callback)
    {
        IonSessionHelper.checkSession(activity, callback);
    }

    /**
     * Set the new status of the AuthnState based on the completed session check
     *
     * @param authnResponse The response from the session check
     */
    static void setCompleteLoginStatus(AuthnResponse authnResponse)
    {
        IonAuthnApplication application = IonAuthnApplication.getInstance();
        // AUTH_PENDING is set first and stays in place when the response or its status is null,
        // and also after "unlocked", which only marks the user logged in.
        application.setAuthnState(AuthnState.AUTH_PENDING);
        if (authnResponse != null && authnResponse.getStatus() != null)
        {
            SSOAuthnStateTracker.synchCompleted();
            // valueOf throws IllegalArgumentException for any status that doesn't match a Status
            // constant once lowercased; the default branch never catches that.
            switch (SessionCheckHandler.Status.valueOf(authnResponse.getStatus().toLowerCase(Locale.ROOT)))
            {
                case unlocked:
                    IonAuthnHelper.setLoggedIn(true);
                    BiometricUtils.setTooManyAttempts(false);
                    break;
                case locked:
                    application.setAuthnState(AuthnState.PIN_REQUIRED);
                    break;
                case logged_off:
                    application.setAuthnState(AuthnState.LOGIN_REQUIRED);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Actually create the login page and make sure we have all our extras properly set. Also,
     * since this is going over secure transmission, we add in the security headers.
     *
     * @param activity The activity we're currently being called from
     * @param url      The URL to send the user to for login
     */
    private static void showLoginPage(IonActivity activity, String url)
    {
        // The flag is static, so the "screen displayed" checkpoint is logged once per process, not
        // once per page opened.
        if (!showedFirstPage)
        {
            IonAuthnCheckpointLogger.logEvent(activity, "LOGIN_SCREEN_DISPLAYED");
            showedFirstPage = true;
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(null);
        CustomTabsIntent customTabsIntent = builder.build();

        // Clear activities above the custom tab to avoid duplicate login pages
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Map<String, String> headers = CernRequest.commonHeaders(activity);
        // Security headers are added after the common ones, so they win when a key appears in
        // both.
        headers.putAll(IonSecurityRequestHelper.getSecurityHeaders());
        Bundle customTabHeaders = null;
        // The bundle is made only once there is a header, so with no headers EXTRA_HEADERS is left
        // off the intent.
        for (String key : headers.keySet())
        {
            if (customTabHeaders == null)
            {
                customTabHeaders = new Bundle();
            }
            customTabHeaders.putString(key, headers.get(key));
        }

        if (customTabHeaders != null)
        {
            customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, customTabHeaders);
        }

        customTabsIntent.intent.setData(Uri.parse(url));
        // The intent is started for a result directly, not through launchUrl, so the activity gets
        // its result with CHROME_CUSTOM_TAB_REQUEST_CODE.
        activity.startActivityForResult(customTabsIntent.intent, CHROME_CUSTOM_TAB_REQUEST_CODE,
            customTabsIntent.startAnimationBundle);

        if (activity.getDialogs() != null)
        {
            activity.getDialogs().cleanup();
        }
    }

    /**
     * Append the hosts (and ports) of the given region urls as a single query parameter.
     *
     * @param urlBuilder The builder to append the parameter to
     * @param scouts     The region urls
     */
    static void appendRegions(Uri.Builder urlBuilder, Collection<String> scouts)
    {
        // Note; if no region has a host, the argument isn't appended
        String regions = null;
        for (String scout : scouts)
        {
            // An entry that fails to parse is logged and skipped, so one bad region URL doesn't
            // drop the others.
            Uri scoutUri = null;
            try
            {
                scoutUri = Uri.parse(scout);
            } catch (Exception ex)
            {
                Logger.i(TAG, "Url not able to be parsed. " + ex.getMessage());
                continue;
            }
            // Entries without a host, such as relative paths, add nothing to the parameter.
            if (scoutUri.getHost() != null)
            {
                StringBuilder scoutString = new StringBuilder(scoutUri.getHost());
                if (scoutUri.getPort() > 0)
                {
                    scoutString.append(":").append(scoutUri.getPort());
                }
                regions = regions == null ? scoutString.toString() : StringUtils.join(new String[]{regions, ";", scoutString
                    .toString()});
            }
        }

        if (regions != null)
        {
            urlBuilder.appendQueryParameter(REGION_URLS_QUERY, regions);
        }
    }

    private static String appendQueryParams(IonActivity activity, String oldUrl, boolean isUnlock)
    {
        Uri.Builder builder = Uri.parse(oldUrl).buildUpon();
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        String globalId = null;
        String username = null;

        // In the provisioning workflow no username or globalId is sent.
        if (IonAuthnSessionUtils.isInProvisioningWorkflow())
        {
            builder.appendQueryParameter(PROVISIONING, "true");
        } else
        {
            // Otherwise, use the tenant's user or the current user
            builder.appendQueryParameter(PROVISIONING, "false");
            User currentUser = IonAuthnSessionUtils.getUser();

            if (tenant != null && tenant.user != null)
            {
                Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getTenant().user");
                username = tenant.user.username;
                // The tenant's stored globalId wins. The current user's open id is used only when
                // the tenant's user has no globalId.
                if (tenant.user.globalId != null)
                {
                    globalId = tenant.user.globalId;
                } else if (currentUser != null)
                {
                    globalId = currentUser.getOpenId();
                }
            } else if (currentUser != null)
            {
                Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getUser");
                username = currentUser.getUsername();
            }
        }

        if (!NullCheckUtils.isNullOrEmpty(username))
        {
            builder.appendQueryParameter("username", username);
        }
        if (!NullCheckUtils.isNullOrEmpty(globalId))
        {
            builder.appendQueryParameter(SSO_GLOBAL_ID_PARAM, globalId);
        }
        builder.appendQueryParameter(OS_QUERY, OS_ANDROID)
            .appendQueryParameter(APP_ID_QUERY, activity.getPackageName());

        if (tenant != null)
        {
            builder.appendQueryParameter(DEVICE_ID_QUERY, CertUtil.getCertificateSerialNumber(tenant.prod, tenant.regionId));
            if (tenant.idsp != null)
            {
                builder.appendQueryParameter(IDSP_QUERY, tenant.idsp);
            }
        }

        if (isUnlock)
        {
            AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
            if (authnResponse != null)
            {
                // The unlock URL goes out without the session id when no authn response is stored.
                builder.appendQueryParameter(SESSION_ID_PARAM, authnResponse.getSessionId());
            }
        }

        String url = builder.build().toString();
        // the session id is masked in the log
        Logger.d(TAG, String.format("appendQueryParams [ before : %s || after : %s ]", oldUrl,
            url.replaceAll("([?&]" + SESSION_ID_PARAM + "=)[^&]*", "$1***")));
        return url;
    }

    /**
     * We need to create a specific JSON request so we can override the content type of the JSON
     * we are sending
     */
    private static class LoginJsonRequest extends IonJsonRequest<SSOAuthnResponse>
    {
        private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

        /**
         * Creates an instance of LoginJsonRequest
         */
        LoginJsonRequest(String url,
                         CernResponseListener<CernResponse<SSOAuthnResponse>> listener, byte[] jsonBytes,
                         IonActivity activity)
        {
            super("Retrieve authentication info", Method.POST, url, listener,
                jsonBytes, SSOAuthnResponse.class, activity.getIonContext());
        }

        @Override
        public void deliverError(VolleyError error)
        {
            // Communication and server errors go straight to the error listener and skip the
            // parent's error handling. If there is no listener, they fall back to super.
            if ((RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error)) && errorListener != null)
            {
                errorListener.onErrorResponse(error);
            } else
            {
                super.deliverError(error);
            }
        }

        /**
         * The body is sent as UTF-8 encoded JSON.
         */
        @Override
        public String getBodyContentType()
        {
            return PROTOCOL_CONTENT_TYPE;
        }
    }
}
