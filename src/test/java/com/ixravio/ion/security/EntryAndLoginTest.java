/*
 * Walks the sign-in flows end to end, driving Robolectric activities and submitting the server's
 * HTML forms through the FlowTestBase helpers. Each flow starts an activity, takes the next
 * started intent, loads or submits the page it points at, and feeds the resulting redirect back to
 * SSOLoginActivity as a VIEW intent. The tests then check the authn state, the provisioned tenant
 * store, the session user and the activity result. They cover first-run provisioning, badge-screen
 * login with IMDA binding and pre-login hooks, the forced-update path and a deprovisioning login
 * that only returns the code.
 */
package com.ixravio.ion.security;

import static com.ixravio.ion.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.Browser;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry without a session, the join-any and badge-screen logins, and the IMDA connection.
 */
public class EntryAndLoginTest extends FlowTestBase {

    @Test
    public void withoutTenantsTheSplashLeadsToGettingStartedAndJoinAnyProvisions() throws Exception {
        // With no provisioned tenant the entry activity shows its full-screen splash and stays
        // unauthenticated.
        IonAuthnActivity activity = Robolectric.buildActivity(IonAuthnActivity.class).setup().get();
        assertTrue(activity.getDialogs().fullScreenDialog.isShowing());
        assertFalse(activity.authenticated);

        Intent gettingStarted = nextStarted();
        assertEquals(GettingStartedActivity.class.getName(), gettingStarted.getComponent().getClassName());
        GettingStartedActivity onboarding = this.<GettingStartedActivity>launch(gettingStarted).get();
        // The getting-started button opens the join-any page, whose query names the platform and
        // the app id.
        onboarding.findViewById(R.id.getting_started_button).performClick();

        Intent joinAny = nextStarted();
        Uri page = joinAny.getData();
        assertEquals("/api/v2/authn/login", page.getPath());
        assertEquals("android", page.getQueryParameter("os"));
        assertEquals(app.getPackageName(), page.getQueryParameter("appId"));
        assertTrue(fetch(joinAny).contains("Ixravio General Hospital"));
        // Submitting tenant and credentials returns the redirect that carries the chosen tenant
        // id.
        Uri redirect = submit(joinAny.getDataString(), "tenant=general&username=alice&password=alice-pass");
        assertEquals("general", redirect.getQueryParameter("tenantId"));

        SSOLoginActivity login = this.<SSOLoginActivity>launch(new Intent(Intent.ACTION_VIEW, redirect)
                .setClass(app, SSOLoginActivity.class)).get();
        // The code exchange runs asynchronously, so the test waits for the login activity to
        // finish.
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        // A successful join-any login provisions the tenant with its region and user.
        assertEquals("general", ProvisionedTenantStore.getAll().get(0).tenantId);
        assertEquals("1", ProvisionedTenantStore.getAll().get(0).regionId);
        assertEquals("alice", ProvisionedTenantStore.getAll().get(0).user.username);
        assertEquals("alice", IonAuthnSessionUtils.getUser().getUsername());
        assertEquals("Alice", IonAuthnSessionUtils.decryptAuthnResponse(app).getUser().getFirstName());
        // a platform (launcher) activity finishes once logged in
        assertTrue(Robolectric.buildActivity(IonPlatformActivity.class).setup().get().isFinishing());
    }

