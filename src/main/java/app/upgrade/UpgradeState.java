/*
 * Drives one upgrade step over BLE: a subclass is bound to a context through start, then incoming
 * bytes enter receiveOriginalData, are decoded by the context according to the current mode and
 * handed to onDataReceived. Outgoing commands leave through sendData, encoded per mode, or through
 * sendDataBlock, sent as given. Both send paths first check the BLE status and, when it is -1,
 * report to the UI listener instead of sending. The resend callback routes retransmissions back
 * through sendData and, when retries run out, clears the shared ready flag. Session exposes the
 * shared static state to code outside the step classes.
 */
package app.upgrade;

import ble.BleManager;
import app.ble.ByteFormatter;
import app.ble.ByteUtils;
import app.ble.Logger;

import kotlin.reflect.KClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the upgrade steps. Status, flags, side names, messages and timings are static, so every
 * step instance shares one upgrade session. Only the context, start time and resend callback belong
 * to a single instance.
 */
public abstract class UpgradeState {
    /**
     * Holds no fields of its own, so every read or write through it goes straight to the static
     * fields of this class.
     */
    public static final Session session = new Session();
    protected final String TAG = UpgradeState.class.getSimpleName();
    private UpgradeContext context;
    private long startTime;
    private static String[] sideNames = {null, null};
    private static String[] messages = {null, null, null};
    /**
     * Handed out through getCallback; both methods call getContext, so start or setContext must
     * have run on this instance first.
     */
    private ReSendListener callback = new ReSendListener() {
        @Override
        public void onPacketResent(byte opCodeSn, byte[] data) {
            Logger.i(TAG, "下一条是重发数据 opCodeSn " + ByteUtils.toHex(opCodeSn) + " 十进制" + opCodeSn + "  -->  " + ByteFormatter.INSTANCE.formatHex(data, false));
            // Resent data goes through sendData, so it gets the same disconnect check and
            // mode-dependent encoding as a first send.
            sendData(data);
        }

        @Override
        public void onRetryExhausted() {
            // Because the flag is static, clearing it here affects every step instance, not just
            // this one.
            session.setReady(false);
            Logger.i(TAG, "多次重发，无响应，退出升级");
            UpdateUiListener updateUi = getContext().getUiListener();
            if (updateUi != null) {
                updateUi.updateUi(-100000, "多次重发，无响应，退出升级");
            }
        }
    };
    private static int upgradeStatus;
    private static boolean ready = false;
    private static boolean running = false;
    private static long sessionStartMillis;
    private static boolean sync = false;

    /**
     * Raw list shared by all steps; reset empties it rather than replacing it.
     */
    protected static List timings = new ArrayList();

    /**
     * Called by nextState; each subclass decides what progress it reports.
     */
    public abstract void reportProgress();

    /**
     * 忽略SN错误
     */
    public final void ignoreSnError(KClass className) {
        // Only logs the class name; the data that failed the SN check is not passed in and nothing
        // is sent back.
        Logger.i(TAG, className.getSimpleName() + " 校验到SN错误--忽略该条数据");
    }

    /**
     * Restores per-run state only: ready and sessionStartMillis keep their values. sideNames and
     * messages are replaced by new arrays, so arrays taken earlier through session keep their old
     * contents. timings is cleared in place, so anyone holding it sees it empty.
     */
    public void reset() {
        // -1 here and -2 in markAborted are the only status values this class writes itself; any
        // others arrive through Session.setUpgradeStatus.
        upgradeStatus = -1;
        messages = new String[]{null, null, null};
        running = false;
        sideNames = new String[]{null, null};
        timings.clear();
    }

    public final UpgradeContext getContext() {
        return context;
    }

    public final ReSendListener getCallback() {
        return callback;
    }

    public final long getStartTime() {
        return startTime;
    }

    /**
     * 开始执行升级步骤
     */
    public void start(UpgradeContext upgradeContext) {
        // startTime is per instance, so each step measures from its own start, while
        // sessionStartMillis spans the whole session.
        this.startTime = System.currentTimeMillis();
        setContext(upgradeContext);
        // The context must already be set on the line above, because bindStage is reached through
        // getContext.
        getContext().getModeHandle().bindStage(this);
    }

    public void nextState() {
        Logger.i(TAG, "nextState upgradeStatus " + upgradeStatus + " 下一步");
        // Switches no step itself; any advancing happens inside the subclass's reportProgress.
        reportProgress();
    }

