/*
 * Tests the SDK's utilities under Robolectric, one area per test. CallableChain is checked for
 * ordering, result combining, cancellation and timeout. EncryptionHelper's salts and seeds are
 * checked with Encryption round trips. The tests also cover permission filtering and ordering,
 * Validate's checks, the header, display and menu helpers, and the lifecycle messages posted to an
 * IonWebView. The tests share only the Robolectric application context.
 */
package com.ixravio.ion.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PermissionInfo;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.common.util.concurrent.ListenableFuture;
import com.ixravio.ion.webview.IonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's utilities.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void callableChainRunsInOrderAndAndsTheResults() throws Exception {
        // Synchronized because the chain's callables may run on threads other than the test
        // thread.
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        // The argument is the chain's timeout; the timeout test shows that 100 cancels a step that
        // sleeps 2000.
        CallableChain chain = new CallableChain(5000);
        chain.add(() -> order.add("a"));
        chain.add(() -> {
            order.add("b");
            return false;
        });
        chain.add(() -> order.add("c"));
        // Both runs execute a, b and c in order. executeChain still yields true after b returned
        // false, while executePropagatingChain ANDs the results and yields false.
        assertTrue(chain.executeChain().get(5, TimeUnit.SECONDS));
        assertFalse(chain.executePropagatingChain().get(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a", "b", "c", "a", "b", "c"), order);

        // a null result cancels the rest of the chain, which its timeout watch must take calmly
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        // The previous default handler is kept and restored in finally, so later tests are
        // unaffected.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception escaping any thread, such as the timeout watch, would land in this list,
        // which must stay empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // The null result cancels the chain before the final true can count, and get throws
        // CancellationException.
        chain.add(() -> null);
        chain.add(() -> true);
        try {
            chain.executeChain().get(5, TimeUnit.SECONDS);
            fail("the chain should have been cancelled");
        } catch (CancellationException expected) {
            // Gives the timeout watch time to run before the list is checked.
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), uncaught);
    }

    @Test
    public void callableChainIsCancelledAfterItsTimeout() throws Exception {
        // The 100 ms timeout fires long before the 2000 ms step ends, so the future is cancelled
        // well within the 5-second get.
        CallableChain chain = new CallableChain(100);
        chain.add(() -> {
            Thread.sleep(2000);
            return true;
        });
        ListenableFuture<Boolean> future = chain.executePropagatingChain();
        try {
            future.get(5, TimeUnit.SECONDS);
            fail("the chain should have been cancelled");
        } catch (CancellationException expected) {
            assertTrue(future.isCancelled());
        }
    }

    @Test
    public void encryptionRoundTripsWithStoredSaltAndSeed() throws Exception {
        // The salt is 8 bytes and comes back the same on each call for the same name.
        byte[] salt = EncryptionHelper.getSalt("tenant1", context);
        assertEquals(8, salt.length);
        assertArrayEquals(salt, EncryptionHelper.getSalt("tenant1", context));
        // The secure string is backed by a seed file named after the tenant. It repeats for the
        // same tenant and differs between tenants.
        String secret = EncryptionHelper.getSecureString("tenant1", context);
        assertTrue(new File(context.getFilesDir(), "tenant1_seed").exists());
        assertEquals(secret, EncryptionHelper.getSecureString("tenant1", context));
        assertFalse(secret.equals(EncryptionHelper.getSecureString("tenant2", context)));
        // A directory in place of the seed file makes the seed unreadable, and the helper returns
        // null instead of throwing.
        assertTrue(new File(context.getFilesDir(), "tenant3_seed").mkdir());
        assertNull("an unreadable seed gives no password", EncryptionHelper.getSecureString("tenant3", context));

        Encryption keyed = new Encryption(salt, EncryptionHelper.getSalt("tenant1-hmac", context), secret.toCharArray());
        // The non-ASCII input decodes back with UTF-8, so encryption works on the string's UTF-8
        // bytes.
        byte[] cipher = keyed.encrypt("päss");
        assertEquals("päss", new String(keyed.decrypt(cipher), "UTF-8"));
        Encryption byPassword = new Encryption(secret.toCharArray());
        assertEquals("x", new String(byPassword.decrypt(byPassword.encrypt("x")), "UTF-8"));
        try {
            // Decrypting with another password must raise EncryptionException rather than return
            // bytes.
            new Encryption("other".toCharArray()).decrypt(byPassword.encrypt("x"));
            fail("a wrong password must not decrypt");
        } catch (EncryptionException expected) {
            // HMAC mismatch
        }
    }

    @Test
    public void permissionsAreCheckedAndRequestedInPriorityOrder() {
        // The app declares two permissions: CALL_PHONE, registered as dangerous, and INTERNET,
        // registered as normal.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.INTERNET};
        PermissionInfo dangerous = new PermissionInfo();
        dangerous.name = Manifest.permission.CALL_PHONE;
        dangerous.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context.getPackageManager()).addPermissionInfo(dangerous);
        PermissionInfo normal = new PermissionInfo();
        normal.name = Manifest.permission.INTERNET;
        normal.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
        shadowOf(context.getPackageManager()).addPermissionInfo(normal);

        // Only dangerous permissions that are not yet granted are reported, and after the grant
        // the list is empty.
        assertEquals(Collections.singletonList(Manifest.permission.CALL_PHONE), PermissionUtils.checkForPermissions(context));
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(PermissionUtils.checkForPermissions(context).isEmpty());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The request reorders its input. READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE,
        // CALL_PHONE, READ_PHONE_STATE becomes WRITE, READ, READ_PHONE_STATE, CALL_PHONE, sent
        // with REQUEST_CODE_PERMISSIONS.
        PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE});
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionUtils.REQUEST_CODE_PERMISSIONS, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE}, request.requestedPermissions);
    }

    @Test
    public void validateRejectsBadArguments() {
        // These calls pass: a single space passes notNullOrBlank while an empty string fails,
        // oneOf accepts null when null is among the options, and the test thread counts as the
        // main thread.
        Validate.notNull("x", "x");
        Validate.notNullOrBlank(" ", "blank is allowed");
        Validate.oneOf(null, "value", "a", null);
        Validate.checkOnMainThread();
        Runnable[] failing = {
            () -> Validate.notNull(null, "p"),
            () -> Validate.notNullOrEmpty(Collections.emptyList(), "p"),
            () -> Validate.containsNoNulls(Arrays.asList("a", null), "p"),
            () -> Validate.notNullOrBlank("", "p"),
            () -> Validate.isPositive(0, "p"),
            () -> Validate.isPositive(-1L, "p"),
            () -> Validate.isPositive(Double.NaN, "p"),
            () -> Validate.oneOf("c", "p", "a", "b"),
        };
        // Each check must throw ValidateException, and its message must quote the parameter name
        // as 'p'.
        for (Runnable check : failing) {
            try {
                check.run();
                fail();
            } catch (ValidateException expected) {
                assertTrue(expected.getMessage().contains("'p'"));
            }
        }
    }

    @Test
    public void headersDisplayAndMenusHelpers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "a");
        headers.put("X-ID", "b");
        // Keys are lower-cased and values are kept.
        Map<String, String> lower = HeaderUtil.lowerCaseHeaders(headers);
        assertEquals("a", lower.get("content-type"));
        assertEquals("b", lower.get("x-id"));

        // Pixels are rounded, not truncated: 10 × 1.5 gives 15, and 3 × 1.33 = 3.99 gives 4.
        context.getResources().getDisplayMetrics().density = 1.5f;
        assertEquals(15, DisplayUtils.pixelsFromDip(10, context));
        context.getResources().getDisplayMetrics().density = 1.33f;
        assertEquals(4, DisplayUtils.pixelsFromDip(3, context));

        MenuExtensionHandler handler = new MenuExtensionHandler() {
            @Override
            public boolean onCreateOptionsMenu(Activity activity, ExtendableMenu menu) {
                menu.add(Menu.NONE, 42, 0, "Extra");
                return true;
            }

            @Override
            public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
                return item.getItemId() == 42;
            }
        };
        MenuExtensionManager.getInstance().addMenuExtensionHandler(handler);
        Menu menu = new MenuBuilder(context);
        // Runs each registered handler against an ExtendableMenu wrapping a MenuBuilder, as an
        // activity would; no activity is passed.
        for (MenuExtensionHandler h : MenuExtensionManager.getInstance().getMenuExtensionHandlers()) {
            h.onCreateOptionsMenu(null, new ExtendableMenu(menu));
        }
        assertEquals("Extra", menu.findItem(42).getTitle().toString());
        // Removal reports success and leaves no handlers, so this handler was the only one
        // registered.
        assertTrue(MenuExtensionManager.getInstance().removeMenuExtensionHandler(handler));
        assertTrue(MenuExtensionManager.getInstance().getMenuExtensionHandlers().isEmpty());
    }

    @Test
    public void lifecycleMessagesReachTheWebContent() {
        IonWebView webView = new IonWebView(context);
        // onActive evaluates a window.postMessage call with a notification message whose lifecycle
        // is active, sent to any origin.
        ActivityLifecycleHandler.onActive(webView);
        assertEquals("window.postMessage({\"messageType\":\"notification\",\"metaData\":{\"lifecycle\":\"active\"}}, '*');",
                shadowOf(webView).getLastEvaluatedJavascript());
        ActivityLifecycleHandler.onInactive(webView);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("{\"lifecycle\":\"inactive\"}"));
        // A null web view is accepted without throwing.
        ActivityLifecycleHandler.onActive(null);
    }
}
