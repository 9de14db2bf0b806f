/*
 * Fills a single padded TextView with the signed-in user and tenant as soon as the activity is
 * created, and refills it on each onAuthnResume. The options menu sends Lock and Log out to the
 * shared AuthenticationManager with this activity, and opens SecuritySettingsActivity for
 * settings. Any other menu item goes to the superclass.
 */
package com.ixravio.ion.example;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

/**
 * The example app's only screen: who is signed in and in which tenant, with a menu that locks the
 * session, opens the security settings and logs out.
 */
public class ExampleActivity extends IonAuthnActivity {
    /**
     * These ids are matched in onOptionsItemSelected; an item with any other id is handled by the
     * superclass.
     */
    private static final int MENU_LOCK = 1;
    private static final int MENU_SETTINGS = 2;
    private static final int MENU_LOGOUT = 3;

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setPadding(48, 48, 48, 48);
        setContentView(status);
        // The text is filled at creation, and onAuthnResume fills it again so it follows session
        // changes made on other screens.
        showUser();
    }

    @Override
    public void onAuthnResume() {
        showUser();
    }

    private void showUser() {
        User user = IonAuthnSessionUtils.getUser();
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        // If either the user or the tenant is null, the screen shows "Not signed in", even when
        // the other one is present.
        status.setText(user == null || tenant == null ? "Not signed in"
                : "Signed in as " + user.getFirstName() + " " + user.getLastName() + " (" + user.getUsername() + ")\n"
                + "Tenant: " + tenant.tenantDisplay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_LOCK, Menu.NONE, "Lock");
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Security settings");
        menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, "Log out");
        // The superclass's answer decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AuthenticationManager manager = AuthenticationManager.Factory.get();
        switch (item.getItemId()) {
            case MENU_LOCK:
                manager.lockSession(this);
                return true;
            case MENU_SETTINGS:
                startActivity(new Intent(this, SecuritySettingsActivity.class));
                return true;
            case MENU_LOGOUT:
                manager.userInitiatedLogout(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
