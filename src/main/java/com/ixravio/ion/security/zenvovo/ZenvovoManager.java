/*
 * Holds one process-wide binding to a service on the device and tracks whether it is connected.
 * restartConnection drops any earlier binding and then binds again through the application
 * context. The ServiceConnection callbacks set the flag that isImdaConnected reads, so the flag
 * stays false until the system calls onServiceConnected. isZenvovoSupported is a separate static
 * check of a build setting.
 */
package com.ixravio.ion.security.zenvovo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;
import com.zenvovo.onesignmobile.aidl.IMDAUtil;

/**
 * The connection to the Zenvovo IMDA service of the device.
 */
public final class ZenvovoManager {
    private static final String TAG = ZenvovoManager.class.getSimpleName();
    private static final ZenvovoManager INSTANCE = new ZenvovoManager();

    private boolean imdaConnected;
    private Context boundContext;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            imdaConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            imdaConnected = false;
        }
    };

    private ZenvovoManager() {
    }

    public static ZenvovoManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return whether the build setting enableZenvovoIntegration is "true"
     */
    public static boolean isZenvovoSupported() {
        // Calling equalsIgnoreCase on the literal gives false when the setting is null, so a
        // missing setting counts as unsupported.
        return "true".equalsIgnoreCase(IonApplication.getInstance().getBuildSettings().getValue(BuildSettings.ENABLE_ZENVOVO));
    }

    /**
     * @return whether the IMDA service is connected
     */
    public boolean isImdaConnected() {
        return imdaConnected;
    }

    /**
     * Binds the IMDA service again, dropping an earlier binding.
     */
    public void restartConnection(Context context) {
        if (boundContext != null) {
            boundContext.unbindService(connection);
            imdaConnected = false;
        }
        // The application context is kept because unbindService must be called on the same context
        // that bound, which the next restart does.
        boundContext = context.getApplicationContext();
        Intent intent = new Intent().setComponent(new ComponentName(IMDAUtil.IMDAPkgName, IMDAUtil.IMDAServiceName));
        if (!boundContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Logger.w(TAG, "The IMDA service is not available");
        }
    }
}
