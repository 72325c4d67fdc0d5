/*
 * Sends the reboot command and, on a 300 reply with sub-code 0, completes the upgrade. Completion
 * marks the session as not running, sets the first session message, and sends success codes,
 * messages and timings to the UI. A 200 reply is ignored. Any other reply shows result[2] as an
 * error text, or a fixed text when that is missing.
 */
package app.upgrade;

import app.ble.ByteFormatter;
import app.ble.Logger;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Reflection;

import java.util.Objects;

/**
 * Last stage. It sends the reboot command, and a 300/0 reply from parseRebootResponse marks the upgrade
 * as successful.
 */
public final class RebootStage extends UpgradeState {
    public final String tag;

    public RebootStage() {
        this.tag = RebootStage.class.getSimpleName();
    }

    @Override
    public void reportProgress() {
    }

    @Override
    public void start(UpgradeContext upgradeContext) {
        super.start(upgradeContext);
        sendData(getContext().getRebootFrame());
        Logger.e$default(Logger.INSTANCE, this.tag, "发送强制设备重启", false, null, 12, null);
    }

    @Override
    public void nextState() {
        // Unlike the earlier stages, there is no status check here, so reaching nextState always
        // reports success.
        super.nextState();
        Logger.i(this.tag, "升级成功");
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            uiListener.updateUi(100012, "升级成功");
        }
        UpdateUiListener doneListener = getContext().getUiListener();
        if (doneListener != null) {
            UpdateUiListener.UpdateUiDefaults.updateUi(doneListener, 100000, null, 2, null);
        }
        session.setRunning(false);
        // Only the first slot of the messages array is overwritten before the whole array is sent.
        session.getMessages()[0] = "TWS升级成功";
        UpdateUiListener resultListener = getContext().getUiListener();
        if (resultListener != null) {
            resultListener.updateUi(100015, session.getMessages());
        }
        session.getTimings().add("完成升级完成之后耗时 " + (System.currentTimeMillis() - getStartTime()) / 1000.0F);
        // Total seconds since the session started, not since this stage; 90000 ms gives 90.0.
        float runTime = (System.currentTimeMillis() - session.getSessionStartMillis()) / 1000.0f;
        Logger.i(this.tag, "Android 端运行时间 " + runTime);
        UpdateUiListener timingListener = getContext().getUiListener();
        if (timingListener != null) {
            timingListener.updateUi(100016, new Object[]{session.getTimings(), Float.valueOf(runTime)});
        }
    }

    @Override
    public void onDataReceived(byte[] response) {
        Logger.i(this.tag, ByteFormatter.INSTANCE.formatHex(response, false));
        Object[] result = getContext().parseRebootResponse(response);
        if (result != null && Objects.equals(result[0], 300) && Objects.equals(result[1], 0)) {
            nextState();
        } else if (result != null && Objects.equals(result[0], 200)) {
            ignoreSnError(Reflection.getOrCreateKotlinClass(RebootStage.class));
        } else {
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                Object obj;
                String str;
                // Falls back to the fixed text when the result is null, has fewer than three
                // elements, or holds null at index 2.
                if (result == null || (obj = ArraysKt.getOrNull(result, 2)) == null || (str = obj.toString()) == null) {
                    str = "升级完成之后设备状态未知";
                }
                uiListener.updateUi(200000, str);
            }
        }
    }
}
