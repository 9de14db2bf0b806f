package com.ixravio.ion.provisioning;

/**
 * A tenant this device is provisioned for.
 */
public class ProvisionedTenant {
    /** The tenant's id. */
    public String tenantId;
    /** Whether the tenant is in the production environment. */
    public boolean prod;
    /** The region of the environment, a number such as "1". */
    public String regionId;
    /** The identity provider of the tenant. */
    public String idsp;
    /** The tenant's name for display. */
    public String tenantDisplay;
    /** The user last signed in to the tenant, or null. */
    public TenantUser user;
    /** Whether several users share the device in this tenant. */
    public boolean shared;

    /**
     * @return whether several users share the device in this tenant
     */
    public boolean isSharedTenant() {
        return shared;
    }

    /**
     * The user last associated with a tenant.
     */
    public static class TenantUser {
        /**
         * Gson matches these fields, like the tenant's, to stored JSON by name, so renaming one
         * loses its value from tenants already stored.
         */
        public String username;
        public String globalId;
    }
}
