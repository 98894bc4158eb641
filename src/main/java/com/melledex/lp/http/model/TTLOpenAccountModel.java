/*
 * Plain public-field holder for one account-opening record; every field is a string, and nothing
 * here checks or defaults them.
 */
package com.melledex.lp.http.model;

public class TTLOpenAccountModel {
    public String accTypeName;
    public String accountNo;
    public String acctName;
    public String acctStatus;
    public String acctType;
    public String aeCode;
    public String link;
    public String mobcountry;
    public String mobile;
    public String pi;
    public String status;
}
