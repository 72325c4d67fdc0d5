package app.upgrade;

import util.ByteFormatter;
import util.Logger;
import kotlin.jvm.internal.Reflection;

import java.util.List;
import java.util.Objects;

/**
 * Sends the CRC block and waits for the device's firmware identification info. It moves on to
 * QueryUpgradeState on success.
 */
public final class FirmwareInfoStage extends UpgradeState {
    public final String tag;

    public FirmwareInfoStage() {
        this.tag = FirmwareInfoStage.class.getSimpleName();
    }

    @Override
    public void updateProgress() {
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            uiListener.updateUi(100012, "升级数据获取");
        }
    }

    @Override
    public void onStart(UpgradeContext upgradeContext) {
        super.onStart(upgradeContext);
        // The mapper is reset here, so progress counts again from the start of this upgrade pass.
        getContext().resetMapper();
        sendData(getContext().getCrcBlock());
        Logger logger = Logger.instance;
        String logTag = this.tag;
        Logger.logWarning(logger, logTag, "读取设备所需升级固件文件识别信息的地址", false, (String) null, 12, (Object) null);
    }

    /**
     * With status -2 or -1 the stage stops, and only the normal path adds a timing log and starts
     * the query stage.
     */
    @Override
    public void onFinish() {
        super.onFinish();
        if (session.getStatus() == -2) {
            Logger logger = Logger.instance;
            String logTag = this.tag;
            Logger.logWarning(logger, logTag, "暂停升级", false, (String) null, 12, (Object) null);
        } else if (session.getStatus() == -1) {
            Logger logger = Logger.instance;
            String logTag = this.tag;
            Logger.logWarning(logger, logTag, this.tag + " 退出升级", false, (String) null, 12, (Object) null);
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                UpdateUiListener.UpdateUiDefaults.updateUi$default(uiListener, -100001, (Object) null, 2, (Object) null);
            }
        } else {
            session.getLogs().add("完成读取设备升级文件标识信息偏移耗时 " + (System.currentTimeMillis() - getStartTime()) / 1000.0F);
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                uiListener.updateUi(100016, new List[]{session.getLogs()});
            }
            getContext().setState(new QueryUpgradeState());
            UpgradeState state = getContext().getState();
            state.onStart(getContext());
        }
    }

    @Override
    public void onResponse(byte[] response) {
        Logger logger = Logger.instance;
        String logTag = this.tag;
        Logger.logInfo(logger, logTag, ByteFormatter.Companion.format(response, false), false, (String) null, 12, (Object) null);
        Object[] result = getContext().parseInfo(response);
        // Unlike the data and reboot stages, 300 is enough here and no sub-code is checked.
        if (result != null && Objects.equals(result[0], 300)) {
            onFinish();
        } else if (result != null && Objects.equals(result[0], 200)) {
            // 200 asks to run this same stage again.
            switchTo(Reflection.getOrCreateKotlinClass(FirmwareInfoStage.class));
        } else {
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
