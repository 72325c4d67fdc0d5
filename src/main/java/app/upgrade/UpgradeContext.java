/*
 * Holds one firmware upgrade session: the current UpgradeState, the dispatcher whose channel
 * reaches the device, the UpgradeManager built from the firmware path, and a background resend
 * watchdog. Stages call the frame builders and response parsers here, and each of them delegates
 * to the mapper or its client. start picks the first stage from the static mode, starts it with
 * this context, then launches a fresh ReSendCheckThread bound to that stage's resend listener. The
 * watchdog ages unacknowledged frames held in BatteryProtocol's shared caches once per second and
 * asks for a resend past a threshold. cancel, finish and stopThread interrupt it, and completion
 * or abort reaches the caller through UpgradeCallback.
 */
package app.upgrade;

import connection.HandlerHolder;
import device.upgrade.UpgradeManager;
import kotlin.Pair;
import app.ble.ByteUtils;
import app.ble.LogConfig;
import app.ble.Logger;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 升级OTA管理上下文
 */
public final class UpgradeContext {

    /**
     * Stored without a null check, so a null dispatcher only fails later, when disconnect reads
     * its channel.
     */
    public ResponseDispatcher modeHandle;
    /**
     * After the constructor has used it to build the mapper, the path is only read again for the
     * cancel log line.
     */
    public String filePath;
    public final String tag = UpgradeContext.class.getSimpleName();
    /**
     * Stages replace this with setState and then call start on the new stage themselves, so
     * setting it alone sends nothing.
     */
    public UpgradeState state;
    /**
     * Null before startThread and again after stopThread.
     */
    public ReSendCheckThread reSendThread;
    /**
     * Receives onComplete from notifyFinished and onAbort from finish; both calls are skipped
     * while it is null.
     */
    public UpgradeCallback callback;
    /**
     * Only written by setCancelled; cancel reads it but never sets it.
     */
    public boolean cancelled;
    /**
     * Read by stages through getUiListener; QuerySyncState checks it for null before each use.
     */
    public UpdateUiListener uiListener;
    /**
     * Assigned only in the constructor, so a context made with a null or blank path never gets a
     * mapper later.
     */
    public UpgradeManager fileMapper;

    /**
     * Static, so every UpgradeContext in the process shares it: 0 before any upgrade has started
     * here, and initState switches it to 1 on the first one.
     */
    public static int mode;
    public static final UpgradeContextCompanion companion = new UpgradeContextCompanion(null);

    public UpgradeContext( ResponseDispatcher responseDispatcher, String filePath) {
        this.modeHandle = responseDispatcher;
        this.filePath = filePath;
        // The mapper is only built for a non-null path that is not blank. Otherwise fileMapper
        // stays null and every accessor below reaches the throwUninitializedPropertyAccessException
        // branch.
        if (filePath != null && !StringsKt.isBlank(filePath) ) {
            Logger.i(tag, "生成的Mapper的路径 " + filePath);
            this.fileMapper = new UpgradeManager(filePath);
        }
    }

    /**
     * Lets the current stage choose its own UI message; nothing happens before initState has set a
     * stage.
     */
    public void reportProgress() {
        UpgradeState currentState = this.state;
        if (currentState != null) {
            currentState.reportProgress();
        }

    }
    /**
     * Reads fileMapper directly, so with no mapper this throws NullPointerException rather than
     * UninitializedPropertyAccessException; getEnterUpgradeFrame behaves the same way.
     */
    public byte[] getFirmwareInfoFrame() {
        return this.fileMapper.getClient().buildFirmwareInfoFrame();
    }

    public byte[] getEnterUpgradeFrame() {
        return this.fileMapper.getClient().buildEnterUpgradeFrame();
    }

    public List getFirstDataPieces(boolean flag) {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            // The call throws UninitializedPropertyAccessException, so the null assignment after
            // it is never reached and the return below runs only with a built mapper; every
            // accessor below repeats this pattern.
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.buildFirstDataPieces(flag);
    }

