/*
 * Asks the device for the address of its firmware identification data, then moves to
 * QueryUpgradeState. start resets the frame sequence and sends the request frame. onDataReceived
 * parses the reply: 300 advances, 200 is ignored, and anything else, including an unparseable
 * reply, shows an error text on the UI. nextState advances only when the session status is neither
 * -2 nor -1.
 */
package app.upgrade;

import app.ble.ByteFormatter;
import app.ble.Logger;
import kotlin.jvm.internal.Reflection;

import java.util.List;
import java.util.Objects;

/**
 * Asks the device where the firmware identification bytes lie and waits for its answer. It moves
 * on to QueryUpgradeState on success.
 */
public final class FirmwareInfoStage extends UpgradeState {
    public final String tag;

    public FirmwareInfoStage() {
        this.tag = FirmwareInfoStage.class.getSimpleName();
    }

    @Override
    public void reportProgress() {
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            uiListener.updateUi(100012, "升级数据获取");
        }
    }

    @Override
    public void start(UpgradeContext upgradeContext) {
        super.start(upgradeContext);
        // The frame sequence is reset here, so it counts again from the start of this upgrade pass.
        getContext().resetSequence();
        // The frame is built after the sequence reset, so it carries the first sequence number of
        // this pass.
        sendData(getContext().getFirmwareInfoFrame());
        Logger.e$default(Logger.INSTANCE, this.tag, "读取设备所需升级固件文件识别信息的地址", false, null, 12, null);
    }

    @Override
    public void nextState() {
        super.nextState();
        if (session.getUpgradeStatus() == -2) {
            Logger.e$default(Logger.INSTANCE, this.tag, "暂停升级", false, null, 12, null);
        } else if (session.getUpgradeStatus() == -1) {
            Logger.e$default(Logger.INSTANCE, this.tag, this.tag + " 退出升级", false, null, 12, null);
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                UpdateUiListener.UpdateUiDefaults.updateUi(uiListener, -100001, null, 2, null);
            }
        } else {
            // Adds this stage's elapsed seconds to the session timings, which are then sent to the
            // UI.
            session.getTimings().add("完成读取设备升级文件标识信息偏移耗时 " + (System.currentTimeMillis() - getStartTime()) / 1000.0F);
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                uiListener.updateUi(100016, new List[]{session.getTimings()});
            }
            getContext().setState(new QueryUpgradeState());
            UpgradeState state = getContext().getState();
            state.start(getContext());
        }
    }

    @Override
    public void onDataReceived(byte[] response) {
        Logger.i(this.tag, ByteFormatter.INSTANCE.formatHex(response, false));
        Object[] result = getContext().parseFirmwareInfoResponse(response);
        // Only result[0] is checked here; no sub-code is required.
        if (result != null && Objects.equals(result[0], 300)) {
            nextState();
        } else if (result != null && Objects.equals(result[0], 200)) {
            // 200 (a wrong sequence number) is ignored.
            ignoreSnError(Reflection.getOrCreateKotlinClass(FirmwareInfoStage.class));
        } else {
            // A null result from parsing also lands here.
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(this.tag);
                sb.append(" 命令异常");
                uiListener.updateUi(200000, sb.toString());
            }
        }
    }
}
