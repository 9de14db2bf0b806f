/*
 * Tests how SSOAuthManager reports the user that a sibling app shares through an sso.json file in
 * that app's files directory. The first test registers a sibling package under the same uid and
 * then walks through five cases: registration, a change in app version only, a new user found
 * without a rescan, a deleted file and a half-written file. The second test checks that without a
 * sibling the single report is null and a rescan adds nothing. The updates list is locked both in
 * the listener and in each await check, and await keeps running the main looper until the expected
 * count is reached.
 */
package com.ixravio.careaware;

import static com.ixravio.ion.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.ixravio.careaware.sso.common.SSOAuth;
import com.ixravio.careaware.sso.receive.SSOAuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sharing the signed-in user between sibling apps through sso.json.
 */
@RunWith(RobolectricTestRunner.class)
public class SSOAuthManagerTest {

    /** Writes the file as the sibling app would: complete, then moved into place. */
    private static void writeInPlace(Application app, File file, String json) throws Exception {
        // The JSON is written in full under the cache directory and then moved atomically, so the
        // manager never sees a half-written sso.json from this helper.
        File written = new File(app.getCacheDir(), "sso.json");
        Files.write(written.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Files.move(written.toPath(), file.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    @Test
    public void reportsTheSiblingsUserAtOnceThenOnlyChanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String sibling = "com.example.sibling";
        // Lists both packages for the test's uid, so the sibling counts as a package of the same
        // uid.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName(), sibling);
        // The sibling's files directory comes from swapping the package name in this app's own
        // files path.
        File siblingFiles = new File(app.getFilesDir().getAbsolutePath().replace(app.getPackageName(), sibling));
        siblingFiles.mkdirs();
        File ssoFile = new File(siblingFiles, "sso.json");
        Files.write(ssoFile.toPath(), "{\"contactId\":\"c1\",\"tenantId\":\"t1\",\"userName\":\"alice\",\"appVersion\":\"1\"}"
                .getBytes(StandardCharsets.UTF_8));

        List<SSOAuth> updates = new ArrayList<>();
        SSOAuthManager manager = new SSOAuthManager(app);
        manager.registerForSSOUpdates(update -> {
            synchronized (updates) {
                updates.add(update);
            }
        });
        // Registration reports the current user at once, with no rescan or looper run in between.
        assertEquals(1, updates.size());
        assertEquals("alice", updates.get(0).getUserName());

        // The same user with another app version is no change.
        writeInPlace(app, ssoFile, "{\"contactId\":\"c1\",\"tenantId\":\"t1\",\"userName\":\"alice\",\"appVersion\":\"2\"}");
        // The package-added broadcast is delivered once the main looper idles. The count staying
        // at 1 shows that a change only in appVersion is not reported.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + sibling)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, updates.size());

        // A new user's file is seen by the file observer.
        writeInPlace(app, ssoFile, "{\"contactId\":\"c2\",\"tenantId\":\"t1\",\"userName\":\"bob\"}");
        // await is needed here because this update arrives only after the test thread has moved
        // on; it gives up after ten seconds.
        await(() -> {
            synchronized (updates) {
                return updates.size() == 2;
            }
        });
        assertEquals("bob", updates.get(1).getUserName());

        // The user signs out in the sibling app: the file goes away.
        Files.delete(ssoFile.toPath());
        manager.rescan();
        await(() -> {
            synchronized (updates) {
                return updates.size() >= 3;
            }
        });
        // A deleted file is reported as a null user.
        assertNull(updates.get(2));

        // A file the sibling has only begun to write is no user yet.
        Files.write(ssoFile.toPath(), "{\"contactId\":\"c3\",".getBytes(StandardCharsets.UTF_8));
        manager.rescan();
        // The count is still 3 after unregistering, so the rescan of the truncated JSON produced
        // no update.
        manager.unRegisterForSSOUpdates();
        assertEquals(3, updates.size());
    }

    @Test
    public void withoutASiblingTheFirstReportIsNoUser() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        List<SSOAuth> updates = new ArrayList<>();
        SSOAuthManager manager = new SSOAuthManager(app);
        manager.registerForSSOUpdates(updates::add);
        assertEquals(1, updates.size());
        assertNull(updates.get(0));
        manager.rescan();
        // A rescan that finds the same absent user adds no report.
        assertEquals(1, updates.size());
        manager.unRegisterForSSOUpdates();
    }
}
