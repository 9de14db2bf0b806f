/*
 * Stand-in for the Zenvovo MDA SDK's result codes, which no registry serves.
 */
package com.zenvovo.imda.sdk.common;

/**
 * Results of the MDA SDK (stand-in).
 */
public enum MdaSdkResult {
    success(0), failure(1), asyncHandling(2), canceled(3);

    private final long id;

    MdaSdkResult(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
