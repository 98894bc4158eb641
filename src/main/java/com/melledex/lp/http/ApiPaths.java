package com.melledex.lp.http;

/**
 * Gateway paths, each starting with a slash and without a host, and the host they go to (a setting
 * that a run or test points at another gateway).
 */
public class ApiPaths {
    public static String host = "https://t.broker.example";
    public static String loginPath = "/gw1/auth-center/login/accountLogin";
    public static String applyPath = "/gw1/auth-center/authenticator/apply";
    public static String verifyTokenPath = "/gw1/auth-center/authenticator/verifyToken";

}
