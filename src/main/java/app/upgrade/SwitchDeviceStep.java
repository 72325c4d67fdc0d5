package app.upgrade;

import app.ble.ByteFormatter;
import app.ble.Logger;
import ble.BleManager;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.os.Handler;
import android.util.Log;

import java.util.List;

/**
 * 切换设备阶段：收到切换回执后主动断开蓝牙，定时发出重连命令，
 * 重连成功后移交给 ReconnectState，重连超过次数则升级失败。
 */
public final class SwitchDeviceStep extends UpgradeState {
    public final String tag = SwitchDeviceStep.class.getSimpleName();
    public Handler handler = new Handler();
    public Runnable reconnectTask;
    public int retryCount;

    public SwitchDeviceStep() {
    }

    public SwitchDeviceStep(int retryCount) {
        this();
        Logger.i(this.tag, "重发--进入到切换状态 " + retryCount);
        this.retryCount = retryCount;
    }


    @Override
    public void reportProgress() {
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            uiListener.updateUi(100012, "切换设备...等待");
        }
    }

    @Override
    public void start(UpgradeContext upgradeContext) {
        Intrinsics.checkNotNullParameter(upgradeContext, "upgradeContext");
        super.start(upgradeContext);
        // The counter is shared by every run of the reconnect task and by each check it schedules,
        // so attempts add up across cycles.
        Ref.IntRef reconnectAttempts = new Ref.IntRef();
        Logger.i(this.tag, "进入到切换状态 " + this.retryCount);
        sendData(getContext().getSwitchFrame());
        // The task is only built here, not posted; it first runs from nextState(), after the switch
        // receipt.
        this.reconnectTask = () -> sendReconnect(this, reconnectAttempts);
    }

    public static final void sendReconnect(SwitchDeviceStep step, Ref.IntRef reconnectAttempts) {
        Logger.i(step.tag, "发出重连命令");
        // Each attempt cancels the current connection, counts itself, and reposts itself after 12
        // s. The status check is scheduled 8 s later, so it runs before the next attempt.
        step.getContext().cancel();
        reconnectAttempts.element++;
        Intrinsics.checkNotNull(step.reconnectTask);
        step.handler.postDelayed(step.reconnectTask, 12000L);
        // The check runs on a fresh Handler that is never kept, so it cannot be removed with
        // removeCallbacks; checks already scheduled still run after the task stops.
        new Handler().postDelayed(() -> checkReconnect(step, reconnectAttempts), 8000L);
    }

    public static final void checkReconnect(SwitchDeviceStep step, Ref.IntRef reconnectAttempts) {
        Log.e(step.tag, "重连成功？失败 " + (BleManager.INSTANCE.getStatus() == 2) + '」');
        // 判断是否重试超过最大次数
        // A link that is back goes on below, also after the last attempt.
        if (reconnectAttempts.element > 2 && BleManager.INSTANCE.getStatus() != 2) {
            // setCancelled(false) undoes the forced-cancel flag that nextState() set before
            // disconnecting.
            step.getContext().setCancelled(false);
            Logger.i(step.tag, "重连超过次数");
            UpdateUiListener uiListener1 = step.getContext().getUiListener();
            if (uiListener1 != null) {
                uiListener1.updateUi(200000, "升级失败，重连超过次数");
            }
            Intrinsics.checkNotNull(step.reconnectTask);
            // Removing the repeating task stops further attempts; the state is left unchanged, so
            // the retry-exhausted callback ends the flow here.
            step.handler.removeCallbacks(step.reconnectTask);
            step.getCallback().onRetryExhausted();
            // 停留在次状态
            return;
        }
        int statusCode = BleManager.INSTANCE.getStatus();

        // 是否重连成功
        if (statusCode == 2){
            step.getContext().setCancelled(false);
            Logger.i(step.tag, "重连成功 --> 取消重连命令");
            Intrinsics.checkNotNull(step.reconnectTask);
            step.handler.removeCallbacks(step.reconnectTask);
            // The frame sequence is reset before ReconnectState starts, and the retry count passed in
            // through the constructor is carried forward to it.
            step.getContext().resetSequence();
            session.getTimings().add("完成重连耗时 " + ((System.currentTimeMillis() - step.getStartTime()) / 1000.0f));
            UpdateUiListener uiListener = step.getContext().getUiListener();
            if (uiListener != null) {
                uiListener.updateUi(100016, new List[]{session.getTimings()});
            }
            step.getContext().setState(new ReconnectState(step.retryCount));
            UpgradeState state = step.getContext().getState();
            Intrinsics.checkNotNull(state);
            state.start(step.getContext());
        }
    }

    @Override
    public void nextState() {
        super.nextState();
        if (session.getUpgradeStatus() == -2) {
            Logger.i(this.tag, "暂停升级");
        } else if (session.getUpgradeStatus() == -1) {
            Logger.i(this.tag, this.tag + " 退出升级");
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                UpdateUiListener.UpdateUiDefaults.updateUi(uiListener, -100001, null, 2, null);
            }
        } else {
            // 强制断开连接
            getContext().setCancelled(true);
            getContext().disconnect();
            Logger.i(this.tag, "主动断开蓝牙");

            Intrinsics.checkNotNull(this.reconnectTask);
            this.handler.postDelayed(this.reconnectTask, 10000L);
        }
    }

    @Override
    public void onDataReceived(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        Logger.i(this.tag, ByteFormatter.INSTANCE.formatHex(response, false));
        if (getContext().checkSwitchResult(response)) {
            Logger.i(this.tag, "收到切换回执");
            // nextState() runs before the reconnecting flag is cleared, so the disconnect and the
            // task scheduling happen first.
            nextState();
            session.setRunning(false);
        } else {
            Logger.i(this.tag, "收到切换回执异常");
            // On an invalid receipt no disconnect or reconnect is scheduled; only an error is
            // reported.
            getContext().setCancelled(false);
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                uiListener.updateUi(200000, "收到切换回执--状态异常");
            }
        }
    }
}
