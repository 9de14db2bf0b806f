package com.ixravio.careaware.sso.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ixravio.careaware.sso.common.SSOAuth;
import com.ixravio.careaware.sso.common.SSOFileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * SSOAuthManager is used to manage and retrieve the user authentication data.
 * <p/>
 * A file is observed in the files directory of another application sharing this user id and read for details of a
 * logged in user.
 */
public class SSOAuthManager implements SSOFileObserver.FileChangeCallback {
    private static final String TAG = SSOAuthManager.class.getSimpleName();
    private final Context context;
    private SSOUpdate ssoUpdate;
    private SSOFileObserver fileObs;
    private SSOAuth previousSSOAuth;
    /**
     * Whether the first result has been reported since registering; afterwards only changes are reported.
     */

    private boolean hasBeenReported = false;

    public SSOAuthManager(Context context) {
        this.context = context;
    }

    /**
     * Applications can register for update receiving callbacks if they wish to be notified when another application has an
     * updated user logged in.
     *
     * @param ssoUpdate A callback interface to receive user login updates
     */
    public void registerForSSOUpdates(SSOUpdate ssoUpdate) {
        // The package broadcasts only match a filter that declares the "package" data scheme, so
        // addDataScheme is required for these actions.
        context.registerReceiver(ssoReceiver, new IntentFilter() {{
            addAction(Intent.ACTION_PACKAGE_ADDED);
            addAction(Intent.ACTION_PACKAGE_REMOVED);
            addDataScheme("package");
        }});
        // Login broadcasts are received only from senders holding the SSO login permission.
        context.registerReceiver(ssoReceiver, new IntentFilter() {{
            addAction("com.ixravio.careaware.sso.SSO_LOGIN_ACTION");
        }}, "com.ixravio.careaware.sso.SSO_LOGIN_PERMISSION", null);
        this.ssoUpdate = ssoUpdate;
        // Reset so the rescan below reports the current state even if it is null or unchanged
        // since an earlier registration.
        hasBeenReported = false;
        rescan();
    }

    /**
     * Receiver that rescans on package added or removed and on the sso login intent
     */
    private final BroadcastReceiver ssoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive(): " + intent.getAction());
            rescan();
        }
    };

    /**
     * Retrieves the current user from the file representation.
     */
    public synchronized void rescan() {
        Log.d(TAG, "rescan()");
        // The old observer is stopped first so only one directory is watched at a time and events
        // from a stale path stop arriving.
        if (fileObs != null) {
            Log.d(TAG, "Un-observing file: " + fileObs.getPath());
            fileObs.stopWatching();
            fileObs = null;
        }
        attachFileObserverIfApplicationOfSameUserIdFound();

        // The observer path already ends with a separator, so the file name is appended directly;
        // with no other package sharing the uid the result is null.
        final SSOAuth ssoAuth = fileObs != null ? getSSOAuth(fileObs.getPath() + SSOFileUtils.SSO_FILENAME) : null;
        // The first result after registering is always delivered, including null, and becomes the
        // baseline for change detection.
        if (!hasBeenReported) {
            hasBeenReported = true;
            ssoUpdate.onUserUpdate(ssoAuth);
            previousSSOAuth = ssoAuth;
            return;
        } else if (ssoAuth != null && previousSSOAuth != null && ssoAuth.equals(previousSSOAuth) || (ssoAuth == null && previousSSOAuth == null) || (previousSSOAuth == null && ssoAuth == null)) {
            Log.d(TAG, "Ignoring notify of rescan as authentication hasn't changed.");
            return;
        }
        previousSSOAuth = ssoAuth;

        ssoUpdate.onUserUpdate(ssoAuth);
    }

    /**
     * attaches a fileObserver to a file, but only if an application is found with the same sharedUserId
     */
    private void attachFileObserverIfApplicationOfSameUserIdFound() {
        List<String> packageList;
        // Lists every package installed under this process's uid, including this one.
        packageList = Arrays.asList(context.getPackageManager().getPackagesForUid(android.os.Process.myUid()));
        Log.d(TAG, "Total number of packages found: " + packageList.size());
        String packageName = context.getPackageName();
        String storagePath = context.getFilesDir().getAbsolutePath();
        for (String pkg : packageList) {
            // The first package that is not this one is watched; any further matches are not
            // considered.
            if (!packageName.equals(pkg)) {
                // Swaps this package name in the files directory path for the other one, e.g.
                // "/data/data/a.b/files" becomes "/data/data/c.d/files/".
                storagePath = storagePath.replace(packageName, pkg) + File.separator;
                fileObs = new SSOFileObserver(storagePath, this);
                fileObs.startWatching();
                Log.d(TAG, "Observing file: " + pkg + " at location: " + storagePath);
                return;
            }
        }
    }

    /**
     * Report the current logged in user
     *
     * @param filePath The filePath to parse the authentication from
     * @return Information about the current logged in user
     */
    private SSOAuth getSSOAuth(String filePath) {
        SSOAuth ssoAuth = null;

        File ssoFile = new File(filePath);
        // A missing file yields null, which is reported as no logged in user.
        if (ssoFile.exists()) {
            BufferedReader bufferedReader = null;
            InputStreamReader isr = null;
            FileInputStream fis = null;
            final StringBuilder data = new StringBuilder();
            try {
                fis = new FileInputStream(ssoFile);
                isr = new InputStreamReader(fis, "UTF-8");
                bufferedReader = new BufferedReader(isr);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined without newlines, which JSON parsing does not need.
                    data.append(line);
                }
            } catch (IOException e) {
                Log.e(TAG, "An error occurred while attempting to read the applications SSO json file.", e);
                // partial content is not parsed
                return null;
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Buffered reader already closed.", e);
                    }
                }
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Input Reader already closed.", e);
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e(TAG, "File Input Stream already closed.", e);
                    }
                }
            }
            Gson gson = new Gson();
            // Gson returns null for empty input and a not yet complete file is caught below, so
            // both, like an unreadable file, report no user.
            try {
                ssoAuth = gson.fromJson(data.toString(), SSOAuth.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "The applications SSO json file is not valid JSON.", e);
            }
        }
        return ssoAuth;
    }

    /**
     * Stops observing the sso file and unregisters the receivers.
     */
    public void unRegisterForSSOUpdates() {
        ssoUpdate = null;
        if (fileObs != null) {
            fileObs.stopWatching();
            fileObs = null;
        }

        // One call removes both registrations made with this receiver.
        context.unregisterReceiver(ssoReceiver);
    }

    @Override
    public void onFileChange() {
        // Triggers a full rescan, which also replaces this observer.
        rescan();
    }
}
