/*
 * Serializable trade account record. AccountListActivity stores a JSON array of these in Prefs and
 * passes single instances between screens in a Bundle. toString builds a small JSON object from
 * only some of the fields.
 */
package com.melledex.lp.http.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class TradeAccountModel implements Serializable {
    public String accountid;
    public String acctype; // CASH：现金账户， MRGN：融资账户
    public String acctype_name;
    public String aecode;
    public String name;
    public String mobcountry;
    public String mobile;
    public String sessionid;
    public String margin_max; //杠杆值

    public String ttlFlag;

    public String account_name; //账户名

    //是否有二次鉴权
    public int trade_2fa = 0;

    //最后登录时间
    public long lastlogin;

    /**
     * Emits six keys only, and the mobile, ttlFlag, trade_2fa and lastlogin fields are left out.
     * The "account_name" key holds the name field, not the account_name field. Margin is written
     * under the key "margn_max", spelled exactly as shown, so anything reading this output must
     * use that spelling.
     */
    @Override
    public String toString() {
        JsonObject obj = new JsonObject();
        obj.addProperty("accountid", accountid);
        obj.addProperty("sessionid", sessionid);
        obj.addProperty("account_name", name);
        obj.addProperty("acctype", acctype);
        obj.addProperty("aecode", aecode);
        obj.addProperty("margn_max", margin_max);
        return obj.toString();
    }
}
