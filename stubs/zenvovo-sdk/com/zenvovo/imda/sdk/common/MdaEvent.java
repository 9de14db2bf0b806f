/*
 * Stand-in for the Zenvovo MDA SDK's event ids, which no registry serves.
 */
package com.zenvovo.imda.sdk.common;

/**
 * Events of the MDA SDK (stand-in).
 */
public enum MdaEvent {
    userLogin(1), userLogout(2), deviceLock(3), userDataReady(4), enteredGuestMode(5);

    private final int id;

    MdaEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