    public static  int getMode() {
        return mode;
    }

    /**
     * Reports success only; unlike finish, it leaves the watchdog thread running.
     */
    public void notifyFinished() {
        UpgradeCallback callback_local = this.callback;
        if (callback_local != null) {
            callback_local.onComplete();
        }
    }
    /**
     * Wraps data with the client's concatPayload; encodeBody is the variant that uses concatData.
     */
    public byte[] encodeData(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.getClient().concatPayload(data);
    }


    public void resetSequence() {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        fileMapper_local.reset();
    }

    public void setCallback( UpgradeCallback callback) {
        this.callback = callback;
    }

    /**
     * Only stores the stage; the caller must then call start on it, as QuerySyncState does right
     * after setState.
     */
    public void setState( UpgradeState state) {
        this.state = state;
    }

    public void setUiListener( UpdateUiListener uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * The only writer of cancelled, so cancel's guard takes effect only once callers use this.
     */
    public void setCancelled( boolean cancelled) {
        this.cancelled = cancelled;
    }



    /**
     * Order matters: initState must set a stage before it is started, and initThread reads that
     * stage's resend listener, so the thread is built last. If the stage's start throws, no thread
     * is launched.
     */
    public void start() {
        this.initState();
        UpgradeState currentState = this.state;
        // state is null only when mode holds a value other than 0 or 1; the stage start is then
        // skipped, but initThread's checkNotNull still throws.
        if (currentState != null) {
            currentState.start(this);
        }

        this.startThread();
    }

    /**
     * A Thread object can be started only once, so each call builds a new watchdog first. Call
     * stopThread before starting again, since only the thread held in reSendThread can be
     * interrupted later.
     */
    public void startThread() {
        Log.i(tag, "开始线程");
        this.initThread();
        Thread thread = reSendThread;
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * The interrupt ends run either at the loop test or by waking the one-second sleep with
     * InterruptedException, which run catches before returning. Clearing the field makes repeated
     * calls harmless and lets a later startThread build a fresh thread.
     */
    public void stopThread() {
        Logger.i(tag, "停止线程");
        Thread thread = reSendThread;

        if(thread!=null){
            thread.interrupt();
        }

        this.reSendThread = null;
    }

    /**
     * Returns the mapper's verdict on the device's reply to the switch frame.
     */
    public boolean checkSwitchResult(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.checkSwitchResult(response);
    }

    /**
     * Each parse method returns the mapper's decoded fields as an Object array that callers read
     * by position.
     */
    public Object[] parseUpgradeResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.parseUpgradeResponse(response);
    }

    public Object[] parseQueryUpgradeResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.parseQueryUpgradeResponse(response);
    }

