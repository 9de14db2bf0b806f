/*
 * Requests runtime permissions from an activity and lists the dangerous permissions the app
 * declares but has not been granted. requestPermissions first reorders two known pairs when both
 * members are present, then sends the whole array under REQUEST_CODE_PERMISSIONS. The answer
 * arrives in the activity's permission-result callback with that code. checkForPermissions reads
 * the manifest's requested permissions from the package manager, keeps those whose base protection
 * is dangerous, and returns the ones not yet granted.
 */
package com.ixravio.ion.util;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A Utility class for getting Android permissions.
 */

public final class PermissionUtils {

    /**
     * Identifier for a request for permissions.
     */
    @Deprecated
    public static final int REQUESTCODE_PERMISSIONS = 134;

    /**
     * Identifier for a request for permissions.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 134;
    /**
     * TAG for logging from this class.
     */
    public static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * Function which requests permissions.
     *
     * @param activity Activity to request permissions with
     * @param permissions Permissions requested
     */
    public static void requestPermissions(final Activity activity, final String[] permissions) {

        // A null or empty array requests nothing, so no result callback follows.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        // The list is a fixed-size view over the caller's array. Swapping works on it, while
        // adding or removing would throw.
        List<String> permissionList = Arrays.asList(permissions);
        boolean isPrioritySet = false;
        // E.g. [READ_EXTERNAL_STORAGE, CAMERA, WRITE_EXTERNAL_STORAGE]: read sits at index 0,
        // before write at 2, so they swap to give [WRITE_EXTERNAL_STORAGE, CAMERA,
        // READ_EXTERNAL_STORAGE]. Only the first occurrence of each name is considered.
        if (permissionList.contains(WRITE_EXTERNAL_STORAGE) && permissionList.contains(
                READ_EXTERNAL_STORAGE)) {
            //check if order is correct
            //if not, swap
            if (permissionList.indexOf(READ_EXTERNAL_STORAGE) < permissionList.indexOf(
                    WRITE_EXTERNAL_STORAGE)) {
                int position1 = permissionList.indexOf(READ_EXTERNAL_STORAGE);
                int position2 = permissionList.indexOf(WRITE_EXTERNAL_STORAGE);
                Collections.swap(permissionList, position1, position2);
                isPrioritySet = true;
            }
        }
        // Same rule for the phone pair: CALL_PHONE listed before READ_PHONE_STATE is swapped so
        // that READ_PHONE_STATE comes first.
        if (permissionList.contains(READ_PHONE_STATE) && permissionList.contains(CALL_PHONE)) {
            //check if order is correct
            //if not, swap
            if (permissionList.indexOf(CALL_PHONE) < permissionList.indexOf(READ_PHONE_STATE)) {
                int position1 = permissionList.indexOf(CALL_PHONE);
                int position2 = permissionList.indexOf(READ_PHONE_STATE);
                Collections.swap(permissionList, position1, position2);
                isPrioritySet = true;
            }
        }
        if (isPrioritySet) {
            int i = 0;
            for (Iterator<String> iter = permissionList.iterator(); iter.hasNext(); i++) {
                permissions[i] = iter.next();
            }
        }
        // The caller's array, possibly reordered, is what gets requested.
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_PERMISSIONS);
    }

    /**
     * Function which checks permissions.
     *
     * @param context Context from which to check permissions.
     * @return a list of permissions which have not been granted
     */
    public static List<String> checkForPermissions(final Context context) {
        PackageManager packageManager = context.getPackageManager();

        List<String> missingPermissions = new ArrayList<>();
        String[] requestedPermissions = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            requestedPermissions = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Couldn't get list of permissions");
            // If the app's own package cannot be found, an empty list is returned, the same result
            // as when everything is granted.
            return missingPermissions;
        }
        // The set collapses duplicates. The returned list follows the set's iteration order, not
        // manifest order.
        Set<String> dangerousPermissions = new HashSet<>();
        // requestedPermissions is null when the manifest declares no permissions, which also gives
        // an empty result.
        if (requestedPermissions != null) {
            for (String permissionString : requestedPermissions) {
                PermissionInfo permission;
                try {
                    permission = packageManager.getPermissionInfo(permissionString,
                            PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.d(TAG, "Permission " + permissionString + " name not found");
                    // Names the system cannot resolve are skipped rather than reported as missing.
                    continue;
                }
                // From API 28, getProtection gives the base level directly. Earlier, the mask
                // strips flag bits, so a protectionLevel of dangerous plus flags still compares
                // equal to dangerous.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (permission != null
                            && permission.getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                        dangerousPermissions.add(permissionString);
                    }
                } else if (permission != null
                        && (permission.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                        == PermissionInfo.PROTECTION_DANGEROUS) {
                    dangerousPermissions.add(permissionString);
                }
            }
        }

        for (String permission : dangerousPermissions) {
            // Only dangerous permissions are checked here, so normal and signature permissions are
            // never returned.
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
                Logger.d(TAG, "Missing permission: " + permission);
            }
        }

        return missingPermissions;
    }

}
