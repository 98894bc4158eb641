/*
 * Provides a per-install device identifier, cached in a static field and saved in the app_info
 * shared preferences so it stays the same across restarts.
 */
package device;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melledex.lp.app.CMBITokenApp;

import util.Logger;

import java.util.Locale;
import java.util.Random;

public class SerialUtil {
    private static String serial;

    /**
     * Requires CMBITokenApp.instance to be set, since the preferences are reached through it. The
     * value "unknown" counts as missing, so a failed generation is tried again on the next call.
     */
    public static String getSerial() {
        if (TextUtils.isEmpty(serial) || "unknown".equalsIgnoreCase(serial)) {
            SharedPreferences prefs = CMBITokenApp.instance.getSharedPreferences("app_info", Context.MODE_PRIVATE);
            serial = prefs.getString("serial", "unknown");
            if (TextUtils.isEmpty(serial) || "unknown".equalsIgnoreCase(serial)) {
                // 若获取不到设备ID则自己根据时间戳 + 随机4位数生成
                try {
                    Random r = new Random();
                    // The ID is the current time in milliseconds followed by a zero-padded random
                    // number from 0 to 9998. For example, 1700000000000 and 42 give
                    // 17000000000000042.
                    String number = String.format(Locale.US, "%04d", r.nextInt(9999));
                    serial = System.currentTimeMillis() + number;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("serial", serial);
                    // commit writes synchronously, so the ID is on disk before it is returned.
                    editor.commit();
                } catch (Exception e) {
                    serial = "unknown";
                    Logger.error("SerialUtil", "创建设备ID失败1, " + e.toString());
                    // One identical second attempt is made. If it also throws, "unknown" is
                    // returned and kept, so a later call tries again.
                    try {
                        Random r = new Random();
                        String number = String.format(Locale.US, "%04d", r.nextInt(9999));
                        serial = System.currentTimeMillis() + number;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("serial", serial);
                        editor.commit();
                    } catch (Exception e1) {
                        serial = "unknown";
                        Logger.error("SerialUtil", "创建设备ID失败1, " + e1.toString());
                    }
                }
            }
            Logger.debug("SerialUtil", "设备ID: " + serial);
        }
        return serial;
    }
}
