/*
 * Sends the firmware data to the device, then hands over to ConfirmUpgradeStep once the data has
 * run out and BatteryProtocol's sent cache has emptied. When session.isReady() is true, data comes
 * as lists of frames, and the handler installed in HandlerHolder walks each list through
 * sendDataBlock. Otherwise single frames go out through sendData. Each accepted reply in
 * onDataReceived asks the context for the next frame or list and a delay, and posts a task on
 * delayHandler. When nothing is left, a polling thread waits for the sent cache to drain and then
 * posts nextState. start creates delayHandler, so it must run before any reply is handled;
 * markAborted tears down the handler, tasks, thread and the HandlerHolder handler.
 */
package app.upgrade;

import connection.HandlerHolder;
import app.ble.ByteFormatter;
import app.ble.Logger;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Reflection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Objects;

public final class DataSendStage extends UpgradeState {
    public final String tag;
    /**
     * Created only when the context reports no more data. It is interrupted by the finish callback
     * and by markAborted.
     */
    public Thread sendThread;
    public NextBlockTask nextBlockTask;
    public BatchTask batchTask;
    /**
     * Null before start and after markAborted. While it is null, scheduled blocks and the finish
     * callback are silently never posted.
     */
    public Handler delayHandler;
    /**
     * Position in dataList of the frame most recently passed to sendDataBlock. startSend resets it
     * to 0, and each success message advances it.
     */
    public int index;
    /**
     * The frame list currently being sent. startSend replaces it, and the HandlerHolder handler
     * reads it for resends and advances.
     */
    public List<byte[]> dataList;

    /**
     * Posted on delayHandler so the next block goes out after the delay the device's reply gives.
     */
    public final class NextBlockTask implements Runnable {
        public final byte[] data;

        public NextBlockTask(byte[] updateData) {
            this.data = updateData;
        }

        @Override
        public void run() {
            sendData(this.data);
        }
    }

    /**
     * Posted on delayHandler to send the next block's frame list after a delay.
     */
    public final class BatchTask implements Runnable {
        public final List<byte[]> dataList;

        public BatchTask(List<byte[]> updateDataList) {
            this.dataList = updateDataList;
        }

        @Override
        public void run() {
            // startSend restarts at index 0, so a batch is always sent from its first frame.
            startSend(this.dataList);
        }
    }

    public DataSendStage() {
        tag = DataSendStage.class.getSimpleName();
        // Only the list path installs this handler. The single-frame path relies on onDataReceived
        // alone.
        if (session.isReady()) {
            // -1: resend the current frame, 1: send the next frame, 3: restart the whole list
            HandlerHolder.Companion.setHandler(new Handler() {
                @Override
                public void handleMessage(Message message) {
                    int what = message.what;
                    if (what != -1) {
                        if (what != 1) {
                            if (what == 3) {
                                Log.e(tag, "重发");
                                startSend(dataList);
                                return;
                            }
                            return;
                        }
                        Log.e(tag, "成功");
                        index++;
                        // After the last frame, index equals the size and nothing more is sent
                        // from here; the next list arrives through onDataReceived. For a list of 3
                        // frames, the third success makes index 3, and 3 < 3 is false.
                        if (index < dataList.size()) {
                            sendDataBlock(dataList.get(index));
                            return;
                        }
                        return;
                    }
                    Log.e(tag, "失败 再发一次");
                    // Resends the frame at the unchanged index.
                    sendDataBlock(dataList.get(index));
                }
            });
        }
    }

