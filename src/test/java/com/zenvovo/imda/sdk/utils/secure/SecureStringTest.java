package com.zenvovo.imda.sdk.utils.secure;

import static com.ixravio.ion.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.zenvovo.onesignmobile.aidl.ICallFromOSMService;
import com.zenvovo.onesignmobile.aidl.IMDAUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Secure strings, their cleanup and the IMDA helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureStringTest {

    @Test
    public void secureStringsCopyCompareAndErase() {
        char[] source = {'s', 'e', 'c', 'r', 'e', 't'};
        SecureString secret = new SecureString(source);
        source[0] = 'X';
        assertEquals("secret", secret.toInsecureString());
        assertEquals("*SecureString*", "" + secret);
        assertEquals(new SecureString("secret"), secret);
        assertEquals(new SecureString("secret").hashCode(), secret.hashCode());
        assertNotEquals(secret, "secret");
        assertTrue(secret.equalsIgnoreCase("SECRET"));
        assertEquals("ecr", secret.subSequence(1, 4).toInsecureString());
        assertEquals("secret", secret.subSequence(0, secret.length()).toInsecureString());
        assertEquals("SECRET", secret.toUpperCase().toInsecureString());
        assertArrayEquals("secret".getBytes(), secret.cloneAsByteArray());
        assertEquals("ab cd", new SecureString("  ab cd ").trim().toInsecureString());
        assertTrue(new SecureString("   ").trim().isEmpty());
        SecureString untouched = new SecureString("ab");
        assertSame(untouched, untouched.trim());
        assertEquals("abcd", SecureString.concat("ab", new SecureString("cd")).toInsecureString());
        try {
            secret.subSequence(3, 1);
            fail();
        } catch (IllegalArgumentException expected) {
            // end must not precede start
        }

        char[] internal = secret.internalGetCharString();
        secret.eraseData();
        assertEquals(0, secret.length());
        assertArrayEquals(new char[6], internal);
        secret.eraseData();
    }

    @Test
    public void secureStringSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new SecureString("p@ss").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(new SecureString("p@ss"), SecureString.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void collectedSecureStringsAreWipedOnTheMainThread() {
        List<char[]> arrays = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            arrays.add(new SecureString("collected").internalGetCharString());
        }
        await(() -> {
            System.gc();
            SecureStringsManager.getInstance().freeUpSecureStrings();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            return arrays.stream().anyMatch(a -> a[0] == '\0');
        });
    }

    /** A binder in "another process": it never hands out its local interface. */
    private static IBinder remote(Binder binder) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return binder.transact(code, data, reply, flags);
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
    }

    @Test
    public void osmServiceCallsCrossTheBinder() throws Exception {
        List<String> calls = new ArrayList<>();
        ICallFromOSMService.Stub stub = new ICallFromOSMService.Stub() {
            @Override
            public void notificationFromOSM(int id, String params) {
                calls.add("notification " + id + " " + params);
            }

            @Override
            public void responseFromOSM(long requestId, int result, String params) {
                calls.add("response " + requestId + " " + result + " " + params);
            }
        };
        assertSame(stub, ICallFromOSMService.Stub.asInterface(stub));
        ICallFromOSMService proxy = ICallFromOSMService.Stub.asInterface(remote(stub));
        assertFalse(proxy instanceof ICallFromOSMService.Stub);
        proxy.notificationFromOSM(IMDAUtil.Event_userLogin, "{}");
        proxy.responseFromOSM(7L, IMDAUtil.Success, "{\"result\":0}");
        assertEquals("notification " + IMDAUtil.Event_userLogin + " {}", calls.get(0));
        assertEquals("response 7 0 {\"result\":0}", calls.get(1));
    }

    @Test
    public void imdaJsonHelpers() {
        assertEquals(3, IMDAUtil.getResultFromResponse("{\"result\":3}"));
        assertEquals(-1, IMDAUtil.getResultFromResponse("not json"));
        Map<String, String> credentials = new HashMap<>();
        assertEquals(0, IMDAUtil.getCredentialFromResponse(
                "{\"result\":0,\"credential_values\":{\"user\":\"u\",\"pass\":\"p\"}}", new String[]{"user", "pass"}, credentials));
        assertEquals("p", credentials.get("pass"));
        assertEquals("{\"credential_fields\":[\"user\"]}", IMDAUtil.getRequestParamWithCredentialFields(new String[]{"user"}));
        Map<String, String> values = new HashMap<>();
        values.put("user", "u");
        assertEquals("{\"credential_values\":{\"user\":\"u\"}}", IMDAUtil.getRequestParamWithCredentialMap(values));
        int id = IMDAUtil.getRequestID();
        assertEquals(id + 1, IMDAUtil.getRequestID());
    }
}
