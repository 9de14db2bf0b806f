/*
 * Hosts a fresh PinEntryFragment on each creation, asks it to set up its dialog on every start,
 * and forwards the menu's logout item to it.
 */
package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.R;

/**
 * Hosts the {@link PinEntryFragment} for the current PIN flow.
 */
public class PinEntryActivity extends IonActivity {
    private PinEntryFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new PinEntryFragment();
        // commitNow attaches the fragment before onCreate returns, so onStart can call setupDialog
        // on it; replace also drops any fragment restored into the content view.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragment.setupDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pin_entry_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pin_menu_logout) {
            fragment.showLogoutDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
