/*
 * Runs the SSO login screen: a plain launch records whether to complete the login and then opens
 * the login page. The redirect that comes back, through onCreate or onNewIntent, is routed by
 * handle into onRedirect. onRedirect first provisions a join-any tenant named in the redirect,
 * then either returns the one-time code as the result or exchanges it through SSOLoginManager,
 * with LoginListener storing the session and finishing. The completeLogin field is the state
 * shared between the launch and the redirect.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;

import java.util.Map;

/**
 * Opens the SSO login page and completes the login when the page redirects back with a one-time
 * code: <code>&lt;package&gt;://login?code=...</code>, after a join-any login also with the tenant.
 */
public class SSOLoginActivity extends LoginActivity {
    private static final String TAG = SSOLoginActivity.class.getSimpleName();
    /** Whether the login is completed; false returns the code as the result instead. */
    static final String COMPLETE_LOGIN_EXTRA = "COMPLETE_LOGIN";
    /** The extra of the result that carries the one-time code. */
    public static final String CODE_EXTRA = "code";
    private static final String REDIRECT_HOST = "login";

    /**
     * Set only from a launch intent; when a redirect itself creates the activity, the field keeps
     * this default and the code is exchanged.
     */
    private boolean completeLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        Uri redirect = intent.getData();
        if (redirect != null && REDIRECT_HOST.equals(redirect.getHost())) {
            onRedirect(redirect);
        } else {
            completeLogin = intent.getBooleanExtra(COMPLETE_LOGIN_EXTRA, true);
            // UNLOCKING_EXTRA defaults to false, so a plain launch starts an ordinary login.
            SSOLoginManager.startLogin(this, intent.getBooleanExtra(UNLOCKING_EXTRA, false));
        }
    }

    private void onRedirect(Uri redirect) {
        // Each parameter is null when the redirect lacks it; a missing code is still passed on as
        // null.
        String code = redirect.getQueryParameter(CODE_EXTRA);
        String tenantId = redirect.getQueryParameter(SSOLoginManager.JOIN_ANY_EXTRAS_TENANT_ID);
        if (tenantId != null) {
            provision(tenantId, redirect.getQueryParameter(SSOLoginManager.JOIN_ANY_EXTRAS_PRINCIPAL_URI),
                    redirect.getQueryParameter(SSOLoginManager.JOIN_ANY_EXTRAS_IDSP));
        }
        // Provisioning above runs before this check, so a join-any tenant is stored even when only
        // the code is returned to the caller.
        if (!completeLogin) {
            setResult(RESULT_OK, new Intent().putExtra(CODE_EXTRA, code));
            finish();
            return;
        }
        // When completeLogin returns false, LoginListener is not relied on, and the caller gets
        // RESULT_CANCELED at once.
        if (!SSOLoginManager.completeLogin(this, new LoginListener(), code)) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Provisions the tenant of a join-any login in the environment and region of its principal URL.
     */
    private static void provision(String tenantId, String principalUri, String idsp) {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = tenantId;
        tenant.tenantDisplay = tenantId;
        tenant.idsp = idsp;
        BuildSettings.EnvironmentConfig environments = IonApplication.getInstance().getBuildSettings().getEnvironments();
        // Production URLs are searched before non-production ones, and the regionId null check
        // keeps the first match: a URL listed in both maps gives prod true with the production
        // region key.
        for (boolean prod : new boolean[]{true, false}) {
            Map<String, String> urls = environments.getEnvironmentUrls(prod);
            if (urls != null) {
                for (Map.Entry<String, String> region : urls.entrySet()) {
                    if (region.getValue().equals(principalUri) && tenant.regionId == null) {
                        tenant.prod = prod;
                        tenant.regionId = region.getKey();
                    }
                }
            }
        }
        // With no matching region, the tenant is neither stored nor made the session's tenant, and
        // the login goes on without it.
        if (tenant.regionId == null) {
            Logger.w(TAG, "No region of the build settings has the URL " + principalUri);
            return;
        }
        ProvisionedTenantStore.add(tenant);
        IonAuthnSessionUtils.setTenant(tenant);
    }

    /**
     * Stores the new session and remembers its user for the tenant.
     */
    private class LoginListener extends CernResponseListenerImpl<CernResponse<SSOAuthnResponse>> {
        @Override
        public void onResponse(CernResponse<SSOAuthnResponse> response) {
            IonAuthnSessionUtils.setAuthnResponse(SSOLoginActivity.this, response.data);
            // The response is stored first; the session tenant read here may be the one just
            // provisioned from the redirect.
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            if (tenant != null && response.data.getUser() != null) {
                tenant.user = new ProvisionedTenant.TenantUser();
                tenant.user.username = response.data.getUser().getUsername();
                tenant.user.globalId = response.data.getUser().getOpenId();
                ProvisionedTenantStore.add(tenant);
            }
            SSOLoginManager.setCompleteLoginStatus(response.data);
            AuthenticationManager.Factory.get().setCurrentlyCheckingSecurity(false);
            IonCommonResponseHandler.clearUnauthorizedState();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The first button cancels and finishes; the second restarts the SSO login as a
            // non-unlocking one, keeping this activity open for the next redirect.
            getDialogs().showVolleyError(error, (dialog, which) -> {
                setResult(RESULT_CANCELED);
                finish();
            }, (dialog, which) -> SSOLoginManager.startLogin(SSOLoginActivity.this, false));
        }
    }
}