    @Test
    public void badgeScreenLogsInWithHeadersAndRefusesARepeatedCode() throws Exception {
        provision("general");
        provision("ward");
        List<String> hooks = new ArrayList<>();
        java.util.concurrent.Callable<Boolean> hook = () -> hooks.add("pre-login");
        IonAuthnHelper.PRE_LOGIN_HOOKS.add(hook);
        ComponentName imda = new ComponentName("com.zenvovo.imda", "com.zenvovo.imda.IMDAService");
        // Binding the IMDA component returns this Binder, so the connection check below can
        // succeed.
        shadowOf(app).setComponentNameAndServiceForBindService(imda, new Binder());

        TenantManagementActivity badges = this.<TenantManagementActivity>launch(new Intent(app, TenantManagementActivity.class)).get();
        android.widget.LinearLayout list = badges.findViewById(R.id.tenant_list);
        assertEquals("Tenant general", ((android.widget.Button) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();

        ShadowActivity.IntentForResult loginIntent = shadowOf(badges).getNextStartedActivityForResult();
        // The for-result start is also the next started intent, so reading it here keeps the later
        // nextStarted call on the custom tab.
        assertEquals(loginIntent.intent, nextStarted());
        assertEquals(201, loginIntent.requestCode);
        assertEquals("com.ixravio.ion.security.AUTHENTICATION_ACTION", loginIntent.intent.getAction());
        ActivityController<SSOLoginActivity> controller = launch(loginIntent.intent);
        Intent customTab = nextStarted();
        assertTrue(ZenvovoManager.getInstance().isImdaConnected());
        // The pre-login hook ran exactly once; it is removed at once because the hook list is
        // static and shared across tests.
        assertEquals(List.of("pre-login"), hooks);
        IonAuthnHelper.PRE_LOGIN_HOOKS.remove(hook);
        // The custom tab carries the app headers in the browser extras, and the login page is
        // tenant-specific with provisioning off.
        Bundle headers = customTab.getBundleExtra(Browser.EXTRA_HEADERS);
        assertEquals(app.getPackageName(), headers.getString("Ixravio-App-ID"));
        assertEquals("/api/v2/authn/login/general", customTab.getData().getPath());
        assertEquals("false", customTab.getData().getQueryParameter("provisioning"));
        assertTrue(fetch(customTab).contains("Sign in to Ixravio General Hospital"));

        Uri redirect = submit(customTab.getDataString(), "username=bob&password=bob-pass");
        // A redirect without a code is ignored, and only the following redirect with the code
        // completes the login.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect.buildUpon().clearQuery().build())); // no code
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        await(() -> controller.get().isFinishing());
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        assertEquals("bob", IonAuthnSessionUtils.getUser().getUsername());
        // A completed login also records a version check, now within the last 24 hours.
        assertTrue(new com.ixravio.ion.util.PreferenceHelperImpl(app).isLastVersionCheckWithin24Hours());

        // Replaying the same redirect, whose code was already used, cancels instead of logging in
        // again.
        SSOLoginActivity again = this.<SSOLoginActivity>launch(new Intent(Intent.ACTION_VIEW, redirect)
                .setClass(app, SSOLoginActivity.class)).get();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void anUnsupportedVersionAsksForTheUpdate() throws Exception {
        // The directory demands version code 2, above the app's version code 1, so login must stop
        // for an update.
        directory.setProperty("minVersionCode", "2");
        provision("general");
        TenantManagementActivity badges = this.<TenantManagementActivity>launch(new Intent(app, TenantManagementActivity.class)).get();
        ((android.widget.LinearLayout) badges.findViewById(R.id.tenant_list)).getChildAt(0).performClick();
        launch(shadowOf(badges).getNextStartedActivityForResult().intent);
        // Intents started before the dialog are dropped so the next started intent is the one from
        // the update button.
        clearStarted();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update required", ((TextView) update.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://example.invalid/update", nextStarted().getDataString());
    }

    @Test
    public void deprovisioningLoginReturnsTheCodeWithoutCompleting() throws Exception {
        IonAuthnSessionUtils.setTenant(provision("general"));
        IonActivity activity = Robolectric.buildActivity(IonActivity.class).setup().get();
        // The deprovisioning login starts SSO for the current tenant with its own request code,
        // 202.
        AuthenticationManager.Factory.get().deprovisioningLogin(activity);
        ShadowActivity.IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(202, start.requestCode);
        assertEquals(start.intent, nextStarted());
        ActivityController<SSOLoginActivity> controller = launch(start.intent);
        Intent customTab = nextStarted();
        Uri redirect = submit(customTab.getDataString(), "username=alice&password=alice-pass");
        // The result is checked right after the redirect is delivered, with no wait.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));

        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(redirect.getQueryParameter("code"), shadowOf(controller.get()).getResultIntent().getStringExtra("code"));
        // The code is handed back in the result and no session is stored, so deprovisioning does
        // not sign the user in.
        assertNull(IonAuthnSessionUtils.getAuthnResponse());
    }
}
