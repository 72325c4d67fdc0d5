/*
 * Runs the re-send check thread in real time over two cached frames. Sequence 1 has only a sent
 * frame and is reported through onPacketResent; sequence 2 also has a chunk list and is resent as
 * a list, which reaches the handler as message 3. After 47 seconds each is expected to have been
 * resent four times, and each to have exhausted its retries once.
 */
package app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import connection.HandlerHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReSendCheckThreadTest {
    /**
     * The caches and the handler are static, so they are cleared for the tests that follow.
     */
    @After
    public void clearCaches() {
        new BatteryProtocol().clearAll();
        HandlerHolder.Companion.setHandler(null);
    }

    @Test
    public void unansweredFramesAreResentEveryElevenSecondsAndGivenUpOnTheFourth() throws InterruptedException {
        List<Byte> resent = new CopyOnWriteArrayList<>();
        AtomicInteger exhausted = new AtomicInteger();
        AtomicInteger listResent = new AtomicInteger();
        // The handler runs on the paused main looper, so the thread's messages are counted only
        // when the looper is idled.
        HandlerHolder.Companion.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 3) {
                    listResent.incrementAndGet();
                }
            }
        });
        BatteryProtocol.Companion.getSentCache().put((byte) 1, new byte[]{1});
        BatteryProtocol.Companion.getSentCache().put((byte) 2, new byte[]{2});
        BatteryProtocol.Companion.getChunkCache().put((byte) 2, Collections.singletonList(new byte[]{2}));
        UpgradeContext.ReSendCheckThread thread = new UpgradeContext.ReSendCheckThread(new UpgradeState.ReSendListener() {
            @Override
            public void onPacketResent(byte opCodeSn, byte[] data) {
                resent.add(opCodeSn);
            }

            @Override
            public void onRetryExhausted() {
                exhausted.incrementAndGet();
            }
        });
        thread.start();
        // Nothing is resent within the first eight seconds.
        Thread.sleep(8_000);
        assertEquals(0, resent.size());
        Thread.sleep(39_000);
        // Interrupting and joining stops further resends before the counts are read.
        thread.interrupt();
        thread.join();
        // Delivers the message-3 posts still waiting on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of((byte) 1, (byte) 1, (byte) 1, (byte) 1), resent);
        assertEquals(4, listResent.get());
        assertEquals(2, exhausted.get());
    }
}
