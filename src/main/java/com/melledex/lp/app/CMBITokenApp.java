/*
 * Sets up process-wide state when the application starts. It publishes itself through a static
 * instance and a main-thread Handler that other classes use. It then configures Bugly crash
 * reporting with three values: the device serial, a channel read from manifest meta-data, and the
 * first stored trade account as the user ID. The static instance is cleared again on terminate.
 */
package com.melledex.lp.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import device.SerialUtil;

import com.melledex.lp.http.model.TradeAccountModel;
import com.google.gson.reflect.TypeToken;
import com.tencent.bugly.crashreport.CrashReport;

import util.JsonUtil;
import util.Prefs;

import java.util.ArrayList;

public class CMBITokenApp extends Application {
    public static CMBITokenApp instance;
    public Handler mainHandler;

    /**
     * Returns the string stored under key in the application's manifest meta-data. It returns null
     * when the context is null, the key is empty, the package or the bundle can't be found, or the
     * key is absent.
     */
    public static String readMetaData(Context context, String key) {
        String metaData = null;
        if (null == context || TextUtils.isEmpty(key))
            return metaData;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (null != packageManager) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (null != applicationInfo) {
                    Bundle bundle = applicationInfo.metaData;
                    if (null != bundle) {
                        metaData = bundle.getString(key);
                    }

                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaData;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before crash reporting, because SerialUtil.getSerial, called below,
        // reaches the shared preferences through this static instance and would dereference null
        // without it.
        instance = this;
        // Handler on the main thread of this application process
        mainHandler = new Handler();
        final String APPID = "YOUR_BUGLY_APP_ID";   // 设置腾讯bugly网站上申请的AppID
        boolean isDebug = false;

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setUploadProcess(true);
        CrashReport.initCrashReport(this, APPID, isDebug, strategy);

        CrashReport.setDeviceId(this, SerialUtil.getSerial());   // 设置自定义设备ID
        CrashReport.setAppChannel(this, readMetaData(this, "UMENG_CHANNEL"));  // 设置app渠道

        // 设置userid
        try {
            // The account list is stored as a JSON array, and only the accountid of its first
            // entry is reported. Any parse error is caught so startup continues without a user ID.
            String accountStr = Prefs.getInstance().getString("key_account_list");
            ArrayList<TradeAccountModel> accountList = null;
            if (!TextUtils.isEmpty(accountStr)) {
                accountList = JsonUtil.fromJsonByType(accountStr, new TypeToken<ArrayList<TradeAccountModel>>() {
                }.getType());
            }
            if (null != accountList && !accountList.isEmpty()) {
                CrashReport.setUserId(this, accountList.get(0).accountid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }

}
