package app.upgrade;

import app.ble.ByteFormatter;
import app.ble.Logger;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class ConfirmUpgradeStep extends UpgradeState {
    public final String tag = ConfirmUpgradeStep.class.getSimpleName();

    @Override // app.upgrade.UpgradeState
    public void onDataReceived(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        Logger.i(this.tag, ByteFormatter.INSTANCE.formatHex(response, false));
        Object[] result = getContext().parseConfirmResponse(response);
        // Success needs both a 300 first element and a 0 second element. A 300 with any other
        // second value falls through to the error report, not to the retry.
        if (result != null && Intrinsics.areEqual(result[0], 300) && Intrinsics.areEqual(result[1], 0)) {
            nextState();
            Logger.i(this.tag, "询问发送升级数据完成之后状态--状态正常");
            return;
        }
        // A 200 reply (a wrong sequence number) is ignored.
        if (result != null && Intrinsics.areEqual(result[0], 200)) {
            ignoreSnError(Reflection.getOrCreateKotlinClass(ConfirmUpgradeStep.class));
            return;
        }
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            Object orNull;
            String message;
            // The device message at index 2 is shown when present; a null parse result, a short
            // array or a null element falls back to the fixed unknown-status text.
            if (result == null || (orNull = ArraysKt.getOrNull(result, 2)) == null || (message = orNull.toString()) == null) {
                message = "升级完成之后设备状态未知";
            }
            uiListener.updateUi(200000, message);
        }
    }

    @Override // app.upgrade.UpgradeState
    public void start(UpgradeContext upgradeContext) {
        Intrinsics.checkNotNullParameter(upgradeContext, "upgradeContext");
        super.start(upgradeContext);
        // The confirm frame asks, after all upgrade data has gone out, whether it all arrived.
        sendData(getContext().getConfirmFrame());
        Logger.i(this.tag, "发送完成后状态确认");
    }

    @Override // app.upgrade.UpgradeState
    public void nextState() {
        super.nextState();
        if (session.getUpgradeStatus() == -2) {
            Logger.i(this.tag, "暂停升级");
            return;
        }
        if (session.getUpgradeStatus() == -1) {
            Logger.i(this.tag, "退出升级");
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                UpdateUiListener.UpdateUiDefaults.updateUi(uiListener, -100001, null, 2, null);
                return;
            }
            return;
        }
        // The branches are checked in this order. A connected pair upgraded one ear after the
        // other, with no second side yet, switches to the other ear; a pair upgraded in sync goes to
        // a sync query from zero; otherwise the device reboots. A connected pair in sync takes the
        // sync branch, because the first condition excludes sync.
        if (session.isReady() && session.getSideNames()[1] == null && !session.isSync()) {
            getContext().setState(new SwitchDeviceStep());
            UpgradeState state = getContext().getState();
            Intrinsics.checkNotNull(state);
            state.start(getContext());
            return;
        }
        if (session.isSync()) {
            getContext().setState(new QuerySyncState(0));
            UpgradeState state2 = getContext().getState();
            Intrinsics.checkNotNull(state2);
            state2.start(getContext());
            return;
        }
        getContext().setState(new RebootStage());
        UpgradeState state3 = getContext().getState();
        Intrinsics.checkNotNull(state3);
        state3.start(getContext());
    }

    @Override // app.upgrade.UpgradeState
    public void reportProgress() {
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            uiListener.updateUi(100012, "升级状态确认");
        }
    }
}
