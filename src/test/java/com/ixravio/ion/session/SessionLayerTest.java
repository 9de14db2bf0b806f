/*
 * Exercises session storage, the provisioned tenant store, secured Volley requests and cookie
 * handling without activities, using a local HttpServer from TestSupport. setUp clears the session
 * and the logging-out token, so each test starts signed out. The session test simulates a restart
 * by dropping the in-memory response and tenant, then rebuilds both from the encrypted per-tenant
 * file. The tenant test writes the local and shared storage files directly, to check reloading and
 * merging. The request tests collect listener results in lists and wait on them with await.
 */
package com.ixravio.ion.session;

import static com.ixravio.ion.TestSupport.await;
import static com.ixravio.ion.TestSupport.baseUrl;
import static com.ixravio.ion.TestSupport.respondJson;
import static com.ixravio.ion.TestSupport.startSession;
import static com.ixravio.ion.TestSupport.tenant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.ixravio.ion.TestSupport;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.IonStringRequest;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonApplication;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The session, the tenants, the secured requests and the cookies.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLayerTest {
    /**
     * The application singleton; its queue, files directory and base URL are shared with the code
     * under test.
     */
    private IonApplication app;

    @Before
    public void setUp() {
        app = IonApplication.getInstance();
        // Clears both the session and the logging-out token, so no state carries over between
        // tests.
        IonSessionUtils.clear(app);
        IonSessionUtils.setLoggingOutToken(null);
    }

    @Test
    public void sessionIsKeptEncryptedAndReadBackAfterARestart() throws Exception {
        ProvisionedTenant tenant = tenant("t1");
        ProvisionedTenantStore.add(tenant);
        startSession(app, tenant, "alice", false);
        // startSession derives the base URL from the tenant that TestSupport built.
        assertEquals("http://127.0.0.1:8717/", app.getBaseUrl());
        IonAuthnSessionUtils.persistHasPin(app, true);
        // The session file is named after the tenant id. Decoding it as ISO_8859_1 maps each byte
        // to one character, so the search for the user name runs over the raw encrypted bytes
        // without any decoding errors.
        assertFalse(new String(Files.readAllBytes(new File(app.getFilesDir(), "t1_session").toPath()),
                StandardCharsets.ISO_8859_1).contains("alice"));

        // a restart loses the memory
        IonAuthnSessionUtils.setAuthnResponse(app, null);
        // With the response and tenant gone from memory, the request helper has no session id, and
        // only the file remains.
        IonAuthnSessionUtils.setTenant(null);
        assertNull(IonSecurityRequestHelper.getSessionId());

        // Decrypting rebuilds the response and also restores the tenant, the user's flags, the
        // features and the session header, as the checks below show.
        AuthnResponse restored = IonAuthnSessionUtils.decryptAuthnResponse(app);
        assertEquals("session-alice", restored.getSessionId());
        assertEquals("t1", IonAuthnSessionUtils.getTenantId());
        assertTrue(IonAuthnSessionUtils.getUser().hasPin());
        assertTrue(IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock"));
        assertEquals("session-alice", IonSecurityRequestHelper.getSecurityHeaders().get("Ixravio-Session-ID"));

        // Flags persisted after the restore are written back to the file and survive another
        // decryption.
        IonAuthnSessionUtils.persistPinServiceDown(app, true);
        IonAuthnSessionUtils.persistHasExceededMaxAttempts(app, true);
        assertTrue(IonAuthnSessionUtils.decryptAuthnResponse(app).getUser().isPinServiceDown());
        assertTrue(IonAuthnSessionUtils.getUser().hasExceededMaxAttempts());

        // Clearing removes the in-memory response and tenant and the stored file, and it empties
        // the security headers.
        IonSessionUtils.clear(app);
        assertNull(IonAuthnSessionUtils.getAuthnResponse());
        assertNull(IonAuthnSessionUtils.getTenant());
        assertNull(IonAuthnSessionUtils.decryptAuthnResponse(app));
        assertEquals(0, IonSecurityRequestHelper.getSecurityHeaders().size());
    }

    @Test
    public void provisionedTenantsSurviveARestartAndTheSharedFileIsMerged() throws Exception {
        // The store starts empty because setUp cleared the session.
        assertTrue(ProvisionedTenantStore.getAll().isEmpty());
        ProvisionedTenant first = tenant("t1");
        ProvisionedTenantStore.add(first);
        first.tenantDisplay = "Renamed";
        // Adding the same tenant again replaces the entry instead of adding a second one. The
        // count stays 1, and the new display name is kept.
        ProvisionedTenantStore.add(first);
        assertEquals(1, ProvisionedTenantStore.getAll().size());
        assertEquals("Renamed", ProvisionedTenantStore.getAll().get(0).tenantDisplay);
        // Adding a tenant also writes device_storage.json in the app's files directory.
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "device_storage.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("Renamed"));

        // another process wrote the local file; the shared one of an older install holds more
        Files.write(new File(app.getFilesDir(), "device_storage.json").toPath(),
                saved.replace("Renamed", "From disk").getBytes(StandardCharsets.UTF_8));
        // The shared directory may not exist yet, hence mkdirs. Its file stores the tenant list as
        // a JSON string holding an empty array, next to an extra key.
        File shared = com.ixravio.ion.util.SDCardUtil.getIxravioDirectory();
        shared.mkdirs();
        Files.write(new File(shared, "device_storage.json").toPath(), "{\"provisionedTenants\":\"[]\",\"other\":\"x\"}".getBytes());
        DeviceStorageUtil storage = DeviceStorageUtil.getInstance();
        // Re-reading the local file picks up the edit made on disk, so the store reads from the
        // reloaded storage map.
        storage.initializeDeviceStorageMapFromLocalAndDiscover(app);
        assertEquals("From disk", ProvisionedTenantStore.getAll().get(0).tenantDisplay);
        // Migration copies the extra key from the shared file. The shared file's empty tenant list
        // does not remove the local tenant, so the count stays 1.
        storage.migrateDeviceStorageFromSharedFiles();
        assertEquals("x", storage.get("other"));
        assertEquals(1, ProvisionedTenantStore.getAll().size());
    }

    @Test
    public void securedRequestsCarryTheSessionAndTheSettingsTimeouts() throws Exception {
        // Each test starts its own server and stops it after use.
        HttpServer server = TestSupport.startServer();
        List<Headers> headers = new ArrayList<>();
        server.createContext("/api", exchange -> {
            // Records the headers of each exchange, to check that every secured request carried
            // the session.
            headers.add(exchange.getRequestHeaders());
            respondJson(exchange, 200, "{\"status\":\"unlocked\"}");
        });
        startSession(app, tenant("t1"), "bob", true);
        List<Object> results = new ArrayList<>();
        // The JSON request parses the body into a JsonObject and the listener keeps its status
        // field. The string request below gets the raw body from the same endpoint, so the results
        // are "unlocked" and the full JSON text.
        IonJsonRequest<JsonObject> json = new IonJsonRequest<>("Session check", Request.Method.GET, baseUrl(server) + "api",
                new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                    @Override
                    public void onResponse(CernResponse<JsonObject> response) {
                        results.add(response.data.get("status").getAsString());
                    }
                }, null, JsonObject.class, app);
        IonStringRequest text = new IonStringRequest("Text", Request.Method.POST, baseUrl(server) + "api",
                new CernResponseListenerImpl<CernResponse<String>>() {
                    @Override
                    public void onResponse(CernResponse<String> response) {
                        results.add(response.data);
                    }
                }, "x".getBytes(), app);
        app.getQueue().add(json);
        app.getQueue().add(text);

        // The two listeners may finish in either order, which is why the checks below use
        // contains.
        await(() -> results.size() == 2);
        server.stop(0);
        assertTrue(results.contains("unlocked"));
        assertTrue(results.contains("{\"status\":\"unlocked\"}"));
        // Both the GET and the POST carry the session id of the signed-in user and the app id.
        for (Headers h : headers) {
            assertEquals("session-bob", h.getFirst("Ixravio-Session-ID"));
            assertEquals("com.ixravio.ion.security", h.getFirst("Ixravio-App-ID"));
        }
        assertEquals("application/json", json.getHeaders().get("Accept"));
        assertEquals("Session check", json.getDescription());
        // The JSON request's policy starts at 15000 ms, and the string request uses a
        // DefaultRetryPolicy with backoff multiplier 1.
        assertEquals(15000, json.getRetryPolicy().getCurrentTimeout());
        assertEquals(1, ((com.android.volley.DefaultRetryPolicy) text.getRetryPolicy()).getBackoffMultiplier(), 0f);
    }

    @Test
    public void clearingTheSessionCookieKeepsPersistentCookiesInBothStores() throws Exception {
        HttpServer server = TestSupport.startServer();
        server.createContext("/login", exchange -> {
            // The first cookie has no Max-Age or Expires, so it is a session cookie; the second is
            // persistent for 3600 seconds.
            exchange.getResponseHeaders().add("Set-Cookie", "IONSESSION=abc; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "KEEP=1; Max-Age=3600; Path=/");
            respondJson(exchange, 200, "{}");
        });
        String url = baseUrl(server) + "login";
        List<String> done = new ArrayList<>();
        app.getQueue().add(new IonStringRequest("Login", Request.Method.GET, url, new CernResponseListenerImpl<CernResponse<String>>() {
            @Override
            public void onRequestFinished() {
                done.add("finished");
            }
        }, null, app));
        await(() -> !done.isEmpty());
        server.stop(0);
        // The default CookieHandler is a java.net.CookieManager, and both cookies from the
        // response are stored in it.
        List<HttpCookie> cookies = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().get(new URI(url));
        assertEquals(2, cookies.size());

        // Copying the cookies to the WebView store makes the session cookie visible there as well.
        CookieUtil.copyCookiesToWebview(app);
        assertTrue(CookieManager.getInstance().getCookie(url).contains("IONSESSION=abc"));
        // Clearing drops only the session cookie. After another copy, the WebView store holds
        // exactly KEEP=1, and the Java store holds only KEEP.
        CernVolley.clearSessionCookie(app);
        CookieUtil.copyCookiesToWebview(app);
        assertEquals("KEEP=1", CookieManager.getInstance().getCookie(url));
        cookies = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().get(new URI(url));
        assertEquals(1, cookies.size());
        assertEquals("KEEP", cookies.get(0).getName());
    }
}
