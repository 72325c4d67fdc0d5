/*
 * Each job writes its device.* settings as system properties, builds a seeded 1500-byte image
 * whose first four bytes hold an image length, and runs UpgradeLauncher.launch with its output
 * thrown away. The returned list ends with the outcome, so the line before it is the last one
 * shown. System properties are shared by the whole JVM, so every setting is cleared after each
 * test.
 */
package app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import launch.UpgradeLauncher;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/**
 * The upgrade jobs, each run from the Activity against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {
    /**
     * Lists every key any test sets, so clearSettings removes them all.
     */
    private static final String[] SETTINGS = {"device.pair", "device.sync", "device.battery", "device.ignoreOnce",
            "device.silentAfter", "device.dropAfter", "device.noReturn"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearSettings() {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    private String firmware(int imageLength) throws Exception {
        byte[] image = new byte[1500];
        new Random(7).nextBytes(image);
        // putInt writes the length big-endian over the first four random bytes; 1500 matches the
        // file's real size.
        ByteBuffer.wrap(image).putInt(imageLength);
        File file = folder.newFile();
        Files.write(file.toPath(), image);
        return file.getPath();
    }

    private List<String> upgrade(boolean cancel, String... settings) throws Exception {
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        // Each job gets 120 seconds, and the null stream drops the printed lines.
        return UpgradeLauncher.launch(firmware(1500), cancel, 120_000, new PrintStream(OutputStream.nullOutputStream()));
    }

    private static void assertSucceeded(List<String> lines) {
        assertEquals(lines.toString(), "success", lines.get(lines.size() - 1));
        assertTrue(lines.contains("100012: 升级成功"));
    }

    @Test
    public void singleDeviceUpgradesAfterTheWarning() throws Exception {
        List<String> lines = upgrade(false);
        assertSucceeded(lines);
        assertTrue(lines.get(0).startsWith("100013: TWS设备主附耳连接断开了"));
        assertTrue(lines.contains("100012: 单设备准备升级"));
        assertTrue(lines.contains("100012: 双耳非同步升级"));
        assertTrue(lines.contains("100012: 数据传输中100%"));
        // A single device never goes through the device switch.
        assertFalse(lines.contains("100012: 切换设备...等待"));
    }

    @Test
    public void pairUpgradesOneEarAfterTheOther() throws Exception {
        List<String> lines = upgrade(false, "device.pair", "true");
        assertSucceeded(lines);
        // A connected pair gets no warning before starting.
        assertFalse(lines.get(0).startsWith("100013"));
        assertTrue(lines.contains("100012: 切换设备...等待"));
        assertTrue(lines.contains("100012: 角色切换成功，副耳开始升级"));
        assertTrue(lines.contains("100015: [TWS升级成功, 第二次升级的是Right, 主版本：258 副版本：258]"));
    }

    @Test
    public void pairUpgradesInSync() throws Exception {
        List<String> lines = upgrade(false, "device.pair", "true", "device.sync", "true");
        assertSucceeded(lines);
        assertTrue(lines.contains("100012: 双耳同步升级"));
        assertTrue(lines.contains("100012: 正在同步左右耳升级状态"));
        assertFalse(lines.contains("100012: 切换设备...等待"));
        // A sync upgrade of both sides reports success only once.
        assertEquals(lines.toString(), 1, lines.stream().filter(line -> line.startsWith("100000:")).count());
    }

    @Test
    public void lowBatteryWarningCancelStopsTheUpgrade() throws Exception {
        // With the battery at 30 the warning is about low charge; cancelling it sets status -2 and
        // must leave no frame waiting in the sent cache.
        List<String> lines = upgrade(true, "device.pair", "true", "device.battery", "30");
        assertEquals("cancelled", lines.get(lines.size() - 1));
        assertEquals("100013: 目前的电量低于50%可能升级失败，继续OTA升级吗？", lines.get(0));
        assertEquals(-2, UpgradeState.session.getUpgradeStatus());
        assertTrue(BatteryProtocol.Companion.getSentCache().isEmpty());
    }

    @Test
    public void frameIgnoredOnceIsSentAgain() throws Exception {
        // The device drops the first E1 frame once, and the upgrade must still succeed through a
        // resend.
        List<String> lines = upgrade(false, "device.ignoreOnce", "E1");
        assertSucceeded(lines);
    }

    @Test
    public void repeatedSilenceEndsTheUpgrade() throws Exception {
        List<String> lines = upgrade(false, "device.silentAfter", "5");
        // The device falls silent after five frames, so retries run out and the run ends on the
        // no-response error.
        assertEquals("-100000: 多次重发，无响应，退出升级", lines.get(lines.size() - 2));
    }

    @Test
    public void lostLinkEndsTheUpgrade() throws Exception {
        List<String> lines = upgrade(false, "device.dropAfter", "6");
        assertEquals("-100002: 连接断开,升级失败", lines.get(lines.size() - 2));
    }

    @Test
    public void noReconnectionAfterTheSwitchEndsTheUpgrade() throws Exception {
        List<String> lines = upgrade(false, "device.pair", "true", "device.noReturn", "true");
        assertTrue(lines.toString(), lines.contains("200000: 升级失败，重连超过次数"));
    }

    @Test
    public void deviceErrorReachesTheUi() throws Exception {
        System.setProperty("device.pair", "true");
        // An image length of 0x7FFFFFFF in a 1500-byte file is refused in the upgrade query, and
        // this job gets 60 seconds.
        List<String> lines = UpgradeLauncher.launch(firmware(0x7FFFFFFF), false, 60_000, new PrintStream(OutputStream.nullOutputStream()));
        assertEquals("200000: QueryUpgradeState 命令异常 升级固件信息错误", lines.get(lines.size() - 2));
    }
}
