package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixravio.ion.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This activity occurs when the user's session has truly come to an end, as opposed to it
 * being locked.
 */
public class SSOSessionEndActivity extends IonActivity
{
    private final static String TAG = SSOSessionEndActivity.class.getSimpleName();

    /**
     * A bundle key for if the user is intiating the logout.
     */
    public static final String USER_INITIATED_EXTRA = "USER_INITIATED_EXTRA";
    public static final String LAST_TENANT_EXTRA = "LAST_TENANT_EXTRA";

    /**
     * This is how long the system waits before we consider this a system logout and we relaunch the
     * correct activities.
     */
    private static final int SYSTEM_WAIT_PERIOD = 2;

    /**
     * If this is false, the logout was not initiated by the user.
     */
    boolean userInitiatedLogout;

    /**
     * The scheduler to allow the system login wait period of {@literal SYSTEM_WAIT_PERIOD} seconds
     * before realizing that it was a non-user-initiated logout (which means we need to get them
     * back into a good state
     */
    ScheduledExecutorService scheduler = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_ended);
        forceOverflowMenu();

        userInitiatedLogout = getIntent().getBooleanExtra(USER_INITIATED_EXTRA, false);

        String lastTenant = getIntent().getStringExtra(LAST_TENANT_EXTRA);
        if (lastTenant != null)
        {
            ((TextView) findViewById(R.id.logout_domain)).setText(lastTenant);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.d(TAG, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sso_session_end_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A user-initiated logout stays on this screen until the login menu item is chosen. Any
        // other logout moves on by itself after SYSTEM_WAIT_PERIOD seconds.
        if (!userInitiatedLogout)
        {
            scheduleSystemLogIn();
        }
    }

    @Override
    public void onPause()
    {
        // The move on is scheduled again when the screen resumes.
        if (scheduler != null)
        {
            scheduler.shutdownNow();
            scheduler = null;
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.d(TAG, "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_session_end_item_login)
        {
            finishSession();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * If this was a system logout, schedule a kick off to the correct full login screen.
     */
    private void scheduleSystemLogIn()
    {
        if (scheduler == null)
        {
            // One executor per resume; onPause shuts it down with its pending run.
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // The task runs on the scheduler thread, not the UI thread.
        scheduler.schedule(SSOSessionEndActivity.this::finishSession, SYSTEM_WAIT_PERIOD, TimeUnit.SECONDS);

    }

    /**
     * Finish the session and start the correct login screen.
     */
    private void finishSession()
    {
        IonAuthnApplication application = IonAuthnApplication.getInstance();
        // The main activity is launched from the application context, not this activity, so the
        // launch works even as this activity finishes.
        IonAuthnHelper.launchMainActivity(application.getApplicationContext(), false);
        finish();
    }
}
