/*
 * Feeds hand-built OkHttp responses directly into onPostResponse, and the Recorder reads back
 * which callback ran and with what code, message and data. The tests cover how bodies with result,
 * success, errorCode and errorMsg map to success or failure, how HTTP errors and empty or unusable
 * bodies become server errors with codes, the Server-Time header, inline delivery versus delivery
 * posted to the main looper, and caching of successful responses. ServerApiClientTest uses the
 * same Recorder.
 */
package com.melledex.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.melledex.lp.http.HttpResponseHandler;
import com.melledex.lp.http.ServerApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** The response rules of HttpResponseHandler.onPostResponse, and the response cache. */
@RunWith(RobolectricTestRunner.class)
public class HttpResponseHandlerTest {
    private static final String URL = "http://127.0.0.1/api";

    /** Writes each callback as one line: its kind, code, message and data. */
    static class Recorder extends HttpResponseHandler {
        /**
         * Synchronized and volatile because callbacks can run on a thread other than the one
         * making the assertions.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        volatile Thread thread;

        private void record(String call) {
            thread = Thread.currentThread();
            calls.add(call);
        }

        @Override
        public void onResponseFail(int code, String message, JsonElement data) {
            record("fail " + code + " " + message + " " + data);
        }

        @Override
        public void onResponseSuccess(String message, JsonElement data) {
            record("success " + message + " " + data);
        }

        @Override
        public void onServerError(int code, String message) {
            record("error " + code + " " + message);
        }
    }

    /**
     * Builds a response for URL with the given status and body, plus a Server-Time header when
     * serverTime is not null; onPostResponse receives its url separately.
     */
    private static Response response(int code, String body, String serverTime) {
        Response.Builder builder = new Response.Builder().request(new Request.Builder().url(URL).build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m").body(ResponseBody.create(null, body));
        if (serverTime != null) builder.header("Server-Time", serverTime);
        return builder.build();
    }

    private static String handle(Recorder recorder, String url, int code, String body) {
        // The helper also requires exactly one callback, so a handler that reported twice would
        // fail here.
        recorder.onPostResponse(url, null, response(code, body, null));
        assertEquals(1, recorder.calls.size());
        return recorder.calls.get(0);
    }

    private static String handle(int code, String body) {
        return handle(new Recorder(), URL, code, body);
    }

    @Test
    public void successBodies() {
        assertEquals("success ok {\"a\":1}", handle(200, "{\"result\":1,\"message\":\"ok\",\"data\":{\"a\":1}}"));
        // With no message field the message is empty, which leaves two spaces in the line, and
        // with no data field the whole body becomes the data.
        assertEquals("success  {\"success\":true,\"result\":0}", handle(200, "{\"success\":true,\"result\":0}"));
        // Bodies that do not map to the model: the success flag decides, and a non-object succeeds.
        assertEquals("success  {\"success\":true,\"result\":{\"a\":1}}", handle(200, "{\"success\":true,\"result\":{\"a\":1}}"));
        assertEquals("success  [1,2]", handle(200, "[1,2]"));
    }

    @Test
    public void failureBodies() {
        assertEquals("fail 42 bad {\"result\":0,\"errorCode\":\"42\",\"errorMsg\":\"bad\"}",
                handle(200, "{\"result\":0,\"errorCode\":\"42\",\"errorMsg\":\"bad\"}"));
        // When errorCode is not a number, the result value 7 is reported as the code; in the case
        // above, the numeric errorCode 42 wins over result 0.
        assertEquals("fail 7 bad {\"result\":7,\"errorCode\":\"AUTH1\",\"errorMsg\":\"bad\"}",
                handle(200, "{\"result\":7,\"errorCode\":\"AUTH1\",\"errorMsg\":\"bad\"}"));
        // With no errorMsg the message field is used, and the data is the data field rather than
        // the whole body.
        assertEquals("fail 3 m {\"a\":1}", handle(200, "{\"result\":3,\"message\":\"m\",\"data\":{\"a\":1}}"));
        assertEquals("fail 0 x {\"success\":false,\"errorMsg\":\"x\",\"result\":{}}",
                handle(200, "{\"success\":false,\"errorMsg\":\"x\",\"result\":{}}"));
        // A failure without errorMsg, or whose callback throws, is never reported as a success.
        assertEquals("fail 0 null {\"success\":false,\"result\":{}}", handle(200, "{\"success\":false,\"result\":{}}"));
        Recorder throwing = new Recorder() {
            @Override
            public void onResponseFail(int code, String message, JsonElement data) {
                super.onResponseFail(code, message, data);
                throw new IllegalStateException();
            }
        };
        throwing.onPostResponse(URL, null, response(200, "{\"success\":false,\"errorMsg\":\"x\",\"result\":{}}", null));
        // After the fail callback throws, the handler reports once more through onServerError with
        // code -1, so two calls are recorded.
        assertEquals("[fail 0 x {\"success\":false,\"errorMsg\":\"x\",\"result\":{}}, error -1 数据请求异常,未知错误(-1)]",
                throwing.calls.toString());
    }

    @Test
    public void httpErrorsAndEmptyBodies() {
        // A 500 whose body has errorMsg is still a failure rather than a server error: code 0 for
        // a non-numeric errorCode, and the number itself for 13.
        assertEquals("fail 0 boom {\"errorCode\":\"AUTH1\",\"errorMsg\":\"boom\"}",
                handle(500, "{\"errorCode\":\"AUTH1\",\"errorMsg\":\"boom\"}"));
        assertEquals("fail 13 boom {\"errorCode\":13,\"errorMsg\":\"boom\",\"result\":{}}",
                handle(500, "{\"errorCode\":13,\"errorMsg\":\"boom\",\"result\":{}}"));
        // A non-2xx body without errorMsg, whether it parses or not, goes to onServerError with
        // the HTTP status as the code.
        assertEquals("error 500 网络请求异常,请稍后重试(500)", handle(500, "oops"));
        assertEquals("error 404 网络请求异常,请稍后重试(404)", handle(404, "{\"result\":1}"));
        assertEquals("error -2 网络请求异常,请稍后重试(-2)", handle(200, ""));
    }

    @Test
    public void serverTimeDeltaIsKeptAndABadOneIgnored() {
        String body = "{\"result\":1}";
        // The server clock is set 60 s ahead. The stored delta is server time minus local time, a
        // little under 60000, because local time moves on before the handler reads it.
        new Recorder().onPostResponse(URL, null, response(200, body, "" + (System.currentTimeMillis() + 60000)));
        long delta = ServerApiClient.serverTimeDelta;
        assertTrue("" + delta, delta > 55000 && delta <= 60000);
        new Recorder().onPostResponse(URL, null, response(200, body, "soon"));
        // A non-numeric header and a negative one both leave the earlier delta in place.
        new Recorder().onPostResponse(URL, null, response(200, body, "-1"));
        assertEquals(delta, ServerApiClient.serverTimeDelta);
        // Resets the static so later tests start with no offset.
        ServerApiClient.serverTimeDelta = 0;
    }

    @Test
    public void deliveryIsInlineOrOnTheMainLooper() throws Exception {
        Recorder inline = new Recorder();
        handle(inline, URL, 200, "{\"result\":1}");
        // Synchronous mode is the default, so the callback runs on the calling thread.
        assertEquals(Thread.currentThread(), inline.thread);

        Recorder posted = new Recorder();
        posted.setUseSynchronousMode(false);
        Thread worker = new Thread(() -> posted.onPostResponse(URL, null, response(200, "{\"result\":1}", null)));
        worker.start();
        worker.join();
        // In async mode the worker thread only posts the callback, so nothing arrives until the
        // main looper is idled.
        assertTrue(posted.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted.calls.size());
        assertEquals(Looper.getMainLooper().getThread(), posted.thread);
    }

    @Test
    public void resultOneResponsesAreCachedUnderTheUrlWithoutItsQuery() {
        Context context = RuntimeEnvironment.getApplication();
        Recorder cached = new Recorder();
        cached.setCacheResponse(context);
        handle(cached, URL + "?page=1", 200, "{\"result\":1,\"message\":\"kept\"}");
        // The query is dropped from the key, so page=2 reads what page=1 stored.
        assertEquals("kept", HttpResponseHandler.getCache(context, URL + "?page=2").message);
        assertNull(HttpResponseHandler.getCache(context, "http://127.0.0.1/other"));

        Recorder failed = new Recorder();
        failed.setCacheResponse(context);
        // result 0 is a failure, and failures are not cached.
        handle(failed, "http://127.0.0.1/failed", 200, "{\"result\":0,\"message\":\"no\"}");
        assertNull(HttpResponseHandler.getCache(context, "http://127.0.0.1/failed"));
    }
}
