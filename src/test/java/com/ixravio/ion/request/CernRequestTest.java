/*
 * Drives the Cern request types through a real Volley queue against a local HTTP server started
 * per test. Each test registers a path whose handler records the request headers and returns a
 * fixed status, content type and body. A Recorder listener logs the callbacks in order, and the
 * test waits for the final "finished" callback before asserting on the delivered response or error
 * and on the headers the server saw. The last three tests build requests without sending them,
 * checking header handling, cancel vetoes and the static pending-request lists of RequestHelper.
 */
package com.ixravio.ion.request;

import static com.ixravio.ion.TestSupport.await;
import static com.ixravio.ion.TestSupport.baseUrl;
import static com.ixravio.ion.TestSupport.respond;
import static com.ixravio.ion.TestSupport.respondJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.ixravio.ion.TestSupport;
import com.ixravio.ion.util.RequestHelper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * The Cern requests through a Volley queue against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class CernRequestTest {
    private HttpServer server;
    private RequestQueue queue;
    private Context context;
    /**
     * Filled on the server's handler thread and read by the test thread, so additions are
     * synchronized on the list itself.
     */
    private final List<Headers> receivedHeaders = new ArrayList<>();

    /** Records every callback in order. */
    static class Recorder<T> extends CernResponseListenerImpl<CernResponse<T>> {
        /**
         * Callback names in arrival order, letting tests assert that "finished" always comes after
         * the response, no-content or error callback.
         */
        final List<String> calls = new ArrayList<>();
        CernResponse<T> response;
        VolleyError error;

        @Override
        public void onResponse(CernResponse<T> response) {
            calls.add("response");
            this.response = response;
        }

        @Override
        public void onNoContent(CernResponse<T> response) {
            calls.add("noContent");
            this.response = response;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            calls.add("error");
            this.error = error;
        }

        @Override
        public void onRequestFinished() {
            calls.add("finished");
        }
    }

    /** Gson model of the JSON answer. */
    static class Greeting {
        /**
         * Gson fills these fields by name from the JSON keys "text" and "count".
         */
        String text;
        int count;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        // A fresh queue per test keeps requests from one test from reaching the server of another.
        queue = Volley.newRequestQueue(context);
    }

    @After
    public void tearDown() {
        // The queue stops before the server, so no worker is left sending to a closed port.
        queue.stop();
        server.stop(0);
    }

    /**
     * Registers a handler at the given path and returns its absolute URL; each test uses distinct
     * paths because a path can be registered only once per server.
     */
    private String url(String path, int status, String contentType, byte[] body) {
        server.createContext("/" + path, exchange -> {
            synchronized (receivedHeaders) {
                receivedHeaders.add(exchange.getRequestHeaders());
            }
            respond(exchange, status, contentType, body);
        });
        return baseUrl(server) + path;
    }

    @Test
    public void stringRequestSendsCommonHeadersAndDeliversTheBody() {
        Recorder<String> recorder = new Recorder<>();
        // The body is UTF-8 bytes and the content type names that charset, so the accented
        // character must arrive intact.
        queue.add(new CernStringRequest(url("hello", 200, "text/plain; charset=utf-8", "héllo".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                recorder, context));

        // Volley delivers callbacks asynchronously, so the test polls until the last callback
        // instead of asserting right away.
        await(() -> recorder.calls.contains("finished"));
        assertEquals(List.of("response", "finished"), recorder.calls);
        assertEquals("héllo", recorder.response.data);
        assertEquals(200, recorder.response.statusCode);
        // Only one request is sent here, so the first recorded header set belongs to it.
        Headers headers = receivedHeaders.get(0);
        assertEquals("*/*", headers.getFirst("Accept"));
        assertEquals("com.ixravio.ion.security", headers.getFirst(CernRequest.IXRAVIO_APP_ID));
        // The User-Agent joins the app id and the version code 1 reported by AppUtils.
        assertEquals("com.ixravio.ion.security/1", headers.getFirst("User-Agent"));
        assertEquals("Security", headers.getFirst(CernRequest.IXRAVIO_APP_NAME));
        assertEquals("1.0", headers.getFirst(CernRequest.IXRAVIO_APP_VERSION));
        assertTrue(headers.getFirst(CernRequest.IXRAVIO_DEVICE_OS).startsWith("Android "));
        // Correlation id and time zone vary per run and device, so only their presence is checked.
        assertNotNull(headers.getFirst(CernRequest.IXRAVIO_CORRELATION_ID));
        assertNotNull(headers.getFirst(CernRequest.IXRAVIO_TIME_ZONE_HEADER));
    }

    @Test
    public void jsonRequestParsesTheModelAndAsksForJson() {
        Recorder<Greeting> recorder = new Recorder<>();
        String url = url("json", 200, "application/json", "{\"text\":\"hé\",\"count\":3}".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        queue.add(new CernJsonRequest<>(url, recorder, Greeting.class, context));

        await(() -> recorder.calls.contains("finished"));
        // The content type names no charset, so the body must be decoded as UTF-8 for "hé" to
        // survive.
        assertEquals("UTF-8 when no charset is named", "hé", recorder.response.data.text);
        assertEquals(3, recorder.response.data.count);
        assertEquals("application/json", receivedHeaders.get(0).getFirst("Accept"));
    }

    @Test
    public void malformedJsonIsAParseError() {
        Recorder<Greeting> recorder = new Recorder<>();
        queue.add(new CernJsonRequest<>(url("bad", 200, "application/json", "{not json".getBytes()), recorder, Greeting.class, context));

        await(() -> recorder.calls.contains("finished"));
        // A malformed body produces no response callback, only the error, and still ends with
        // "finished".
        assertEquals(List.of("error", "finished"), recorder.calls);
        assertTrue(recorder.error instanceof ParseError);
    }

    @Test
    public void emptyBodyIsNoContent() {
        Recorder<String> recorder = new Recorder<>();
        // Status 204 with no body and no content type is routed to onNoContent instead of
        // onResponse.
        queue.add(new CernStringRequest(Request.Method.DELETE, url("gone", 204, null, null), recorder, null, context));

        await(() -> recorder.calls.contains("finished"));
        assertEquals(List.of("noContent", "finished"), recorder.calls);
        assertEquals(204, recorder.response.statusCode);
    }

    @Test
    public void httpStatusErrorsAreNotRetriedAndClassified() {
        AtomicInteger hits = new AtomicInteger();
        server.createContext("/fail", exchange -> {
            hits.incrementAndGet();
            respondJson(exchange, 503, "{}");
        });
        Recorder<String> recorder = new Recorder<>();
        queue.add(new CernStringRequest(baseUrl(server) + "fail", recorder, context));

        await(() -> recorder.calls.contains("finished"));
        assertEquals(List.of("error", "finished"), recorder.calls);
        // A single hit on the handler proves the 503 reply was not retried.
        assertEquals(1, hits.get());
        assertTrue(RequestHelper.isServerError(recorder.error));
        // A status error is classified as a server error and not as a communication error.
        assertFalse(RequestHelper.isCommunicationError(recorder.error));
    }

    @Test
    public void unreachableServerIsACommunicationError() {
        String url = baseUrl(server) + "nothing";
        // Stopping the server before sending leaves nothing listening at the URL, so the request
        // fails at the connection.
        server.stop(0);
        Recorder<String> recorder = new Recorder<>();
        queue.add(new CernStringRequest(url, recorder, context, 500, 1, 1f));

        await(() -> recorder.calls.contains("finished"));
        assertTrue(RequestHelper.isCommunicationError(recorder.error));
    }

    @Test
    public void bitmapRequestDecodesTheImage() throws Exception {
        // A 3 by 2 image encoded as PNG; the decoded bitmap must keep those dimensions.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Recorder<Bitmap> recorder = new Recorder<>();
        queue.add(new CernBitmapRequest(Request.Method.GET, url("img", 200, "image/png", png.toByteArray()), recorder, null, context));

        await(() -> recorder.calls.contains("finished"));
        assertEquals(3, recorder.response.data.getWidth());
        assertEquals(2, recorder.response.data.getHeight());
    }

    @Test
    public void addHeaderReplacesACommonHeaderAndCorrelationIdsRegenerate() {
        CernStringRequest request = new CernStringRequest("http://127.0.0.1/", new Recorder<>(), null);
        // Built with a null context, the request carries no app-id header, since that value comes
        // from the context.
        assertNull(request.getHeaders().get(CernRequest.IXRAVIO_APP_ID));
        String correlation = request.getHeaders().get(CernRequest.IXRAVIO_CORRELATION_ID);
        request.regenerateCorrelationId();
        // Regenerating must produce a different correlation id than the one first issued.
        assertFalse(correlation.equals(request.getHeaders().get(CernRequest.IXRAVIO_CORRELATION_ID)));
        request.addHeader("Accept", "text/html");
        // addHeader overrides a common header such as the default Accept value.
        assertEquals("text/html", request.getHeaders().get("Accept"));
    }

    @Test
    public void cancelHandlerCanVetoACancel() {
        CernStringRequest request = new CernStringRequest("http://127.0.0.1/", new Recorder<>(), context);
        // A handler returning false vetoes the cancel, leaving the request live; returning true
        // lets it be cancelled.
        request.setCancelHandler(r -> false);
        request.cancel();
        assertFalse(request.isCanceled());
        request.setCancelHandler(r -> true);
        request.cancel();
        assertTrue(request.isCanceled());
    }

    @Test
    public void requestHelperQueuesDrainOnceAndCancelByTag() {
        CernStringRequest tagged = new CernStringRequest("http://127.0.0.1/a", new Recorder<>(), context);
        tagged.setTag("screen");
        CernStringRequest other = new CernStringRequest("http://127.0.0.1/b", new Recorder<>(), context);
        RequestHelper.addFailedRequest(tagged);
        RequestHelper.addNotConnectedRequest(other);
        // Cancelling by tag cancels and removes the matching failed request, leaving the failed
        // list empty.
        RequestHelper.cancelPendingFailedRequests("screen");

        assertTrue(tagged.isCanceled());
        assertTrue(RequestHelper.clearFailedRequests().isEmpty());
        // The not-connected list is untouched by the tag cancel; clearing it returns its one entry
        // and leaves it empty, so a second clear finds nothing.
        assertEquals(1, RequestHelper.clearNotConnectedRequests().size());
        assertTrue(RequestHelper.clearNotConnectedRequests().isEmpty());
        assertEquals("Security", RequestHelper.getApplicationName(context));
    }
}
