/*
 * Checks that dumpLog makes one file per key under Download/UpgradeTool and records it in
 * dumpFiles. A plain title gets a .txt file that starts with a header, and the key
 * DUMP_LOG_KEY_LEFT gets an empty .bin file under "Dump Log". It also checks that Logger writes
 * info and error lines under the tag "Logger".
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @Test
    public void dumpLogMakesALogFileWithItsHeader() throws Exception {
        // LogConfig is given the application before dumpLog, which places its files.
        LogConfig.INSTANCE.init(RuntimeEnvironment.getApplication());
        LogConfig.INSTANCE.dumpLog("Upgrade Log");
        File log = LogConfig.dumpFiles.get("Upgrade Log");
        assertTrue(log.getName().endsWith(".txt"));
        assertTrue(log.getParent().endsWith("Download/UpgradeTool/Upgrade Log"));
        String header = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The header is the line "Log", then a "Create Time:" line stamped as
        // year_month_day-hour_minute_second.
        assertTrue(header, header.matches("Log\nCreate Time: \\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d\n"));

        LogConfig.INSTANCE.dumpLog("DUMP_LOG_KEY_LEFT");
        File dump = LogConfig.dumpFiles.get("DUMP_LOG_KEY_LEFT");
        assertTrue(dump.getName(), dump.getName().contains("_left") && dump.getName().endsWith(".bin"));
        assertTrue(dump.getParent().endsWith("Dump Log"));
        assertEquals(0, dump.length());
    }

    @Test
    public void loggerWritesTheContentUnderItsTag() {
        Logger.i("Upgrade", "读取信息");
        // e$default is the Kotlin bridge for default arguments: mask 12 is 0b1100, so the third
        // and fourth parameters take their defaults and the false and null passed here are
        // ignored.
        Logger.e$default(Logger.INSTANCE, "Upgrade", "暂停升级", false, null, 12, null);
        // Both lines are expected under the tag "Logger", not under the "Upgrade" tag that was
        // passed in.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Logger");
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("读取信息", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("暂停升级", logs.get(1).msg);
    }
}
