/*
 * Each test builds an UpgradeContext over a fresh empty file and a connected device, and records
 * every UI update as "code: obj". UpgradeState.session is static, so each test first sets the
 * fields the steps read: status 1, ready, not syncing and no second side name. Every test cancels
 * its context when it ends.
 */
package app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The ways on from the steps that choose between several next steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StepRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpgradeContext context;
    private final List<String> updates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = new UpgradeContext(new NormalModeHandle(DeviceStandIn.connect()), folder.newFile().getPath());
        context.setUiListener((code, obj) -> updates.add(code + ": " + obj));
        UpgradeState.session.setUpgradeStatus(1);
        UpgradeState.session.setReady(true);
        UpgradeState.session.setSync(false);
        UpgradeState.session.getSideNames()[1] = null;
    }

    @After
    public void clearCaches() {
        context.cancel();
    }

    /**
     * Puts a fresh ConfirmUpgradeStep in place as the current state, runs nextState, and returns
     * the class of whatever state that leaves current.
     */
    private Class<?> afterConfirm() {
        ConfirmUpgradeStep step = new ConfirmUpgradeStep();
        step.setContext(context);
        context.setState(step);
        step.nextState();
        return context.getState().getClass();
    }

    @Test
    public void confirmGoesToSwitchQuerySyncOrReboot() {
        // The settings add up case by case: with no second side name the step switches devices;
        // with "Right" it reboots; with sync also on it queries the sync state; not ready and not
        // syncing reboots; and status -2 leaves the state unchanged.
        assertEquals(SwitchDeviceStep.class, afterConfirm());
        UpgradeState.session.getSideNames()[1] = "Right";
        assertEquals(RebootStage.class, afterConfirm());
        UpgradeState.session.setSync(true);
        assertEquals(QuerySyncState.class, afterConfirm());
        UpgradeState.session.setReady(false);
        UpgradeState.session.setSync(false);
        assertEquals(RebootStage.class, afterConfirm());
        UpgradeState.session.setUpgradeStatus(-2);
        assertEquals(ConfirmUpgradeStep.class, afterConfirm());
    }

    @Test
    public void queryTypeThreeEntersUpgradeZeroWaitsOthersAreErrors() {
        QueryUpgradeState query = new QueryUpgradeState();
        query.setContext(context);
        // Type 3 moves to EnterUpgradeStep and type 0 moves to PassiveStage.
        query.handleNextState(3, "可以更新且系统是双备份");
        assertEquals(EnterUpgradeStep.class, context.getState().getClass());
        query.handleNextState(0, "可以更新且系统是单备份");
        assertEquals(PassiveStage.class, context.getState().getClass());
        UpgradeState passive = context.getState();
        updates.clear();
        // Any other type keeps the current state and sends one 200000 line built from the step's
        // name and the message.
        query.handleNextState(1, "设备低电量");
        assertSame(passive, context.getState());
        assertEquals(List.of("200000: QueryUpgradeState 命令异常 设备低电量"), updates);
    }

    @Test
    public void syncFollowUpThatQueriesAgainStopsTheOldPoll() {
        QuerySyncState query = new QuerySyncState(0);
        context.setState(query);
        query.start(context);
        query.nextState();
        // A last response of 200 makes the next tick start a new query, and the old poll task must
        // then be gone from its handler.
        query.lastResponse = new Object[]{200};
        QuerySyncState.handlePollTick(query);
        assertNotSame(query, context.getState());
        assertFalse(query.handler.hasCallbacks(query.pollTask));
    }

    @Test
    public void cancelDropsWhatTheDataStageQueuedAndNeedsNoMapper() throws Exception {
        BatteryProtocol client = context.fileMapper.getClient();
        // a restart of the frame list, then (no data left) the finish callback
        for (byte[] size : new byte[][]{{0, 16}, {0, 0}}) {
            DataSendStage send = new DataSendStage();
            send.setContext(context);
            context.setState(send);
            // The test thread runs on Robolectric's main looper, so this handler's delayed work is
            // driven by the idleFor call below.
            send.delayHandler = new Handler();
            client.setNextAddress(new byte[4]);
            client.setNextLength(size);
            client.setDelay(new byte[]{0, 100});
            send.scheduleBatchSend();
            // Only the restart case starts a send thread, and joining it ensures its queued work
            // exists before cancel() runs.
            if (send.sendThread != null) {
                send.sendThread.join();
            }
            updates.clear();
            context.cancel();
            // A second of looper time lets any delayed work run, and after cancel() none of it may
            // clear dataList's null or send an update.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(send.dataList);
            assertEquals(List.of(), updates);
        }
        // A context built on a path of a single space is cancelled at once, and no exception is
        // expected.
        new UpgradeContext(context.modeHandle, " ").cancel();
    }
}
