package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.upgrade.UpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, not a test: starts UpgradeActivity under Robolectric with the firmware file of
 * -Dfirmware, lets the main looper's clock run ten times faster than real time while the re-send
 * thread runs in real time, answers the warning dialog as -Danswer says (continue or cancel),
 * prints every line the Activity shows, and ends on success, on an error code, after a cancel, or
 * after -Dlimit seconds (300 by default); after an outcome it runs five seconds more of the
 * looper's clock, so that any line shown after the outcome is printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeLauncher {
    @Test
    public void run() throws InterruptedException {
        List<String> lines = launch(System.getProperty("firmware"), "cancel".equals(System.getProperty("answer")),
                Long.getLong("limit", 300) * 1000, System.out);
        System.out.println("[launcher] ended: " + lines.get(lines.size() - 1));
    }

    /**
     * Runs one upgrade as above and returns the lines shown, also those shown in the five seconds
     * after the outcome, then the outcome: success, error, cancelled or time limit.
     */
    public static List<String> launch(String firmware, boolean cancel, long limitMillis, PrintStream out)
            throws InterruptedException {
        Intent intent = new Intent().putExtra(UpgradeActivity.EXTRA_FILE_PATH, firmware);
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + limitMillis;
        List<String> lines = new ArrayList<>();
        String outcome = "time limit";
        int afterOutcome = 0;
        while ((outcome.equals("time limit") || afterOutcome++ < 50) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            int printed = lines.size();
            lines.clear();
            collect(activity.findViewById(android.R.id.content), lines);
            for (String line : lines.subList(printed, lines.size())) {
                out.println(line);
                if (line.startsWith("100000:")) {
                    outcome = "success";
                } else if (line.startsWith("-") || line.startsWith("200000:")) {
                    outcome = "error";
                }
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                out.println("[dialog] " + (cancel ? "取消" : "继续"));
                dialog.getButton(cancel ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                if (cancel) {
                    outcome = "cancelled";
                }
            }
            Thread.sleep(10);
        }
        activity.getUpgradeContext().stopThread();
        lines.add(outcome);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view instanceof TextView) {
            lines.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }
}
