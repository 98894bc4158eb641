/*
 * Sends asynchronous POST requests over one shared OkHttp client, built once per process with the
 * platform's default trust store and 30-second timeouts. Each request is tagged so it can be
 * cancelled later. Its outcome goes to an HttpResponseHandler, which also updates the shared
 * serverTimeDelta. The signed variant adds SIGNATURE and TIMESTAMP headers supplied by the caller.
 */
package com.melledex.lp.http;

import android.content.Context;

import device.SerialUtil;

import util.Logger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ServerApiClient {

	/** The network time delta to server. */
	public static long serverTimeDelta = 0;
	private OkHttpClient client;
	private static volatile ServerApiClient instance;
	/**
	 * Set as a side effect of createSocketFactory to the first X509 trust manager of the default
	 * factory, then passed to OkHttp together with the socket factory.
	 */
	public static X509TrustManager trustManager;

	/**
	 * Initialize ServerApiClient.
	 * @return ServerApiClient instance
	 */
	public static ServerApiClient getInstance(Context context) {
		// Double-checked locking on the volatile field creates a single client. The context is not
		// used by the constructor, so later arguments have no effect.
		if (instance == null) {
			synchronized (ServerApiClient.class) {
				if (instance == null) {
					instance = new ServerApiClient(context);
				}
			}
		}
		return instance;
	}


	/**
	 * Builds a TLS socket factory from the platform's default trust managers. It returns null and
	 * logs the exception when setup fails.
	 */
	private static SSLSocketFactory createSocketFactory() {
		SSLSocketFactory socketFactory = null;
		try {
			// Use the platform's default trust store
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					trustManager = (X509TrustManager) tm;
					break;
				}
			}
			SSLContext sslCtx = SSLContext.getInstance("TLS");
			sslCtx.init(null, new TrustManager[]{trustManager}, new SecureRandom());
			socketFactory = sslCtx.getSocketFactory();
			return socketFactory;
		} catch (Exception e) {
			Logger.error("ServerApiClient", e.toString());
		}
		return socketFactory;
	}

	private ServerApiClient(Context context) {
		if (this.client == null) {
			// createSocketFactory must run before trustManager is read, and Java's left-to-right
			// evaluation of arguments guarantees that here.
			this.client = new OkHttpClient.Builder().sslSocketFactory(createSocketFactory(), trustManager).connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
					.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).build();
		}
	}

	/**
	 * The callbacks drop the outcome when the call was cancelled or no handler was given.
	 * Otherwise failures go to onPostResponseError, and every received response of any status goes
	 * to onPostResponse, on OkHttp's dispatcher thread.
	 */
	private Call enqueue(Request req, final String url, final HttpResponseHandler handler) {
		Call call = this.client.newCall(req);
		Callback callback = new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (call != null) {
					Logger.info("ServerApiClient", "uri:" + call.request().url().toString() + ",message:" + e.toString());
				}
				if (call.isCanceled()) return;
				if (handler == null) return;
				handler.onPostResponseError(call, e);
			}

			@Override
			public void onResponse(Call call, Response r) {
				if (call != null) {
					Logger.info("ServerApiClient", "uri:" + call.request().url().toString() +
							",message:" + r.message());
				}
				if (call.isCanceled()) return;
				if (handler == null) return;
				handler.onPostResponse(url, call, r);
			}
		};
		call.enqueue(callback);
		return call;
	}

	/**
	 * Cancels at most one running call and at most one queued call whose request tag equals tag,
	 * leaving further matches untouched. A matching queued call that is already cancelled ends the
	 * search.
	 */
	public void cancelRequests(Object tag) {
		List<Call> callRunningList = this.client.dispatcher().runningCalls();
		if (callRunningList.size() > 0) {
			for (Call call : callRunningList) {
				if (call.request().tag().equals(tag)) {
					if (!call.isCanceled()) {
						call.cancel();
					}
					break;
				}
			}
		}
		List<Call> callWaitingList = this.client.dispatcher().queuedCalls();
		if (callWaitingList.size() <= 0) return;
		for (Call call : callWaitingList) {
			if (!call.request().tag().equals(tag)) continue;
			if (call.isCanceled()) return;
			call.cancel();
			return;
		}
	}

	/**
	 * Returns null without sending when url is null or blank. Otherwise it enqueues a POST with a
	 * trace header holding the current time and a User-Agent built from the brand, the Android
	 * release and the device serial.
	 */
	public Call doPost(String url, Object tag, RequestBody body, HttpResponseHandler handler) {
		Logger.info("ServerApiClient", "doPost,"  + "url:" + url + ",params:" + body);
		if ((url != null) && (!"".equals(url.trim()))) {
			Request.Builder builder = new Request.Builder().url(url).tag(tag)
					.addHeader("headerTraceLog", "and"
							+ System.currentTimeMillis())
					.addHeader("User-Agent",
							"zyapp/1.3.3 (" + android.os.Build.BRAND
									+ "; Android " + android.os.Build.VERSION.RELEASE
									+ ") uuid/" + SerialUtil.getSerial()
									+ " app_name/token")
					.post(body);
			return enqueue(builder.build(), url, handler);
		}
		return null;
	}

	/**
	 * Same as doPost, with the caller's signature and timestamp added as the SIGNATURE and
	 * TIMESTAMP headers.
	 */
	public Call doPostWithSignature(String url, Object tag,
									RequestBody body,
									HttpResponseHandler handler, String signature, String timestampStr) {
		Logger.info("ServerApiClient", "doPost," + "url: " + url + ",params: " + body);
		Logger.info("ServerApiClient", "TIMESTAMP: " + timestampStr);
		if ((url != null) && (!"".equals(url.trim()))) {
			Request.Builder builder = new Request.Builder().url(url).tag(tag)
					.addHeader("headerTraceLog", "and"
									+ System.currentTimeMillis())
					.addHeader("User-Agent",
							"zyapp/1.3.3 (" + android.os.Build.BRAND
									+ "; Android " + android.os.Build.VERSION.RELEASE
									+ ") uuid/" + SerialUtil.getSerial()
									+ " app_name/token")
					.addHeader("SIGNATURE", signature).addHeader("TIMESTAMP", timestampStr).post(body);
			return enqueue(builder.build(), url, handler);
		}
		return null;
	}
}
