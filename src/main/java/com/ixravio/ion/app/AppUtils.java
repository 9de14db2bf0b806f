/*
 * Provides cached application facts for the current process: display name, version name and code,
 * build timestamp and a caller-set app key, plus helpers that turn plain or HTML strings into
 * Spanned text for TextViews. All state is static and shared. The name and build date are computed
 * once and never refreshed. Package info is reloaded only when none is cached or the package name
 * changes, and passing a null context clears it.
 */
package com.ixravio.ion.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import com.ixravio.ion.common.R;
import com.ixravio.ion.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class AppUtils {

    private static final String APP_BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final String TAG = AppUtils.class.getSimpleName();

    private static String appName;
    private static PackageInfo packageInfo;
    private static String appKey;
    private static String lastPackageName;
    private static String buildDate;

    private AppUtils() {
    }

    /**
     * The result is cached after the first call, including an empty string when the app has
     * neither a label resource nor a plain label, so such a lookup is never retried.
     */
    public static String getAppName(Context context) {
        if (appName != null) {
            return appName;
        }
        // Assigned before the lookup so that callers always get a non-null name, falling back to
        // empty when no label is found.
        appName = "";
        int appNameResourceId = context.getApplicationInfo().labelRes;
        // A labelRes of 0 means no string resource is set, so the plain label from the manifest is
        // used instead.
        if (appNameResourceId > 0) {
            appName = context.getString(appNameResourceId);
        } else {
            CharSequence nonlocalizedAppName = context.getApplicationInfo().nonLocalizedLabel;
            if (nonlocalizedAppName != null) {
                appName = nonlocalizedAppName.toString();
            }
        }

        return appName;
    }

    public static void setAppKey(String appKey) {
        AppUtils.appKey = appKey;
    }

    public static String getAppkey() {
        return appKey;
    }

    public static String getAppVersionString(Context context) {
        cachePackageInfo(context);
        // Returns null when the package could not be found or the context was null.
        return packageInfo != null ? packageInfo.versionName : null;
    }

    public static int getVersionCode(Context context) {
        cachePackageInfo(context);
        // The value -1 marks a missing package or a null context, because real version codes are
        // non-negative.
        return packageInfo != null ? packageInfo.versionCode : -1;
    }

    private static void cachePackageInfo(Context context) {
        String currentPackageName = null;
        if (context != null) {
            currentPackageName = context.getPackageName();
            // The cache is reloaded when nothing is stored or the package name differs from the
            // last one fetched, so a context for another package never gets stale data.
            if (packageInfo == null || (lastPackageName != null && !lastPackageName.contentEquals(currentPackageName))) {
                lastPackageName = currentPackageName;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(lastPackageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.e(TAG, "Error getting package info for" + lastPackageName);
                    packageInfo = null;
                }
            }
        } else {
            // A null context clears the cache, so both version getters then report no value.
            packageInfo = null;
        }
    }

    /**
     * Formats a String into Spanned text to be displayed within TextView components. If no value
     * provided, a default field value will be generated.
     *
     * @param context Context to use
     * @param value   Text value to format/parse
     * @return Formatted text as Spanned
     */
    public static Spanned defaultField(Context context, String value) {
        // Whitespace-only input such as "   " counts as empty and gets the default resource text
        // instead of an empty span.
        if (value != null && !value.trim().isEmpty()) {
            return formatTextFromHTML(value);
        } else {
            return new SpannableString(context.getString(R.string.value_default));
        }
    }

    public static Spanned formatTextFromHTML(String htmlString) {
        if (htmlString == null || htmlString.isEmpty()) {
            return null;
        }

        Spanned spannedHTML = Html.fromHtml(htmlString);
        // If parsing leaves no visible text, the trimmed raw string is shown, so the input never
        // turns into an empty label.
        if ((spannedHTML == null || spannedHTML.toString().isEmpty())) {
            spannedHTML = SpannableString.valueOf(htmlString.trim());
        }

        return spannedHTML;
    }

    /**
     * Returns the build date based on the last update time in PackageInfo.
     *
     * @param applicationContext Context used to look up package information.
     * @return Application build date. Empty if not available on device.
     */
    public static String getBuildDate(Context applicationContext) {
        if (buildDate != null) {
            return buildDate;
        }

        // Set before any lookup so that a failed or unavailable result is cached as empty and
        // never retried.
        buildDate = "";

        try {
            Context context = applicationContext.getApplicationContext();
            if (context != null) {
                PackageManager manager = context.getPackageManager();

                if (manager != null) {

                    PackageInfo packageInfo = manager.getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);

                    // A zero lastUpdateTime is treated as unavailable rather than being formatted
                    // as the epoch.
                    if (packageInfo == null || (packageInfo.lastUpdateTime == 0L)) {
                        Logger.w(TAG, "PackageInfo not configured like an Android OS, returning empty build date.");
                    } else {
                        // The pattern gives a date and time joined by 'T' and a numeric zone
                        // offset such as +0100, so the result depends on the device's time zone
                        // and locale.
                        SimpleDateFormat sdf = new SimpleDateFormat(APP_BUILD_DATE_FORMAT, Locale.getDefault());
                        buildDate = sdf.format(packageInfo.lastUpdateTime);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Error getting application build date " + e.getMessage());
        }

        return buildDate;
    }
}
