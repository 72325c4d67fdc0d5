package app.upgrade;

import app.ble.ByteFormatter;
import app.ble.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import android.os.Handler;

import java.util.List;

/**
 * 升级后查询同步阶段
 */
public  final class  QuerySyncState extends UpgradeState {

    public int retryCount;
    public final String tag = QuerySyncState.class.getSimpleName();
    public Handler handler = new Handler();
    public Runnable pollTask;
    public Object[] lastResponse;

    public static final QuerySyncCompanion companion = new QuerySyncCompanion(null);

    public QuerySyncState(int retryCount) {
        this.retryCount = retryCount;
    }

    public static final class QuerySyncCompanion{
        public QuerySyncCompanion() {
        }

        public QuerySyncCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }


    @Override
    public void start(UpgradeContext upgradeContext) {
        Intrinsics.checkNotNullParameter(upgradeContext, "upgradeContext");
        super.start(upgradeContext);
        this.sendData(getContext().getSyncStateFrame());
        Logger.i(tag,"升级完成后，查询设备同步状态");
        // The poll task is only created here, so nextState must not run before start, or
        // postDelayed would get a null task.
        pollTask = () -> QuerySyncState.pollSyncStatus(this); // 注入轮询任务

    }


    @Override
    public void nextState() {
        super.nextState();
        // Success needs both fields of the parsed reply: the first equal to 300 and the second
        // equal to 0. A null reply, from before any frame was answered, skips both result
        // branches.
        if (lastResponse != null && Intrinsics.areEqual(lastResponse[0], 300) && Intrinsics.areEqual(lastResponse[1], 0)) {
            // Stop the pending poll first, so no further query frame is sent once this state hands
            // over to reboot.
            handler.removeCallbacks(pollTask);
            Logger.i(tag,"同步成功 --> 取消查询同步状态命令");
            // Elapsed time is in seconds with a fraction, e.g. a start 12500 ms earlier logs 12.5.
            session.getTimings().add("完成同步耗时 " + (float) (System.currentTimeMillis() - getStartTime()) / 1000);
            UpdateUiListener uiListener = getContext().getUiListener();
            if (uiListener != null) {
                uiListener.updateUi(100016, new List[] {session.getTimings()});
            }
            session.getTimings().add("完成升级完成之后状态确认耗时 " + (float) (System.currentTimeMillis() - getStartTime()) / 1000);
            UpdateUiListener uiListener1 = getContext().getUiListener();
            if (uiListener1 != null) {
                uiListener1.updateUi(100016, new List[] {session.getTimings()});
            }
            // The next stage is installed and entered right here rather than through a new poll,
            // so the reboot stage starts on this same call.
            getContext().setState(new RebootStage());
            UpgradeState state = getContext().getState();
            Intrinsics.checkNotNull(state);
            state.start(getContext());
        } else if (this.lastResponse != null && Intrinsics.areEqual(this.lastResponse[0], 200)) {
            // A first field of 200 (a wrong sequence number) is ignored.
            ignoreSnError(Reflection.getOrCreateKotlinClass(QuerySyncState.class));
        } else if (this.retryCount < 60) {
            this.handler.postDelayed(this.pollTask, 5000L);
        }
    }

    @Override
    public void onDataReceived(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        Logger.i(tag, ByteFormatter.INSTANCE.formatHex(response, false));
        // The reply is stored before nextState and read again by handlePollTick a second later,
        // so the value seen there is the latest reply.
        this.lastResponse = getContext().parseSyncStateResponse(response);
        this.nextState();
    }

    @Override
    public void reportProgress() {
        UpdateUiListener uiListener = getContext().getUiListener();
        if (uiListener != null) {
            uiListener.updateUi(100012, "正在同步左右耳升级状态");
        }
    }

    public static final void pollSyncStatus(QuerySyncState state) {
        Logger.i(state.tag,"查询设备同步状态");
        // The counter is raised before the frame is sent. It is passed on to the replacement
        // state, so the limit of 60 spans every restart of this stage.
        ++state.retryCount;
        state.sendData(state.getContext().getSyncStateFrame());
        // This uses a new Handler, not the field, so removeCallbacks(pollTask) cannot cancel this
        // one-second follow-up check.
        new Handler().postDelayed(() -> handlePollTick(state), 1000L);
    }

    public static final void handlePollTick(QuerySyncState state) {
        // The limit check comes first, so an exhausted counter reports failure even when a reply
        // is waiting.
        if (state.retryCount >= 60) {
            Logger.i(state.tag,"升级失败，查询设备同步状态超过次数");
            UpdateUiListener uiListener = state.getContext().getUiListener();
            if (uiListener != null) {
                uiListener.updateUi(200000, "升级失败，查询设备同步状态超过次数");
            }
            session.getMessages()[0] = "升级失败，查询设备同步状态超过次数";
            UpdateUiListener uiListener1 = state.getContext().getUiListener();
            if (uiListener1 != null) {
                uiListener1.updateUi(100015, session.getMessages());
            }
            state.handler.removeCallbacks(state.pollTask);
        } else if (state.lastResponse != null && !Intrinsics.areEqual(state.lastResponse[0], 300)) {
            Logger.i(state.tag,"同步中 --> 继续查询同步状态命令");
            session.getTimings().add("继续完成同步耗时 " + (float) (System.currentTimeMillis() - state.getStartTime()) / 1000);
            UpdateUiListener uiListener2 = state.getContext().getUiListener();
            if (uiListener2 != null) {
                uiListener2.updateUi(100016, new List[] {session.getTimings()});
            }
            // A new state carrying the current counter replaces this one and re-enters, which
            // sends another query frame at once. This state's pending poll is stopped first, so
            // only the new state polls.
            state.handler.removeCallbacks(state.pollTask);
            state.getContext().setState(new QuerySyncState(state.retryCount));
            UpgradeState nextState = state.getContext().getState();
            Intrinsics.checkNotNull(nextState);
            nextState.start(state.getContext());
        }
    }
}
