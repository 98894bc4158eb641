/*
 * Public-field holder for one trade account record, mostly strings. Nothing here validates them,
 * and northTrade is the only field with a set starting value.
 */
package com.melledex.lp.http.model;

public class TTLTradeAccountModel {
    public String accountNo;
    public String acctName;
    public String acctType;
    public String acctTypeName;
    public String aeCode;
    public String dept;
    public String link;
    public String marginMax;
    public String mobcountry;
    public String mobile;
    public String need2fa;
    public String pi;
    public String session;
    public String trade2faTrustedDevice;

    public String ttlFlag;

    /**
     * Starts at 0, so it reads 0 unless something sets it.
     */
    public int northTrade = 0;
}