    public void markAborted() {
        upgradeStatus = -2;
    }


    /**
     * 数据接收
     */
    public final void receiveOriginalData(byte[] response) {
        Logger.i(TAG, "receiveOriginalData size " + response.length + " data : " + ByteFormatter.INSTANCE.formatHex(response, false));
        // Mode 0 decodes with convertResponse and mode 1 with decodeResponse; for any other mode
        // the response is logged and dropped without calling onDataReceived.
        int mode = UpgradeContext.companion.getCurrentMode();
        if (mode == 0) {
            onDataReceived(getContext().convertResponse(response));
        } else if (mode == 1) {
            onDataReceived(getContext().decodeResponse(response));
        }
    }


    public abstract void onDataReceived(byte[] data);


    /**
     * 发送数据指令，封包后发送
     */
    public void sendData(byte[] data) {
        // -1: device disconnected
        if (BleManager.INSTANCE.getStatus() == -1) {
            Logger.i(TAG, "UpgradeOTAState STATUS_DIS_CONNECTED");
            UpdateUiListener updateUi = getContext().getUiListener();
            if (updateUi != null) {
                updateUi.updateUi(-100002, "连接断开,升级失败");
            }
            return;
        }
        // Mode 0 wraps with encodeBody and mode 1 with encodeData; any other mode sends nothing
        // and reports nothing.
        int mode = UpgradeContext.companion.getCurrentMode();
        if (mode == 0) {
            // encodeBody runs once for the size, once for the hex dump and once more for the send,
            // so the log matches the sent bytes only if it returns the same output for the same
            // input.
            Logger.i(TAG, "sendData size " + getContext().encodeBody(data).length + " data : " + ByteFormatter.INSTANCE.formatHex(getContext().encodeBody(data), false));
            getContext().getModeHandle().send(getContext().encodeBody(data));
        } else if (mode == 1) {
            getContext().getModeHandle().send(getContext().encodeData(data));
        }
    }

    /**
     * 发送数据指令包
     */
    public void sendDataBlock(byte[] data) {
        // -1: device disconnected
        if (BleManager.INSTANCE.getStatus() == -1) {
            Logger.i(TAG, "UpgradeOTAState STATUS_DIS_CONNECTED");
            UpdateUiListener updateUi = getContext().getUiListener();
            if (updateUi != null) {
                updateUi.updateUi(-100002, "连接断开,升级失败");
            }
            return;
        }
        Logger.i(TAG, "sendDataBlock size " + data.length + " data : " + ByteFormatter.INSTANCE.formatHex(data, false));
        // Unlike sendData, no mode-dependent encoding is applied, so data must already be the
        // complete packet.
        getContext().getModeHandle().send(data);
    }

    public final void setContext(UpgradeContext context) {
        this.context = context;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public static final class Session {
        public Session() {
        }

        public final long getSessionStartMillis() {
            return UpgradeState.sessionStartMillis;
        }

        /**
         * Returns the live static array, so writes into it change the shared messages until reset
         * swaps in a new array.
         */
        public final String[] getMessages() {
            return UpgradeState.messages;
        }


        public final String[] getSideNames() {
            return UpgradeState.sideNames;
        }


        public final List getTimings() {
            return UpgradeState.timings;
        }


        public final int getUpgradeStatus() {
            return UpgradeState.upgradeStatus;
        }


        public final boolean isRunning() {
            return UpgradeState.running;
        }

        public final boolean isReady() {
            return UpgradeState.ready;
        }

        public final boolean isSync() {
            return UpgradeState.sync;
        }

        public final void setSync(boolean sync) {
            UpgradeState.sync = sync;
        }

        public final void setSessionStartMillis(long sessionStartMillis) {
            UpgradeState.sessionStartMillis = sessionStartMillis;
        }


        public final void setRunning(boolean running) {
            UpgradeState.running = running;
        }


        public final void setReady(boolean ready) {
            UpgradeState.ready = ready;
        }


        public final void setUpgradeStatus(int upgradeStatus) {
            UpgradeState.upgradeStatus = upgradeStatus;
        }

    }

    /**
     * Implemented by the callback field; onPacketResent receives the opcode sequence byte and the
     * packet to send again.
     */
    public interface ReSendListener {
        void onPacketResent(byte opCodeSn, byte[] data);

        void onRetryExhausted();
    }
}
