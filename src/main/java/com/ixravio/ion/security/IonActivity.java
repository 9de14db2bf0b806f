package com.ixravio.ion.security;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.util.ExtendableMenu;
import com.ixravio.ion.util.MenuExtensionHandler;
import com.ixravio.ion.util.MenuExtensionManager;

import java.lang.reflect.Field;

/**
 * Base activity of the SDK: its dialogs, its splash, its requests, menu extensions and user
 * activity reports.
 */
public class IonActivity extends AppCompatActivity {
    private static final String TAG = IonActivity.class.getSimpleName();

    /**
     * This holds the last resumed activity across the process. It is cleared only by that same
     * activity.
     */
    private static IonActivity currentIONBaseActivity;

    private DialogController dialogs;

    /**
     * @return the IonActivity resumed last, or null once it is destroyed
     */
    public static IonActivity getCurrentIONBaseActivity() {
        return currentIONBaseActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialogs exist before super.onCreate, so anything that runs during it, such as
        // restored fragments, can already use them.
        dialogs = new DialogController(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentIONBaseActivity = this;
        SystemMessage.displaySystemMessage(this);
    }

    @Override
    protected void onDestroy() {
        // A newer activity may already be resumed. Its reference is left alone.
        if (currentIONBaseActivity == this) {
            currentIONBaseActivity = null;
        }
        dialogs.cleanup();
        // This cancels the requests tagged with this activity in addRequest.
        IonApplication.getInstance().getQueue().cancelAll(this);
        super.onDestroy();
    }

    /**
     * @return the controller of this activity's dialogs
     */
    public DialogController getDialogs() {
        return dialogs;
    }

    /**
     * Shows the full-screen splash, unless it is showing.
     */
    public void showSplash() {
        // This keeps a second splash from stacking on one already showing.
        if (dialogs.fullScreenDialog == null || !dialogs.fullScreenDialog.isShowing()) {
            dialogs.showFullScreenDialog(getLayoutInflater().inflate(R.layout.splash, null));
        }
    }

    /**
     * Hides the full-screen splash.
     */
    public void hideSplash() {
        dialogs.hideFullScreenDialog();
    }

    /**
     * @return the context handed to this activity's requests
     */
    public Context getIonContext() {
        return this;
    }

    /**
     * Sends the request for this activity; it is cancelled when the activity is destroyed.
     */
    public void addRequest(Request<?> request) {
        // This tag is what cancelAll(this) in onDestroy matches.
        request.setTag(this);
        IonApplication.getInstance().getQueue().add(request);
    }

    /**
     * Makes the action bar show its overflow button even on devices with a menu key.
     */
    protected void forceOverflowMenu() {
        try {
            // The private framework field may be absent. The catch then leaves the default menu
            // behaviour.
            Field menuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKey.setAccessible(true);
            menuKey.setBoolean(ViewConfiguration.get(this), false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.d(TAG, "The overflow menu cannot be forced: " + e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Every handler gets its chance to add items. Returning true makes the menu show.
        for (MenuExtensionHandler handler : MenuExtensionManager.getInstance().getMenuExtensionHandlers()) {
            handler.onCreateOptionsMenu(this, new ExtendableMenu(menu));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        for (MenuExtensionHandler handler : MenuExtensionManager.getInstance().getMenuExtensionHandlers()) {
            // The first handler that returns true consumes the item. Later handlers and the
            // superclass never see it.
            if (handler.onOptionsItemSelected(this, item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press counts as user activity for the session.
        AuthenticationManager.Factory.get().setUserActivity(this);
    }
}
