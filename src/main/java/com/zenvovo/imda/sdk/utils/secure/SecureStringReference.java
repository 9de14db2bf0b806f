/*
 * Pairs each SecureString with a phantom reference that keeps its own pointer to the string's char
 * array, so the array can still be wiped after the string itself is collected.
 */
package com.zenvovo.imda.sdk.utils.secure;

import java.lang.ref.PhantomReference;
import java.util.HashSet;
import java.util.Set;

class SecureStringReference extends PhantomReference<SecureString> {

    /**
     * Every reference stays in this static set until cleanup; a phantom reference that became
     * unreachable itself would never be enqueued.
     */
    private static Set<SecureStringReference> sAllSecureStringsSet = new HashSet<>();
    private char[] mACharArray;

    SecureStringReference(SecureString referentSecureString) {
        super(referentSecureString, SecureStringsManager.getInstance().getCharArrayReferenceQueue());
        mACharArray = referentSecureString.internalGetCharString();
        sAllSecureStringsSet.add(this);
    }

    void cleanupSecureStringData() {
        sAllSecureStringsSet.remove(this);
        SecureStringUtils.cleanup(mACharArray);
        mACharArray = null;
    }
}
