package com.ixravio.ion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.function.BooleanSupplier;

/**
 * Shared test helpers: running the main looper until a condition holds, and a local HTTP server.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idled before each check, so posted main-thread work runs first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is tested after the condition, so one last check always runs before
            // failing.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Starts an HTTP server on 127.0.0.1 with a free port. */
    public static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With no executor set, exchanges are handled on a thread the server starts.
        server.start();
        return server;
    }

    /** Base URL of a server started with {@link #startServer()}. */
    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers an exchange with the status and body (no body for null). */
    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // -1 sends no body. 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        // Closing also ends an exchange that has no body.
        exchange.close();
    }

    /** Answers an exchange with a JSON body. */
    public static void respondJson(HttpExchange exchange, int status, String json) throws IOException {
        respond(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A self-signed device certificate with the serial number 1234ab. */
    private static final String DEVICE_CERT = "MIIBZzCCAQ6gAwIBAgIDEjSrMAoGCCqGSM49BAMCMBExDzANBgNVBAMMBmRldmlj"
            + "ZTAgFw0yNjEyMTIxOTUxNTdaGA8yMTI2MTExODE5NTE1N1owETEPMA0GA1UEAwwG"
            + "ZGV2aWNlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEJUc+jmIpUEF8x/wtQ876"
            + "YGSUH77ByTm2EMxO8MH7yWvjF8VS98jTKAkdOHAaEec+KhMkIdlCg1Zu3qt5AmVw"
            + "fqNTMFEwHQYDVR0OBBYEFI9epyUHHRwZzYE0M9QuI0lahEBaMB8GA1UdIwQYMBaA"
            + "FI9epyUHHRwZzYE0M9QuI0lahEBaMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0E"
            + "AwIDRwAwRAIgLwmUkJJ85AEllhA48ITACneg/Sq2xFQfh4tauKts0QUCIBZN989b"
            + "NSJDpRWxzoJdehiurgyiKsmqM5mpWxgB8j8v";

    /** Places the client certificate keystore that device management would, with the given aliases. */
    public static void installClientCerts(Context context, String... aliases) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty keystore to fill.
        keyStore.load(null, null);
        for (String alias : aliases) {
            // Every alias gets the same certificate, so each one reports serial 1234ab.
            keyStore.setCertificateEntry(alias, CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(DEVICE_CERT))));
        }
        // The same file name CertUtil reads. An earlier file is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "client_certs.p12"))) {
            // Empty password, the same one CertUtil opens the file with.
            keyStore.store(out, new char[0]);
        }
    }

    /** A production tenant of region 1. */
    public static ProvisionedTenant tenant(String tenantId) {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = tenantId;
        // Prod with region "1" pairs with the client certificate alias "prod-1".
        tenant.prod = true;
        tenant.regionId = "1";
        tenant.tenantDisplay = "Tenant " + tenantId;
        return tenant;
    }

    /** Makes a signed-in session of the user in the tenant, as a login would store it. */
    public static AuthnResponse startSession(Context context, ProvisionedTenant tenant, String username, boolean hasPin) {
        // The username goes into the JSON unescaped, so it must contain no quotes or backslashes.
        AuthnResponse response = new Gson().fromJson("{\"sessionId\":\"session-" + username + "\",\"status\":\"unlocked\","
                + "\"unlockSecret\":\"secret-" + username + "\",\"isSSOSession\":true,"
                + "\"features\":[\"authn/android/enable_biometric_unlock\"],\"user\":{\"username\":\"" + username
                + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"openId\":\"oid-" + username + "\",\"hasPin\":" + hasPin + "}}",
                AuthnResponse.class);
        // Tenant first: setAuthnResponse saves only when a tenant is set.
        IonAuthnSessionUtils.setTenant(tenant);
        IonAuthnSessionUtils.setAuthnResponse(context, response);
        return response;
    }
}
