package com.melledex.lp.http;

/**
 * Gateway paths only, each starting with a slash and without a host.
 */
public class ApiPaths {
    public static String loginPath = "/gw1/auth-center/login/accountLogin";
    public static String applyPath = "/gw1/auth-center/authenticator/apply";
    public static String verifyTokenPath = "/gw1/auth-center/authenticator/verifyToken";

}
