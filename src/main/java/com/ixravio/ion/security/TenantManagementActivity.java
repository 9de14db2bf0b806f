/*
 * Lists each provisioned tenant as a button whose click makes it the session's tenant and forces a
 * login, and finishes itself when it resumes while logged in.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import java.util.List;

/**
 * The badge screen: one row per provisioned tenant; choosing one signs in to it.
 */
public class TenantManagementActivity extends IonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_management);
        setTitle(R.string.tenant_management_title);
        LinearLayout list = findViewById(R.id.tenant_list);
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
        for (ProvisionedTenant tenant : tenants) {
            Button row = new Button(this);
            row.setText(tenant.tenantDisplay);
            row.setOnClickListener(v -> login(tenant));
            list.addView(row);
        }
        // With exactly one tenant and the auto-login flag set, the flag is cleared before logging
        // in, so coming back to this screen does not log in again automatically.
        if (IonAuthnHelper.attemptAutoLogin && tenants.size() == 1) {
            IonAuthnHelper.attemptAutoLogin = false;
            login(tenants.get(0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning here after a successful login closes the screen instead of showing the list
        // again.
        if (AuthenticationManager.Factory.get().isLoggedIn()) {
            finish();
        }
    }

    private void login(ProvisionedTenant tenant) {
        IonAuthnSessionUtils.setTenant(tenant);
        AuthenticationManager.Factory.get().forceLogin(this, null, false);
    }
}
