/*
 * Tests what app start sets up: the application instance and its main-thread handler, the user id,
 * channel and device id given to the crash report library, and the device id kept in the app_info
 * prefs. restart clears the static serial by reflection and calls onCreate again, so each start
 * has to read the id back from prefs, as a new process would.
 */
package com.melledex.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Looper;

import com.melledex.lp.app.CMBITokenApp;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;

import device.SerialUtil;
import util.Prefs;

/** App start and the device ID. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A new process: the device ID kept in memory is gone, then the app starts again. */
    private static CMBITokenApp restart() throws Exception {
        Field serial = SerialUtil.class.getDeclaredField("serial");
        serial.setAccessible(true);
        // The field is static, so set(null, null) clears it for the class; the name must match the
        // field in SerialUtil, or getDeclaredField throws.
        serial.set(null, null);
        CMBITokenApp app = (CMBITokenApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    private static SharedPreferences appInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_info", 0);
    }

    @Test
    public void appStartSetsTheInstanceAndTheCrashReportValues() throws Exception {
        // The user id the test expects is the first account in this list.
        Prefs.getInstance().putString("key_account_list", "[{\"accountid\":\"C100001\"},{\"accountid\":\"M200002\"}]");
        CMBITokenApp app = restart();
        assertSame(app, CMBITokenApp.instance);
        // The handler has to be bound to the main looper so that what it posts runs on the UI
        // thread.
        assertSame(Looper.getMainLooper(), app.mainHandler.getLooper());
        assertEquals("C100001", CrashReport.getUserId());
        assertEquals("official", CrashReport.getAppChannel());
        assertEquals(SerialUtil.getSerial(), CrashReport.getDeviceID(app));
    }

    @Test
    public void anEmptyOrUnparsableAccountListLeavesTheUserIdUnset() throws Exception {
        // Seeds a known user id so the loop can check that neither an empty list nor bad JSON
        // replaces it.
        CrashReport.setUserId(restart(), "unset");
        for (String list : new String[]{"[]", "{not a list"}) {
            Prefs.getInstance().putString("key_account_list", list);
            restart();
            assertEquals("unset", CrashReport.getUserId());
        }
    }

    @Test
    public void theDeviceIdIsMadeOnceAndKeptAcrossStarts() throws Exception {
        Locale locale = Locale.getDefault();
        // Under this locale, number formatting can produce non-ASCII digits, yet \d only matches
        // ASCII digits, so the id must still come out as 17 of them. The default is restored
        // before the assertions run.
        Locale.setDefault(Locale.forLanguageTag("fa"));  // a locale with its own digits
        restart();
        Locale.setDefault(locale);
        String id = SerialUtil.getSerial();
        assertTrue(id, id.matches("\\d{17}"));
        assertEquals(id, appInfo().getString("serial", null));
        restart();
        assertEquals(id, SerialUtil.getSerial());
    }

    @Test
    public void anUnknownDeviceIdIsMadeAgain() throws Exception {
        // A stored value of unknown counts as no id: the test expects a new id to be made and
        // saved over it.
        appInfo().edit().putString("serial", "unknown").commit();
        restart();
        String id = SerialUtil.getSerial();
        assertNotEquals("unknown", id);
        assertEquals(id, appInfo().getString("serial", null));
    }
}