    /**
     * Logs the source with the detail. The UI gets the detail, or a fixed default text when the
     * detail is null.
     */
    public final void reportError(String source, String detail) {
        Logger.e$default(Logger.INSTANCE, this.tag, source + " " + detail, false, null, 12, null);
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            uiListener.updateUi(200000, detail == null ? "升级-错误数据帧" : detail);
        }
    }

    public final void scheduleNextBlock() {
        // The Kotlin default-argument helper returns a pair: the next frame, or null when none is
        // left, and the delay in milliseconds before it is sent.
        Pair sendInfo = UpgradeContext.getNextDataFrame$default(getContext(), false, 1, null);
        if (sendInfo.getFirst() == null) {
            // waits until all queued data has been received, then finishes the stage
            sendThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Polls once a second. Either interrupt route, the flag check or the exception
                    // during sleep, ends the wait and falls through to the finish step.
                    while (true) {
                        if (BatteryProtocol.Companion.getSentCache().isEmpty() || isInterrupted()) {
                            break;
                        }
                        Logger.i(DataSendStage.this.tag, "还有数据没有接收等待... " + BatteryProtocol.Companion.getSentCache().size());
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    Logger.i(DataSendStage.this.tag, "完成发送升级数据");
                    Handler handler = DataSendStage.this.delayHandler;
                    if (handler != null) {
                        // nextState runs on the handler thread after the delay, and then stops this
                        // poller. If markAborted has already nulled delayHandler, finishing is
                        // skipped.
                        handler.postDelayed(() -> {
                            DataSendStage.this.nextState();
                            Thread thread = DataSendStage.this.sendThread;
                            if (thread != null) {
                                thread.interrupt();
                            }
                        }, ((Number) sendInfo.getSecond()).intValue());
                    }
                }
            };
            sendThread.start();
        } else {
            // The frame is posted with the pair's delay, so it reaches sendData on the handler's
            // thread.
            nextBlockTask = new NextBlockTask((byte[]) sendInfo.getFirst());
            Handler handler = delayHandler;
            if (handler != null) {
                handler.postDelayed(nextBlockTask, ((Number) sendInfo.getSecond()).intValue());
            }
        }
        // Runs on both branches, so progress is also reported for the final, empty fetch.
        reportProgress();
    }

    public final void scheduleBatchSend() {
        // Same as scheduleNextBlock, but the context returns a list of frames plus the delay, and
        // the list goes to startSend.
        Pair batchInfo = getContext().getNextDataPieces(true);
        // An empty list is the end-of-data signal for the dual-system path, the same as a null
        // block in scheduleNextBlock.
        if (((List) batchInfo.getFirst()).isEmpty()) {
            // waits until all queued data has been received, then finishes the stage
            sendThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    while (true) {
                        if (BatteryProtocol.Companion.getSentCache().isEmpty() || isInterrupted()) {
                            break;
                        }
                        Logger.i(DataSendStage.this.tag, "还有数据没有接收等待... " + BatteryProtocol.Companion.getSentCache().size());
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    Logger.i(DataSendStage.this.tag, "完成发送升级数据");
                    Handler handler = DataSendStage.this.delayHandler;
                    if (handler != null) {
                        handler.postDelayed(() -> {
                            DataSendStage.this.nextState();
                            Thread thread = DataSendStage.this.sendThread;
                            if (thread != null) {
                                thread.interrupt();
                            }
                        }, ((Number) batchInfo.getSecond()).intValue());
                    }
                }
            };
            sendThread.start();
        } else {
            // When run, the task replaces dataList and restarts index at 0 through startSend.
            batchTask = new BatchTask((List) batchInfo.getFirst());
            Handler handler = delayHandler;
            if (handler != null) {
                handler.postDelayed(batchTask, ((Number) batchInfo.getSecond()).intValue());
            }
        }
        reportProgress();
    }

    /**
     * bList must hold at least one frame, because element 0 is sent at once. The HandlerHolder
     * handler then sends the remaining frames one per success message.
     */
    public void startSend(List<byte[]> bList) {
        index = 0;
        dataList = bList;
        sendDataBlock(dataList.get(index));
    }

    @Override
    public void markAborted() {
        super.markAborted();
        // Every task posted on the handler is removed: the next block, a batch restart and the
        // finish callback. The fields are cleared afterwards so a late post has no task to find.
        Handler handler = delayHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        nextBlockTask = null;
        // delayHandler is cleared before the thread is interrupted, so the poller finds no handler
        // and skips posting nextState.
        delayHandler = null;
        batchTask = null;
        Thread thread = sendThread;
        if (thread != null) {
            thread.interrupt();
        }
        sendThread = null;
        // After this, link messages no longer trigger resends or advances in this stage.
        HandlerHolder.Companion.setHandler(null);
    }

    @Override
    public void reportProgress() {
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("数据传输中");
            sb.append(getContext().getProgress());
            sb.append('%');
            // The text is a fixed prefix, the context's progress and a percent sign; a progress of
            // 42 ends in "42%".
            uiListener.updateUi(100012, sb.toString());
        }
    }

    @Override
    public void start(UpgradeContext upgradeContext) {
        super.start(upgradeContext);
        // The no-argument Handler binds to the calling thread's Looper, so start must be called on
        // a Looper thread, and all posted tasks run there.
        this.delayHandler = new Handler();
        // The mapper's progress count is reset before sending; getProgress reads it from here on.
        getContext().resetProgress();
        // Picks the list path or the single-frame path, with the same test used by the constructor
        // and onDataReceived.
        if (session.isReady()) {
            startSend(getContext().getFirstDataPieces(true));
        } else {
            sendData(getContext().getFirstDataFrame());
        }
        Logger.i(this.tag, "init发送-->双系统");
    }

    @Override
    public void nextState() {
        super.nextState();
        // Status -2 and -1 both return without moving on. Only other values record the timing and
        // start the next state.
        if (session.getUpgradeStatus() == -2) {
            Logger.e$default(Logger.INSTANCE, this.tag, "暂停升级", false, null, 12, null);
            return;
        }
        if (session.getUpgradeStatus() == -1) {
            Logger.e$default(Logger.INSTANCE, this.tag, "退出升级", false, null, 12, null);
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                UpdateUiListener.UpdateUiDefaults.updateUi(uiListener, -100001, null, 2, null);
            }
            return;
        }
        // Elapsed seconds since this stage started; 12500 ms gives 12.5.
        session.getTimings().add("完成数据发送耗时 " + (System.currentTimeMillis() - getStartTime()) / 1000.0f);
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            uiListener.updateUi(100016, new List[]{session.getTimings()});
        }
        // Cleared before switching, so frame messages stop reaching this stage's handler once
        // ConfirmUpgradeStep starts.
        HandlerHolder.Companion.setHandler(null);
        getContext().setState(new ConfirmUpgradeStep());
        UpgradeState state = getContext().getState();
        state.start(getContext());
    }

    @Override
    public void onDataReceived(byte[] response) {
        Logger.i(this.tag, ByteFormatter.INSTANCE.formatHex(response, false));
        try {
            // keeps the InterruptedException handler below valid for the compiler
            if (false) {
                throw new InterruptedException();
            }
            Object[] result = getContext().parseDataResponse(response);
            // 300 with sub-code 0 means the block was accepted and the next one is scheduled. 200
            // is ignored. Anything else is reported as an error, using result[1] as the
            // detail when it exists.
            if (result != null && Objects.equals(result[0], 300) && Objects.equals(result[1], 0)) {
                if (session.isReady()) {
                    scheduleBatchSend();
                } else {
                    scheduleNextBlock();
                }
            } else if (result != null && Objects.equals(result[0], 200)) {
                ignoreSnError(Reflection.getOrCreateKotlinClass(DataSendStage.class));
            } else {
                // The dual-system flag only chooses the source label that goes to the log.
                boolean dualSystem = session.isReady();
                String detail = null;
                if (result != null) {
                    // getOrNull gives null for an array shorter than two, so detail stays null and
                    // reportError falls back to its default text.
                    Object value = ArraysKt.getOrNull(result, 1);
                    if (value != null) {
                        detail = value.toString();
                    }
                }
                if (dualSystem) {
                    reportError("handleReceiveDeblockingResponseSync", detail);
                } else {
                    reportError("handleReceiveDeblockingResponse", detail);
                }
            }
        } catch (InterruptedException e) {
            Logger.e$default(Logger.INSTANCE, this.tag, "重发线程被终止InterruptedException捕获", false, null, 12, null);
        }
    }
}
