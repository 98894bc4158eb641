/*
 * Turns an OkHttp response into one of three subclass callbacks: success, failure or server error.
 * onPostResponse classifies the status code and the JSON body, then packs the callback arguments
 * into an Object array inside a Message. sendMessage either dispatches that message at once on the
 * calling thread or posts it to a Handler on the main looper, as chosen by setUseSynchronousMode.
 * Responses whose result is 1 may also be written to a file cache keyed by the URL without its
 * query string, and getCache reads that cache back.
 */
package com.melledex.lp.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.melledex.lp.app.CMBITokenApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import util.CacheUtil;
import util.JsonUtil;
import util.Logger;
import util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class HttpResponseHandler {
    /**
     * These are the Message.what values, and each expects an Object array of its own layout:
     * success is {message, data}, failure is {code, message, json} and error is {code, message}.
     */
    protected static final int SUCCESS_MESSAGE = 0;
    protected static final int FAILURE_MESSAGE = 1;
    protected static final int ERROR_MESSAGE = 2;
    private Context context;

    /**
     * Set only by setCacheResponse, together with context; putCache runs only when both are set.
     */
    private boolean ifCache = false;

    /**
     * Whether to handle messages directly instead of posting them through the handler
     */
    private boolean useSynchronousMode = true;

    /**
     * The Looper object used when posting to UI
     */
    private Looper looper = null;

    /**
     * The handler used to deliver messages
     */
    private Handler handler = null;

    /**
     * Reads the cached body for uri with its query string removed, so all queries of one path
     * share one entry. The file is CacheUtil.hashKey of that trimmed uri inside the httpcache
     * folder of the cache directory, the same path putCache writes. Returns null when no file
     * exists, and also when reading or parsing fails, in which case the error is logged.
     */
    public static HttpResponseModel getCache(Context context, String uri) {
        if (uri.contains("?")) {
            uri = uri.substring(0, uri.indexOf("?"));
        }
        String fileName = CacheUtil.hashKey(uri);
        String cachePath = context.getCacheDir() + "/httpcache";
        File file = new File(cachePath, fileName);
        if (!file.exists()) return null;
        byte[] contentTemp = null;
        HttpResponseModel resModel = null;
        try (CacheUtil.CountingInputStream cis = new CacheUtil.CountingInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            contentTemp = CacheUtil.readBytes(cis, (int) (file.length() - cis.bytesRead));
            String result = new String(contentTemp);
            resModel = JsonUtil.fromJson(result, HttpResponseModel.class);

        } catch (Exception e1) {
            Logger.error("http", e1.getMessage());
        }
        return resModel;
    }

    public boolean getUseSynchronousMode() {
        return this.useSynchronousMode;
    }

    /**
     * Unpacks the Object array built by onPostResponse and calls the matching abstract callback.
     * The array layout must match the message code, or the casts throw ClassCastException. Unknown
     * codes are ignored.
     */
    protected void handleMessage(Message msg) {
        Object[] response;

        switch (msg.what) {
            case SUCCESS_MESSAGE:
                response = (Object[]) msg.obj;
                this.onResponseSuccess((String) response[0], (JsonElement) response[1]);
                if (response[1] != null) {
                    Logger.debug("http", "response = " + response[1].toString());
                }
                break;
            case FAILURE_MESSAGE:
                response = (Object[]) msg.obj;
                this.onResponseFail((Integer) response[0], (String) response[1], (JsonElement) response[2]);
                if (response[2] != null) {
                    Logger.debug("http", "code = " + response[0] + "response = " + response[2].toString());
                }
                break;
            case ERROR_MESSAGE:
                response = (Object[]) msg.obj;
                this.onServerError((Integer) response[0], (String) response[1]);
                break;

        }
    }

    public boolean ifCache() {
        return this.ifCache;
    }

    /**
     * In synchronous mode handler is null, so the message has no target and is only ever passed
     * straight to handleMessage.
     */
    protected Message obtainMessage(int responseMessage, Object response) {
        return Message.obtain(this.handler, responseMessage, response);
    }

    /**
     * Runs on OkHttp's callback thread. A status of 300 or above becomes an error message, except
     * 500, whose JSON body is parsed for an error code and message and reported as a failure.
     * Below 300 the body is read once and classified by the model's result, success and errorCode
     * fields.
     */
    public void onPostResponse(String url, Call call, Response response) {
        if (response.code() >= 300) {
            if (response.code() == 500) {
                try {
                    // The outer catch reports a generic error carrying the HTTP status in two
                    // cases: the body can't be read, or both resModel and je stay null.
                    String responseContent = response.body().string();
                    Logger.info("HttpResponseHandler", "responseContent = " + responseContent);
                    HttpResponseModel resModel = JsonUtil.fromJson(responseContent, HttpResponseModel.class);
                    JsonElement je = null;
                    try {
                        je = JsonUtil.fromJson(responseContent, JsonElement.class);
                    } catch (Exception exception) {
                    }
                    if (resModel == null && je != null) {
                        resModel = new HttpResponseModel();
                        JsonObject object = je.getAsJsonObject();
                        try {
                            resModel.errorMsg = object.get("errorMsg").getAsString();
                        } catch (Exception e) {
                        }
                        resModel.errorCode = object.get("errorCode").getAsString();
                    }
                    resModel.message = resModel.errorMsg;
                    // errorCode stays 0 when the body has no integer errorCode field.
                    int errorCode = 0;
                    try {
                        errorCode = je.getAsJsonObject().get("errorCode").getAsInt();
                    } catch (Exception e) {
                    }
                    sendMessage(obtainMessage(FAILURE_MESSAGE,
                            new Object[]{errorCode, resModel.message, je}));
                } catch (Exception e1) {
                    int statusCode = response.code();
                    sendMessage(obtainMessage(ERROR_MESSAGE,
                            new Object[]{statusCode, "网络请求异常,请稍后重试(" + statusCode + ")"}));
                }
            } else {
                int statusCode = response.code();
                sendMessage(obtainMessage(ERROR_MESSAGE,
                        new Object[]{statusCode, "网络请求异常,请稍后重试(" + statusCode + ")"}));
            }
        } else {
            try {
                // A positive Server-Time header is compared with System.currentTimeMillis to
                // update the shared clock offset. For example, a header of 1000005000 against a
                // local 1000000000 gives a delta of 5000. A missing or non-numeric header leaves
                // the previous offset.
                String serverTimestamp = response.header("Server-Time", "");
                if (!TextUtils.isEmpty(serverTimestamp)) {
                    try {
                        long serverTime = Long.parseLong(serverTimestamp);
                        if (serverTime > 0) {
                            ServerApiClient.serverTimeDelta = serverTime - System.currentTimeMillis();
                            Logger.info("HttpResponseHandler", "serverTimeDelta = " + ServerApiClient.serverTimeDelta);
                        }
                    } catch (Exception e) {
                    }
                }
                ResponseBody body = response.body();
                // string() consumes the body, so the text is read once here and reused for every
                // parse below.
                String responseContent = body.string();
                Logger.info("HttpResponseHandler", "responseContent = " + responseContent);
                body.close();
                if (StringUtil.isEmpty(responseContent)) {
                    sendMessage(obtainMessage(ERROR_MESSAGE,
                            new Object[]{-2, "网络请求异常,请稍后重试(-2)"}));
                } else {
                    HttpResponseModel resModel = JsonUtil.fromJson(responseContent, HttpResponseModel.class);
                    // When Gson gave no model, the raw element decides the outcome. success
                    // defaults to true and stays true if the field is missing, because that
                    // exception is swallowed before errorMsg is read. If success is false but
                    // errorMsg is absent, the failure carries a null message.
                    if (null == resModel) {
                        try {
                            JsonElement je = JsonUtil.fromJson(responseContent, JsonElement.class);
                            boolean success = true;
                            String errorMsg = null;
                            try {
                                JsonObject jsonObject = je.getAsJsonObject();
                                success = jsonObject.get("success").getAsBoolean();
                                errorMsg = jsonObject.get("errorMsg").getAsString();
                            } catch (Exception e) {
                            }
                            if (success) {
                                sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[]{"", je}));
                            } else {
                                sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[]{0, errorMsg, je}));
                            }
                        } catch (Exception e2) {
                            Logger.error("HttpResponseHandler", "数据请求异常,未知错误(-1)");
                            sendMessage(obtainMessage(ERROR_MESSAGE,
                                    new Object[]{-1, "数据请求异常,未知错误(-1)"}));
                        }
                    } else if (1 == resModel.result) {
                        if (this.ifCache) {
                            if (this.context != null) {
                                this.putCache(this.context, url, responseContent);
                            }
                        }
                        sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[]{resModel.message, resModel.data}));
                    } else if (resModel.success) {
                        try {
                            JsonElement je = JsonUtil.fromJson(responseContent, JsonElement.class);
                            sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[]{"", je}));
                        } catch (Exception e2) {
                            Logger.error("HttpResponseHandler", "数据请求异常,未知错误(-1)");
                            sendMessage(obtainMessage(ERROR_MESSAGE,
                                    new Object[]{-1, "数据请求异常,未知错误(-1)"}));
                        }
                    } else {
                        // With an errorCode present, the failure carries errorMsg and the body's
                        // integer errorCode, falling back to result. For example, result 0 and
                        // errorCode 1003 give code 1003.
                        if (resModel.errorCode != null) {
                            resModel.message = resModel.errorMsg;
                            JsonElement je = null;
                            try {
                                je = JsonUtil.fromJson(responseContent, JsonElement.class);
                            } catch (Exception e) {
                            }
                            int errorCode = resModel.result;
                            try {
                                errorCode = je.getAsJsonObject().get("errorCode").getAsInt();
                            } catch (Exception e) {
                            }
                            sendMessage(obtainMessage(FAILURE_MESSAGE,
                                    new Object[]{errorCode, resModel.message, je}));
                        } else {
                            // Without an errorCode, result, message and data are passed on as they
                            // came.
                            sendMessage(obtainMessage(FAILURE_MESSAGE,
                                    new Object[]{resModel.result, resModel.message,
                                            resModel.data}));
                        }
                    }
                }
            } catch (Exception e) {
                sendMessage(obtainMessage(ERROR_MESSAGE,
                        new Object[]{-1, "数据请求异常,未知错误(-1)"}));
            }
        }
    }

    /**
     * Every transport IOException maps to error code -2.
     */
    public void onPostResponseError(Call call, IOException exception) {
        sendMessage(obtainMessage(ERROR_MESSAGE,
                new Object[]{-2, "网络请求异常，请稍后重试"}));
    }

    public abstract void onResponseFail(int response, String message, JsonElement errorJsonElement);

    public abstract void onResponseSuccess(String message, JsonElement dataJsonElement);

    public abstract void onServerError(int response, String message);

    /**
     * Writes responseResult as text to the same file getCache reads, creating the httpcache folder
     * when needed and overwriting any existing entry. I/O failures are only printed.
     */
    public void putCache(Context context, String uri, String responseResult) {
        if (uri.contains("?")) {
            uri = uri.substring(0, uri.indexOf("?"));
        }
        String fileName = CacheUtil.hashKey(uri);
        String cachePath = context.getCacheDir() + "/httpcache";
        File file = new File(cachePath);
        if (!file.exists()) file.mkdirs();
        file = new File(file, fileName);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(responseResult);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When synchronous mode is on or no handler exists, this dispatches in-line, so the callbacks
     * run on the thread that called onPostResponse rather than the main thread.
     */
    protected void sendMessage(Message msg) {
        if (getUseSynchronousMode() || this.handler == null) {
            handleMessage(msg);
        } else {
            this.handler.sendMessage(msg);
        }
    }

    public void setCacheResponse(Context context) {
        this.ifCache = true;
        this.context = context;
    }

    /**
     * Turning synchronous mode off creates a ResponseForwarder once, on the main looper. If that
     * fails, it falls back to the looper of the application's main Handler. If both fail, handler
     * stays null and sendMessage keeps dispatching in-line.
     */
    public void setUseSynchronousMode(boolean value) {
        this.useSynchronousMode = value;
        if (!this.useSynchronousMode) {
            if (this.looper == null) {
                this.looper = Looper.getMainLooper();
            }
            if (this.handler == null) {
                try {
                    this.handler = new ResponseForwarder(this, looper);
                } catch (Exception exception) {
                    try {
                        this.handler = new ResponseForwarder(this, CMBITokenApp.instance.mainHandler.getLooper());
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Delivers posted messages back to the owning handler's handleMessage on the looper's thread.
     */
    private static class ResponseForwarder extends Handler {
        private final HttpResponseHandler responseHandler;

        ResponseForwarder(HttpResponseHandler rh, Looper looper) {
            super(looper);
            this.responseHandler = rh;
        }

        @Override
        public void handleMessage(final Message msg) {
            this.responseHandler.handleMessage(msg);
        }
    }

}
