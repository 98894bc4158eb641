package com.melledex.lp.http;

import com.google.gson.JsonElement;

/**
 * Gson target for a response body; HttpResponseHandler decides the outcome from result, success
 * and errorCode.
 */
public class HttpResponseModel {
	 public String errorCode;
	 public String version;
	 public int result;
	 public String errorMsg;
	 public String message;
	 public JsonElement data;
	 public boolean success = false;
}
