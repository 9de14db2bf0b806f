package com.ixravio.ion.security;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Application of an app built on the SDK: holds the build settings and the request queue.
 */
public class IonApplication extends Application {
    private static IonApplication instance;

    private BuildSettings buildSettings;
    private RequestQueue queue;

    /**
     * @return the running application
     */
    public static IonApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        instance = this;
        buildSettings = new BuildSettings(this);
    }

    /**
     * @return the settings of buildsettings.json for this app
     */
    public BuildSettings getBuildSettings() {
        return buildSettings;
    }

    /**
     * @return the Volley queue all SDK requests go to; its cookies are set up first
     */
    public synchronized RequestQueue getQueue() {
        // The queue is created once, on first use. Its cookies are initialized first, so the very
        // first request already carries them.
        if (queue == null) {
            CernVolley.initCookies(this);
            queue = Volley.newRequestQueue(this);
        }
        return queue;
    }

    /**
     * @return the region URL of the session's tenant, else the default region's URL, or null
     */
    public String getBaseUrl() {
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        // With no tenant, or a region that yields no URL, this falls back to the default region.
        String url = tenant == null ? null : IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
        return url != null ? url : IonSecurityRequestHelper.getRegionUrl();
    }

    /**
     * @return true when the app is built debuggable
     */
    public boolean isDebugBuild() {
        // This reads the debuggable flag of the installed application.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
