package app.upgrade;

import app.ble.ByteFormatter;
import app.ble.Logger;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import java.util.List;

public final class EnterUpgradeStep extends UpgradeState {
    public final String tag = EnterUpgradeStep.class.getSimpleName();

    @Override // app.upgrade.UpgradeState
    public void onDataReceived(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        Logger.i(this.tag, ByteFormatter.INSTANCE.formatHex(response, false));
        Object[] result = getContext().parseUpgradeResponse(response);
        // A null parse result or a first element of 300 decides everything here: 300 finishes the
        // step, 200 is ignored, and anything else, null included, is reported as an error with
        // code 200000. The empty-array case is not guarded, so result[0] throws on a
        // zero-length result.
        if (result == null || !Intrinsics.areEqual(result[0], 300)) {
            if (result == null || !Intrinsics.areEqual(result[0], 200)) {
                UpdateUiListener uiListener = getContext().getUiListener();
                if (uiListener != null) {
                    uiListener.updateUi(200000, this.tag + " 命令异常");
                    return;
                }
                return;
            }
            // A 200 reply carries a wrong sequence number and is ignored.
            ignoreSnError(Reflection.getOrCreateKotlinClass(EnterUpgradeStep.class));
            return;
        }
        nextState();
    }

    @Override // app.upgrade.UpgradeState
    public void start(UpgradeContext upgradeContext) {
        Intrinsics.checkNotNullParameter(upgradeContext, "upgradeContext");
        super.start(upgradeContext);
        // The enter-upgrade frame asks the device to enter upgrade mode.
        sendData(getContext().getEnterUpgradeFrame());
        Logger.i(this.tag, "双系统询问设备进入升级状态");
    }

    @Override // app.upgrade.UpgradeState
    public void nextState() {
        super.nextState();
        // Code -2 pauses the upgrade and code -1 exits it; both return before the timing log and
        // before the hand-off, so the upgrade stops in this step.
        if (session.getUpgradeStatus() == -2) {
            Logger.i(this.tag, "暂停升级");
            return;
        }
        if (session.getUpgradeStatus() == -1) {
            Logger.i(this.tag, this.tag + " 退出升级");
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                UpdateUiListener.UpdateUiDefaults.updateUi(uiListener, -100001, null, 2, null);
                return;
            }
            return;
        }
        // Elapsed seconds as a float, for example a start 2500 ms ago logs 2.5.
        session.getTimings().add("完成询问设备进入升级状态耗时 " + ((System.currentTimeMillis() - getStartTime()) / 1000.0f));
        UpdateUiListener uiListener2 = getContext().getUiListener();
        if (uiListener2 != null) {
            uiListener2.updateUi(100016, new List[]{session.getTimings()});
        }
        // Only the normal path moves on to DataSendStage, and the new state is entered immediately
        // on the same call.
        getContext().setState(new DataSendStage());
        UpgradeState state = getContext().getState();
        Intrinsics.checkNotNull(state);
        state.start(getContext());
    }

    @Override // app.upgrade.UpgradeState
    public void reportProgress() {
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            uiListener.updateUi(100012, "进入升级状态");
        }
    }
}
