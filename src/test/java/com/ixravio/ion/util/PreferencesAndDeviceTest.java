/*
 * Checks the preference helper, the external storage check, the web console client and the client
 * certificate lookup under Robolectric. setUp clears the session, so preferences start with no
 * signed-in user. Preferences are keyed to the tenant and user that startSession sets. The same
 * helper instance therefore reads different values after each switch.
 */
package com.ixravio.ion.util;

import static com.ixravio.ion.TestSupport.startSession;
import static com.ixravio.ion.TestSupport.tenant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.TestSupport;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonSessionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Preferences, the storage check, the web console and the client certificates.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesAndDeviceTest {
    /**
     * The application singleton, shared with the helpers under test.
     */
    private final IonApplication app = IonApplication.getInstance();

    @Before
    public void setUp() {
        IonSessionUtils.clear(app);
    }

    @Test
    public void remindersAndTheBiometricChoiceArePerTenantAndUser() {
        PreferenceHelperImpl preferences = new PreferenceHelperImpl(app);
        // For a fresh tenant and user, every reminder defaults to true and biometrics defaults to
        // false.
        startSession(app, tenant("t1"), "alice", false);
        assertTrue(preferences.remindForPin());
        assertTrue(preferences.remindForLogout());
        assertTrue(preferences.remindForBiometric());
        assertFalse(preferences.useBiometrics());
        preferences.setRemindForPin(false);
        preferences.setRemindForLogout(false);
        preferences.setRemindForBiometric(false);
        preferences.setUseBiometrics(true);
        assertFalse(preferences.remindForPin());
        assertTrue(preferences.useBiometrics());

        // A different user on t1, and the same user on t2, see the defaults. Returning to alice on
        // t1 finds her stored false, so values are kept per tenant and user pair.
        startSession(app, tenant("t1"), "bob", false);
        assertTrue(preferences.remindForPin());
        assertTrue(preferences.remindForLogout());
        assertFalse(preferences.useBiometrics());
        startSession(app, tenant("t2"), "alice", false);
        assertTrue(preferences.remindForBiometric());
        startSession(app, tenant("t1"), "alice", false);
        assertFalse(preferences.remindForLogout());

        // Clearing restores the defaults for the current user.
        preferences.clear();
        assertTrue(preferences.remindForPin());
    }

    @Test
    public void versionCheckCountsForTwentyFourHours() {
        PreferenceHelperImpl preferences = new PreferenceHelperImpl(app);
        assertFalse(preferences.isLastVersionCheckWithin24Hours());
        preferences.setLastVersionCheck();
        assertTrue(preferences.isLastVersionCheckWithin24Hours());
        // A check stamped 86,400,000 ms plus 1,000 ms before now falls outside the 24-hour window.
        preferences.setLastVersionCheck(System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 1000);
        assertFalse(preferences.isLastVersionCheckWithin24Hours());
    }

    @Test
    public void storageCheckThrowsAndShowsTheMessageWhenNotMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // When mounted, the check neither throws nor shows a toast. When unmounted, it throws
        // IOException and toasts the given string resource, whose text is "--".
        SDCardUtil.checkSDCardMounted(com.ixravio.ion.common.R.string.value_default);
        assertNull(ShadowToast.getLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            SDCardUtil.checkSDCardMounted(com.ixravio.ion.common.R.string.value_default);
            fail();
        } catch (IOException expected) {
            assertEquals("--", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void webConsoleIsLoggedAndAlertsAreConfirmed() throws Exception {
        WebView webView = new WebView(app);
        ConsoleReportingWebChromeClient client = new ConsoleReportingWebChromeClient(new WebViewClient(), webView);
        // Both messages are reported as handled. The log format is level, message, line and
        // source. ERROR logs at Log.ERROR and TIP at Log.VERBOSE.
        assertTrue(client.onConsoleMessage(new ConsoleMessage("boom", "app.js", 12, ConsoleMessage.MessageLevel.ERROR)));
        assertTrue(client.onConsoleMessage(new ConsoleMessage("hint", "app.js", 3, ConsoleMessage.MessageLevel.TIP)));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ConsoleReportingWebChromeClient");
        assertEquals("ERROR: boom -- From JS on line 12 of app.js", logs.get(0).msg);
        assertEquals(android.util.Log.ERROR, logs.get(0).type);
        assertEquals(android.util.Log.VERBOSE, logs.get(1).type);

        List<Boolean> confirmed = new ArrayList<>();
        // JsResult has no public constructor, so reflection builds one whose receiver records the
        // confirmation. The alert is handled and confirmed exactly once.
        Constructor<JsResult> constructor = JsResult.class.getDeclaredConstructor(JsResult.ResultReceiver.class);
        constructor.setAccessible(true);
        JsResult result = constructor.newInstance((JsResult.ResultReceiver) r -> confirmed.add(true));
        assertTrue(client.onJsAlert(webView, "http://x", "hello", result));
        assertEquals(1, confirmed.size());
    }

    @Test
    public void clientCertificatesArePerEnvironmentAndRegion() throws Exception {
        assertFalse(CertUtil.hasAnyClientCerts());
        assertFalse(CertUtil.hasClientCert(true, null));
        // The boolean selects production or non-production certificates, and the string selects a
        // region. A null region matches any production certificate. A region with no installed
        // certificate, here 3, gives a null serial number.
        TestSupport.installClientCerts(app, "prod-1", "nonprod-2");
        assertTrue(CertUtil.hasAnyClientCerts());
        assertTrue(CertUtil.hasClientCert(true, "1"));
        assertTrue(CertUtil.hasClientCert(true, null));
        assertFalse(CertUtil.hasClientCert(true, "2"));
        assertFalse(CertUtil.hasClientCert(false, "1"));
        assertEquals("1234ab", CertUtil.getCertificateSerialNumber(false, "2"));
        assertNull(CertUtil.getCertificateSerialNumber(false, "3"));
    }
}
