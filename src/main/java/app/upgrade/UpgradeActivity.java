/*
 * Builds a vertical list of lines inside a scroll view, makes an UpgradeContext for the file path
 * carried by the Intent, registers itself as that context's UI listener and starts it. Each
 * update, from whatever thread sends it, is posted to the UI thread and appended as a TextView
 * reading "code: value". Code 100013 also opens a warning dialog: continue sets the session's
 * upgrade status to 1 and advances the current state, and cancel calls the context's cancel().
 */
package app.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ble.LogConfig;
import standin.DeviceStandIn;

import java.util.Arrays;

/**
 * Runs the upgrade of the firmware file named by the Intent and shows each update as a line.
 */
public final class UpgradeActivity extends Activity implements UpdateUiListener {
    public static final String EXTRA_FILE_PATH = "filePath";
    private LinearLayout lines;
    private UpgradeContext upgradeContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(lines);
        setContentView(scrollView);
        LogConfig.INSTANCE.init(this);
        // The device link comes from DeviceStandIn.connect(), and the file path may be null when
        // the Intent has no such extra.
        upgradeContext = new UpgradeContext(new NormalModeHandle(DeviceStandIn.connect()), getIntent().getStringExtra(EXTRA_FILE_PATH));
        // The listener is set before start(), so updates raised once the upgrade begins reach this
        // Activity.
        upgradeContext.setUiListener(this);
        upgradeContext.start();
    }

    /**
     * UpgradeLauncher uses this after a run to call stopThread() on the context.
     */
    public UpgradeContext getUpgradeContext() {
        return upgradeContext;
    }

    @Override
    public void updateUi(int code, Object obj) {
        // updateUi may be called off the main thread, and Android views may only be changed on the
        // UI thread, so the work is posted there.
        runOnUiThread(() -> show(code, obj));
    }

    private void show(int code, Object obj) {
        TextView line = new TextView(this);
        // Arrays print their elements through deepToString, for example "100015: [TWS升级成功,
        // 第二次升级的是Right, ...]"; anything else goes through String.valueOf, so a null obj prints
        // "null".
        line.setText(code + ": " + (obj instanceof Object[] ? Arrays.deepToString((Object[]) obj) : String.valueOf(obj)));
        lines.addView(line);
        // setCancelable(false) means the dialog closes only through one of its two buttons.
        if (code == 100013) {
            new AlertDialog.Builder(this)
                    .setMessage(String.valueOf(obj))
                    .setCancelable(false)
                    .setPositiveButton("继续", (dialog, which) -> {
                        // The status is set before nextState(), so the step that runs next reads
                        // status 1.
                        UpgradeState.session.setUpgradeStatus(1);
                        upgradeContext.getState().nextState();
                    })
                    .setNegativeButton("取消", (dialog, which) -> upgradeContext.cancel())
                    .show();
        }
    }
}