    public Object[] parseDeviceInfoResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.parseDeviceInfoResponse(response);
    }

    public Object[] parseConfirmResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.parseConfirmResponse(response);
    }

    public Object[] parseRebootResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.parseRebootResponse(response);
    }

    /**
     * QuerySyncState reads this array by index: element 0 is compared with 300 and 200, and
     * element 1 with 0.
     */
    public Object[] parseSyncStateResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.parseSyncStateResponse(response);
    }

    public Object[] parseFirmwareInfoResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.parseFirmwareInfoResponse(response);
    }

    public Object[] parseDataResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.parseDataResponse(response);
    }

    public byte[] getSwitchFrame() {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.getClient().buildSwitchFrame();
    }

    /**
     * Built by the mapper itself rather than its client, like getFirstDataFrame and the data-piece
     * methods; the other frames here come from getClient().
     */
    public byte[] getQueryUpgradeFrame() {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.buildQueryUpgradeFrame();
    }

    public byte[] getDeviceInfoFrame() {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.getClient().buildDeviceInfoFrame();
    }

    public byte[] getConfirmFrame() {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.getClient().buildConfirmFrame();
    }

    /**
     * QuerySyncState sends this frame when it starts and again on each poll.
     */
    public byte[] getSyncStateFrame() {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.getClient().buildSyncStateFrame();
    }

    public  byte[] getFirstDataFrame() {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.buildFirstDataFrame();
    }

    /**
     * flag is ignored here. getNextDataPieces is the variant that passes it to the mapper.
     */
    public Pair getNextDataFrame(boolean flag) {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return  fileMapper_local.buildNextDataFrame();

    }

    /**
     * Default-argument bridge: bit 0 of mask means flag was omitted, so mask 1 passes false and
     * mask 0 passes the caller's flag; marker is not read.
     */
    public static Pair getNextDataFrame$default(UpgradeContext context, boolean flag, int mask, Object marker) {
        return context.getNextDataFrame((mask & 1) != 0 ? false : flag);
    }

    /**
     * Both this and getNextDataFrame return the mapper's Pair, but only this one forwards flag.
     */
    public Pair getNextDataPieces(boolean flag) {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return  fileMapper_local.buildNextDataPieces(flag);

    }




    /**
     * The reboot frame is always built with the fixed one-byte argument 0x01.
     */
    public byte[] getRebootFrame() {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.getClient().buildRebootFrame(new byte[]{0x01});
    }

    /**
     * Marks the stage aborted, stops the watchdog, then cancels inside the mapper. Because cancel
     * never sets cancelled, repeated calls repeat all three steps until setCancelled(true) has
     * been called.
     */
    public void cancel() {
        Logger.i(tag, "进入 UpgradeContext.cancel()方法 当前文件" + this.filePath);
        if (!cancelled) {
            UpgradeState currentState = this.state;
            if (currentState != null) {
                currentState.markAborted();
            }
            this.stopThread();
            // The mapper is only touched when one was built, so a blank or null path skips it.
            if (this.fileMapper != null) {
                UpgradeManager fileMapper_local = this.fileMapper;
                if (fileMapper_local == null) {
                    // Never reached, since the enclosing test already required a mapper.
                    Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
                    fileMapper_local = null;
                }
                fileMapper_local.cancelUpgrade();
            }
        }
    }

    public void resetProgress() {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        fileMapper_local.resetProgress();
    }

    /**
     * Strips the framing with the client's unwrapFrame; decodeResponse below uses unwrapPayload
     * instead.
     */
    public  byte[] convertResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.getClient().unwrapFrame(response);
    }

    public  byte[] decodeResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.getClient().unwrapPayload(response);
    }

    /**
     * Unlike cancel, this does not mark the stage aborted or cancel in the mapper; it only tells
     * the caller and stops the watchdog.
     */
    public void finish() {
        UpgradeCallback callback_local = this.callback;
        if (callback_local != null) {
            callback_local.onAbort();
        }
        this.stopThread();
    }

    public final ResponseDispatcher getModeHandle() {
        return this.modeHandle;
    }


    public UpgradeState getState() {
        return this.state;
    }

    public UpdateUiListener getUiListener() {
        return this.uiListener;
    }
    /**
     * The percentage comes from the mapper; a context with no mapper throws here.
     */
    public int getProgress() {
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.getProgress();
    }

    /**
     * Example: the first upgrade in the process finds mode 0, gets a StartUpgradeState, sets mode
     * to 1 and dumps the log once. A later context finds mode 1 and gets a new StartUpgradeState
     * without a second dump. Any other value leaves state unchanged.
     */
    public void initState() {
        int currentMode = mode;
        if (currentMode==0) {
            this.state = new StartUpgradeState();
            mode = 1;
            LogConfig.INSTANCE.dumpLog("Upgrade Log");
        } else  if (currentMode==1) {
            this.state = new StartUpgradeState();
        }
    }

    /**
     * The listener is captured when the thread is built, so resend requests keep going to this
     * stage's callback even after later stages replace state through setState.
     */
    public void initThread() {
        Logger.i(tag, " 初始化 reSendCheckThread");
        Log.e(tag, " 初始化 initThread");
        UpgradeState currentState = this.state;
        // Throws NullPointerException when initState set no stage.
        Intrinsics.checkNotNull(currentState);
        reSendThread = new ReSendCheckThread(currentState.getCallback());
        Log.e(tag, "reSendCheckThread  " + reSendThread);
    }




    /**
     * A null modeHandle throws here.
     */
    public void disconnect() {
        modeHandle.getChannel().disconnect();
    }

    public byte[] encodeBody(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        UpgradeManager fileMapper_local = this.fileMapper;
        if (fileMapper_local == null) {
            Intrinsics.throwUninitializedPropertyAccessException("upgradeFileMapper");
            fileMapper_local = null;
        }
        return fileMapper_local.getClient().concatData(data);
    }


    /**
     * onComplete is called from notifyFinished and onAbort from finish.
     */
    public interface UpgradeCallback {
        void onComplete();
        void onAbort();
    }

    public static final class UpgradeContextCompanion{

        public UpgradeContextCompanion() {
        }

        /**
         * Exposes the static mode, which is shared by every context.
         */
        public int getCurrentMode() {
            return UpgradeContext.getMode();
        }

        public UpgradeContextCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Watchdog that runs once per second over BatteryProtocol's shared static caches: sent frames
     * awaiting a reply, their ages in passes, and chunk frames.
     */
    public static final class ReSendCheckThread extends Thread {
        /**
         * Resends already made per key; cleared only when the sent cache becomes empty.
         */
        public Map sameOpCodeSnReSendCountHashMap;
        public final String tag;
        /**
         * Resend count at which onRetryExhausted starts firing.
         */
        public final int maxResend;
        /**
         * A frame's age must exceed this many one-second passes before it is resent, so the first
         * resend comes on the 11th pass.
         */
        public final int opThreshold;
        
        public UpgradeState.ReSendListener listener;

        public ReSendCheckThread(UpgradeState.ReSendListener reSendListen) {
            Intrinsics.checkNotNullParameter(reSendListen, "reSendListen");
            this.listener = reSendListen;
            this.tag = ReSendCheckThread.class.getSimpleName();
            this.opThreshold = 10;
            this.maxResend = 3;
            // Clearing the shared ages makes every pending frame start from zero for this new
            // thread; the sent cache itself is left as it is.
            BatteryProtocol.Companion.getFrameAges().clear();
            this.sameOpCodeSnReSendCountHashMap = new HashMap();
        }

        @Override
        public void run() {
            super.run();

            try {
                while(!this.isInterrupted()) {
                    Iterator iterator;
                    // A non-empty sent cache means replies are still outstanding; otherwise the
                    // else branch resets both counters.
                    if (!BatteryProtocol.Companion.getSentCache().isEmpty()) {
                        Log.i(tag, this + "   正在运行 " + listener);
                        iterator = BatteryProtocol.Companion.getSentCache().entrySet().iterator();

                        // 每秒为每个未确认的 opCodeSn 计数加一
                        while(iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry)iterator.next();
                            Map countMap = BatteryProtocol.Companion.getFrameAges();
                            Object key = entry.getKey();
                            Long count = (Long)BatteryProtocol.Companion.getFrameAges().get(entry.getKey());
                            // A key with no age yet counts as 0, so its first pass stores 1.
                            long previousCount = count != null ? count : 0L;
                            countMap.put(key, previousCount + 1L);
                            Logger.i(tag, StringsKt.trimMargin("" + this + " opCodeSnCountHashMap key " + ((Number)entry.getKey()).intValue() + " timeCount |" + BatteryProtocol.Companion.getFrameAges().get(entry.getKey()) + "  " + BatteryProtocol.Companion.getFrameAges(), "|"));
                        }

                        // This pass walks the ages, not the sent cache; keys that have left the
                        // sent cache keep their old age, and the sent-cache lookup below skips
                        // them.
                        iterator = BatteryProtocol.Companion.getFrameAges().entrySet().iterator();

                        while(iterator.hasNext()) {
                            Map.Entry countEntry = (Map.Entry)iterator.next();
                            // Example: a frame that is never answered reaches ages 1 to 10 without
                            // action; on the 11th pass, about 11 s later given the 1000 ms sleep,
                            // 11 > 10 triggers a resend.
                            if (((Number)countEntry.getValue()).longValue() > opThreshold) {
                                if (BatteryProtocol.Companion.getSentCache().get(countEntry.getKey()) != null) {
                                    // Frames that also sit in the chunk cache are not resent here:
                                    // message what=3 goes to the shared handler instead, and
                                    // nothing is posted when that handler is null.
                                    if (BatteryProtocol.Companion.getChunkCache().get(countEntry.getKey()) != null) {
                                        Logger.i(tag, "下一条是重发升级大包数据 opCodeSn " + ByteUtils.toHex(((Number) countEntry.getKey()).byteValue()) + " 十进制" + ((Number)countEntry.getKey()).intValue());
                                        Message handlerMsg = Message.obtain();
                                        handlerMsg.what = 3;

                                        Handler handler = HandlerHolder.Companion.getHandler();
                                        if (handler != null){
                                            handler.sendMessage(handlerMsg);
                                        }

                                    } else {
                                        UpgradeState.ReSendListener resendListener = listener;
                                        Object opCodeKey = countEntry.getKey();
                                        byte opCodeSn = ((Number)opCodeKey).byteValue();
                                        Object frame = BatteryProtocol.Companion.getSentCache().get(countEntry.getKey());
                                        Intrinsics.checkNotNull(frame);

                                        // Other frames go straight back to the stage, with the key
                                        // narrowed to a byte and the cached bytes passed
                                        // unchanged.
                                        resendListener.onPacketResent(opCodeSn, (byte[])frame);
                                    }

                                    // A first resend records 1. onRetryExhausted fires from the resend
                                    // that finds the count already at 3, i.e. the fourth timeout
                                    // for the same key. The count keeps rising, so it fires again
                                    // on every later timeout.
                                    if (!sameOpCodeSnReSendCountHashMap.containsKey(countEntry.getKey())) {
                                        sameOpCodeSnReSendCountHashMap.put(countEntry.getKey(), 1L);
                                    } else {
                                        Logger.i(tag, StringsKt.trimMargin("" + this + " sameOpCodeSnReSendCountHashMap key " + ((Number)countEntry.getKey()).intValue() + " timeCount " + sameOpCodeSnReSendCountHashMap.get(countEntry.getKey()) + "  " + sameOpCodeSnReSendCountHashMap, "|"));
                                        Object resendCount = sameOpCodeSnReSendCountHashMap.get(countEntry.getKey());
                                        Intrinsics.checkNotNull(resendCount);

                                        if (((Number)resendCount).longValue() >= maxResend) {
                                            listener.onRetryExhausted();
                                        }

                                        // Unboxes the stored Long and puts one more; only Long
                                        // values are ever stored, starting from 1L.
                                        sameOpCodeSnReSendCountHashMap.put(countEntry.getKey(), (Long) (sameOpCodeSnReSendCountHashMap.get(countEntry.getKey()))+1);
                                    }

                                    // Putting an existing key only replaces its value, so the age
                                    // map gains no entries while it is being iterated. The reset
                                    // to 0 starts another 11-pass wait. The Byte cast requires the
                                    // keys to be Byte objects.
                                    BatteryProtocol.Companion.getFrameAges().put((Byte) countEntry.getKey(), 0L);
                                }
                            }
                        }
                    } else {
                        // With nothing pending, a later frame that reuses a key starts again from
                        // age 0 and zero resends.
                        if (!BatteryProtocol.Companion.getFrameAges().isEmpty()) {
                            BatteryProtocol.Companion.getFrameAges().clear();
                        }

                        if (!sameOpCodeSnReSendCountHashMap.isEmpty()) {
                            sameOpCodeSnReSendCountHashMap.clear();
                        }
                    }

                    // This one-second sleep is the unit that both the ages and opThreshold count
                    // in.
                    Thread.sleep(1000L);
                }
            } catch (InterruptedException interrupted) {
            }

        }
    }
}
