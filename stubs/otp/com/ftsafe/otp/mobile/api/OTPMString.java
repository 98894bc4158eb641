/*
 * Stand-in for the OTP SDK's string out-parameter (the SDK is not served anywhere). See README.
 */
package com.ftsafe.otp.mobile.api;

public class OTPMString {
    public String value;
}
