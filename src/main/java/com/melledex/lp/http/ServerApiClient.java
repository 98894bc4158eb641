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

import u.b0_2;
import u.c0_2;
import u.d0_2;
import u.e0_2;
import u.f_2;
import u.g_2;

/**
 * Process-wide singleton; the Context passed to getInstance is not kept.
 */
public class ServerApiClient {

	/** The network time delta to server. */
	public static long serverTimeDelta = 0;
	private b0_2 client;
	private static volatile ServerApiClient instance;
	public static X509TrustManager trustManager;

	/**
	 * Initialize ServerApiClient.
	 * @return ServerApiClient instance
	 */
	public static ServerApiClient getInstance(Context context) {
		// Double-checked locking; the volatile field ensures other threads see a fully built
		// client.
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
	 * Takes the first X509 trust manager from the platform default store and keeps it in
	 * trustManager for the builder; on failure it returns null.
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
			// All three timeouts are 30 seconds; hostname checks use the platform default
			// verifier.
			this.client = new b0_2.a_2().I(createSocketFactory(), trustManager).b(30, TimeUnit.SECONDS)
					.H(30, TimeUnit.SECONDS).J(30, TimeUnit.SECONDS)
					.G(HttpsURLConnection.getDefaultHostnameVerifier()).a();
		}
	}

	private f_2 enqueue(c0_2 req, final String url, final HttpResponseHandler handler) {
		f_2 call = this.client.w(req);
		g_2 callback = new g_2() {
			@Override
			public void a(f_2 call, IOException e) {
				if (call != null) {
					Logger.info("ServerApiClient", "uri:" + call.a().k().toString() + ",message:" + e.toString());
				}
				// Cancelled calls are dropped silently, so handlers hear nothing about requests
				// stopped through cancelRequests.
				if (call.c()) return;
				if (handler == null) return;
				handler.onPostResponseError(call, e);
			}

			@Override
			public void b(f_2 call, e0_2 r) {
				if (call != null) {
					Logger.info("ServerApiClient", "uri:" + call.a().k().toString() +
							",message:" + r.k());
				}
				if (call.c()) return;
				if (handler == null) return;
				handler.onPostResponse(url, call, r);
			}
		};
		call.b(callback);
		return call;
	}

	/**
	 * Cancels at most one running and one waiting call whose tag equals the given one per
	 * invocation.
	 */
	public void cancelRequests(Object tag) {
		List<f_2> callRunningList = this.client.n().h();
		if (callRunningList.size() > 0) {
			for (f_2 call : callRunningList) {
				if (call.a().i().equals(tag)) {
					if (!call.c()) {
						call.cancel();
					}
					break;
				}
			}
		}
		List<f_2> callWaitingList = this.client.n().g();
		if (callWaitingList.size() <= 0) return;
		for (f_2 call : callWaitingList) {
			if (!call.a().i().equals(tag)) continue;
			if (call.c()) return;
			call.cancel();
			return;
		}
	}

	/**
	 * A null or blank url returns null and sends nothing. Every request carries a trace header of
	 * "and" plus local millis, and a User-Agent holding the device serial.
	 */
	public f_2 doPost(String url, Object tag, d0_2 body, HttpResponseHandler handler) {
		Logger.info("ServerApiClient", "doPost,"  + "url:" + url + ",params:" + body);
		if ((url != null) && (!"".equals(url.trim()))) {
			c0_2.a_2 builder = new c0_2.a_2().i(url).h(tag)
					.b("headerTraceLog", "and"
							+ System.currentTimeMillis())
					.b("User-Agent",
							"zyapp/1.3.3 (" + android.os.Build.BRAND
									+ "; Android " + android.os.Build.VERSION.RELEASE
									+ ") uuid/" + SerialUtil.getSerial()
									+ " app_name/token")
					.e(body);
			return enqueue(builder.a(), url, handler);
		}
		return null;
	}

	/**
	 * Same as doPost, plus SIGNATURE and TIMESTAMP headers passed through unchanged.
	 */
	public f_2 doPostWithSignature(String url, Object tag,
									d0_2 body,
									HttpResponseHandler handler, String signature, String timestampStr) {
		Logger.info("ServerApiClient", "doPost," + "url: " + url + ",params: " + body);
		Logger.info("ServerApiClient", "TIMESTAMP: " + timestampStr);
		if ((url != null) && (!"".equals(url.trim()))) {
			c0_2.a_2 builder = new c0_2.a_2().i(url).h(tag)
					.b("headerTraceLog", "and"
									+ System.currentTimeMillis())
					.b("User-Agent",
							"zyapp/1.3.3 (" + android.os.Build.BRAND
									+ "; Android " + android.os.Build.VERSION.RELEASE
									+ ") uuid/" + SerialUtil.getSerial()
									+ " app_name/token")
					.b("SIGNATURE", signature).b("TIMESTAMP", timestampStr).e(body);
			return enqueue(builder.a(), url, handler);
		}
		return null;
	}
}
