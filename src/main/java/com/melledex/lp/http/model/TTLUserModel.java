/*
 * Holds a user record in public string fields, plus an ExtendData object with lists of
 * TTLTradeAccountModel and TTLOpenAccountModel entries. Nothing here creates the lists, so any of
 * them may be null until filled in.
 */
package com.melledex.lp.http.model;

import java.util.List;

public class TTLUserModel {
    public String email;
    public String needChangePassword;
    public String phone;
    public String phonePrefix;
    public String qqOpenid;
    public String session;
    public String wechatUnionid;
    public String opearatorName;
    public String operatorNo;
    public String opearatorIcon;
    public String loginToken;
    public String loginPwdType;

    public String isNew;

    public ExtendData extend;

    public static class ExtendData {
        public String pi;
        public String corporateFlag;
        public String dept;
        public String userMode;

        public List<TTLTradeAccountModel> accountList;
        public List<TTLOpenAccountModel> openAccountList;

        /**
         * Uses the same element type as accountList and is a separate list from it.
         */
        public List<TTLTradeAccountModel> diffAccts;
    }
}
