/*
 * Checks what ServerApiClient sends to a MockWebServer on a local port: the body, the trace
 * header, a User-Agent that carries the device serial, and the SIGNATURE and TIMESTAMP headers
 * that only the signed post adds. Also checks that a blank or null url returns null without
 * sending anything or calling back, and that a refused connection is reported with code -2.
 */
package com.melledex.lp;

import static com.melledex.lp.TradePasswordActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melledex.lp.http.ServerApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import device.SerialUtil;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Requests that ServerApiClient sends, and transport failures. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiClientTest {
    private static RequestBody body() {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{\"a\":1}");
    }

    private static ServerApiClient client() {
        return ServerApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void postsCarryTheTraceDeviceAndSignatureHeaders() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"result\":1,\"message\":\"ok\"}"));
        // Two replies are queued, answered in order, one per post.
        server.enqueue(new MockResponse().setBody("{\"result\":1}"));
        server.start();
        String url = "http://127.0.0.1:" + server.getPort() + "/api";
        HttpResponseHandlerTest.Recorder recorder = new HttpResponseHandlerTest.Recorder();

        client().doPostWithSignature(url, "tag", body(), recorder, "sig", "123");
        RecordedRequest signed = server.takeRequest();
        assertEquals("{\"a\":1}", signed.getBody().readUtf8());
        assertTrue(signed.getHeader("headerTraceLog").matches("and\\d+"));
        assertTrue(signed.getHeader("User-Agent").contains(" uuid/" + SerialUtil.getSerial() + " "));
        assertEquals("sig", signed.getHeader("SIGNATURE"));
        assertEquals("123", signed.getHeader("TIMESTAMP"));
        // Responses arrive asynchronously; waitFor idles the main looper until the recorder holds
        // a call.
        waitFor(() -> !recorder.calls.isEmpty());
        // The reply has no data field, so the data prints as null.
        assertEquals("success ok null", recorder.calls.get(0));

        // The recorder is reused; only the request headers are checked this time.
        client().doPost(url, "tag", body(), recorder);
        RecordedRequest plain = server.takeRequest();
        assertTrue(plain.getHeader("User-Agent").startsWith("zyapp/1.3.3 "));
        assertNull(plain.getHeader("SIGNATURE"));
        server.shutdown();
    }

    @Test
    public void aBlankUrlSendsNothing() {
        HttpResponseHandlerTest.Recorder recorder = new HttpResponseHandlerTest.Recorder();
        // A whitespace-only url counts as blank, just like null: the method returns null and never
        // calls the handler.
        assertNull(client().doPost(" ", "tag", body(), recorder));
        assertNull(client().doPostWithSignature(null, "tag", body(), recorder, "sig", "123"));
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void aTransportFailureReportsMinusTwo() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing the socket leaves no listener on it, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpResponseHandlerTest.Recorder recorder = new HttpResponseHandlerTest.Recorder();
        client().doPost("http://127.0.0.1:" + port + "/api", "tag", body(), recorder);
        waitFor(() -> !recorder.calls.isEmpty());
        // This message uses a full-width comma and has no code suffix, unlike the HTTP error
        // messages in HttpResponseHandlerTest.
        assertEquals("error -2 网络请求异常，请稍后重试", recorder.calls.get(0));
    }
}
