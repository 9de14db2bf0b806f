/*
 * Gives the SDK flow tests a shared harness. Before each test it starts an IonServer on port 8717
 * from a properties directory and resets the SDK's static login state. After each test it stops
 * that server, or the error-page server that replaced it. Tests play the browser's part with
 * fetch, submit and call, which talk HTTP to the server directly, and open the activities the SDK
 * starts through nextStarted and launch. signIn ties these together: it provisions the tenant,
 * posts the login form and hands the redirect to SSOLoginActivity. The directory object is kept as
 * a field, and tests alter its properties mid-test.
 */
package com.ixravio.ion.security;

import static com.ixravio.ion.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import com.ixravio.ion.TestSupport;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.server.IonServer;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs the SDK's flows against the ION server stand-in on 127.0.0.1, doing the browser's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FlowTestBase {
    /**
     * The host and port that both the server and answerWithAnErrorPage bind to; call builds its
     * URLs from it.
     */
    static final String BASE_URL = "http://127.0.0.1:8717/";

    IonServer server;
    /**
     * Set only by answerWithAnErrorPage; stopServer stops it when it is non-null.
     */
    com.sun.net.httpserver.HttpServer errorPage;
    /**
     * The same Properties object is passed to every IonServer built in a test, so setting a
     * property here sets it on the object the running server was given.
     */
    java.util.Properties directory;
    IonAuthnApplication app;

    @Before
    public void startServer() throws Exception {
        // Static fields keep their values from an earlier test in the same run, so each flag is
        // put back to its logged-out default; without this a test would start in the previous
        // test's login state.
        app = IonAuthnApplication.getInstance();
        directory = IonServer.load("stubs/ion-server/directory.properties");
        server = new IonServer(directory, 8717).start();
        IonSessionUtils.clear(app);
        IonSessionUtils.setLoggingOutToken(null);
        IonCommonResponseHandler.clearUnauthorizedState();
        IonAuthnHelper.attemptAutoLogin = false;
        SSOLoginManager.oneTimeToken = "";
        SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.LOGIN_REQUIRED);
        AuthenticationManager.Factory.get().setCurrentlyCheckingSecurity(false);
        // These two flags are private static booleans, so reflection is needed to set them;
        // setBoolean(null, ...) works only because the fields are static.
        for (String flag : new String[]{"loggedOutWithoutLaunch", "userInitiatedLogout"}) {
            Field field = SSOAuthenticationManager.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        // Drops any activity starts left over from setup, so the first nextStarted returns
        // something the test itself caused.
        clearStarted();
    }

    @After
    public void stopServer() {
        // Stopping the server frees port 8717 for the next test's server.
        server.stop();
        if (errorPage != null) {
            errorPage.stop(0);
        }
    }

    /** Puts a web server that answers every path with an HTML error page in the stand-in's place. */
    void answerWithAnErrorPage(int status) throws Exception {
        // The IonServer must stop first so that port 8717 is free to bind. The replacement answers
        // the same URLs with the given status, such as 500 or 404, and an HTML body.
        server.stop();
        // A backlog of 0 lets the system choose the length of the connection queue.
        errorPage = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 8717), 0);
        errorPage.createContext("/", exchange -> {
            byte[] page = "<html><body>Error</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Sending the exact byte length gives a fixed-length body under whatever status the
            // caller passed.
            exchange.sendResponseHeaders(status, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPage.start();
    }

    /**
     * Builds the tenant through TestSupport and adds it to ProvisionedTenantStore before returning
     * it.
     */
    static ProvisionedTenant provision(String tenantId) {
        ProvisionedTenant tenant = TestSupport.tenant(tenantId);
        ProvisionedTenantStore.add(tenant);
        return tenant;
    }

    /**
     * Holds starts already taken from Robolectric but not yet returned, oldest first; only
     * nextStarted and clearStarted use it.
     */
    private final java.util.LinkedList<Intent> started = new java.util.LinkedList<>();

    /** The oldest activity start not looked at yet, waiting for one while the main looper runs. */
    Intent nextStarted() {
        // On each poll, drains every start Robolectric holds into started, and returns true once
        // at least one is queued.
        await(() -> {
            // Robolectric hands out the newest start first
            java.util.LinkedList<Intent> newest = new java.util.LinkedList<>();
            // Because addFirst reverses the order, starts A then B that come out as B, A are
            // stored as A, B.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                newest.addFirst(intent);
            }
            // Appending after the entries already present keeps the order across polls and across
            // calls.
            started.addAll(newest);
            return !started.isEmpty();
        });
        // Removes the oldest start, so the next call returns the one after it.
        return started.removeFirst();
    }

    /** Forgets the activity starts not looked at yet. */
    void clearStarted() {
        // Both queues are cleared; clearing only one would let a stale start come back later.
        shadowOf(app).clearNextStartedActivities();
        started.clear();
    }

    /** Creates and resumes the activity the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the intent must name one explicitly. The
        // cast to T is unchecked, so a mismatch fails only where the caller uses the result.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // on return.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Fetches a custom tab's page the way a browser would: its URL with its extra headers. */
    static String fetch(Intent customTab) throws Exception {
        // A custom tab intent is ACTION_VIEW with the page URL as its data; any other action fails
        // the test here.
        assertEquals(Intent.ACTION_VIEW, customTab.getAction());
        HttpURLConnection connection = (HttpURLConnection) new URL(customTab.getDataString()).openConnection();
        // Browser.EXTRA_HEADERS maps header names to values, and each becomes a request property
        // so the server sees the headers a browser would send.
        Bundle headers = customTab.getBundleExtra(Browser.EXTRA_HEADERS);
        if (headers != null) {
            for (String name : headers.keySet()) {
                connection.setRequestProperty(name, headers.getString(name));
            }
        }
        return read(connection);
    }

    /** Submits the page's form with the fields and returns where it redirects to. */
    static Uri submit(String pageUrl, String fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Redirects are not followed, so the Location header of the first answer can be read.
        connection.setInstanceFollowRedirects(false);
        // setDoOutput turns the request into a POST whose body is fields, which must already be
        // form-encoded, for example username=x&password=y.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(fields.getBytes(StandardCharsets.UTF_8));
        }
        String location = connection.getHeaderField("Location");
        // If there is no Location, the failure message carries the response body, showing what the
        // server sent instead.
        assertNotNull("the form did not redirect: " + read(connection), location);
        return Uri.parse(location);
    }

    /** Sends a request to the server outside the SDK, e.g. as another device or an admin would. */
    static String call(String method, String path, String sessionId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        connection.setRequestMethod(method);
        // The session id goes in the Ixravio-Session-ID header, so the request acts as that
        // session whatever session the SDK holds.
        connection.setRequestProperty("Ixravio-Session-ID", sessionId);
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Statuses of 400 and above are read from getErrorStream, which may be null when there is
        // no body; the result is then an empty string.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
        }
        // The bytes are decoded as UTF-8 whatever charset the response declares.
        return body.toString("UTF-8");
    }

    /** Signs the user in to the tenant the way the login page's redirect does. */
    void signIn(String tenantId, String username) throws Exception {
        // The tenant is set in the SDK session before the form is posted, so the redirect arrives
        // for a known tenant.
        IonAuthnSessionUtils.setTenant(provision(tenantId));
        // The password is derived from the username (a user x signs in with x-pass), and appId is
        // the app's own package name.
        Uri redirect = submit(BASE_URL + "api/v2/authn/login/" + tenantId + "?appId=" + app.getPackageName(),
                "username=" + username + "&password=" + username + "-pass");
        // The redirect URI is delivered to SSOLoginActivity as an ACTION_VIEW intent, the way a
        // browser hands control back to the app.
        SSOLoginActivity login = this.<SSOLoginActivity>launch(new Intent(Intent.ACTION_VIEW, redirect).setClass(app, SSOLoginActivity.class)).get();
        // LOGGED_IN is checked only after the login activity finishes.
        await(login::isFinishing);
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
    }
}
