package com.ixravio.ion.provisioning;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixravio.ion.security.DeviceStorageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The tenants the device is provisioned for, kept in the device storage.
 */
public final class ProvisionedTenantStore {
    /**
     * The stored list is found by this key; changing it leaves the tenants stored earlier
     * unreachable.
     */
    private static final String TENANTS_KEY = "provisionedTenants";

    private ProvisionedTenantStore() {
        // prevent instantiation
    }

    /**
     * @return every provisioned tenant, never null
     */
    public static List<ProvisionedTenant> getAll() {
        String json = DeviceStorageUtil.getInstance().get(TENANTS_KEY);
        // No stored value, or the JSON null, gives an empty list.
        List<ProvisionedTenant> tenants = json == null ? null
                : new Gson().<List<ProvisionedTenant>>fromJson(json, new TypeToken<List<ProvisionedTenant>>() {
                }.getType());
        return tenants == null ? new ArrayList<>() : tenants;
    }

    /**
     * Adds the tenant, replacing a stored one with the same id.
     */
    public static void add(ProvisionedTenant tenant) {
        List<ProvisionedTenant> tenants = getAll();
        // The loop runs backwards so that a removal does not shift the entries not yet checked;
        // every entry with the same id goes.
        for (int i = tenants.size() - 1; i >= 0; i--) {
            // A stored tenant without an id never matches, so it is kept.
            if (tenants.get(i).tenantId != null && tenants.get(i).tenantId.equals(tenant.tenantId)) {
                tenants.remove(i);
            }
        }
        // The new or replacing tenant always goes last.
        tenants.add(tenant);
        // The whole list is written back each time.
        DeviceStorageUtil.getInstance().put(TENANTS_KEY, new Gson().toJson(tenants));
    }
}
