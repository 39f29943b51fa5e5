/*
 * Tests QueueModel without any activity. tapped() sets a length, taps once and taps again after
 * each interval, moving the main looper's clock in between. The tests then check the remaining
 * length, the estimate string, the correction and the tap-series state.
 */
package com.jalrovo.qmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The rules the estimate rests on; the looper's clock stands in for the time between taps. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrovo.qmeter")
public class QueueModelTest {

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A queue of the given length, then a tap first and one after each interval. */
    private static QueueModel tapped(long queuelen, int... intervalsSeconds) {
        QueueModel qm = new QueueModel();
        qm.setQueuelen(queuelen);
        qm.tap();
        for (int s : intervalsSeconds) {
            wait(s);
            qm.tap();
        }
        return qm;
    }

    @Test
    public void estimateIsTheMeanIntervalPerPersonLessTheTimeSinceTheLastTap() {
        // Trace: 6 minus five taps leaves 1. Four gaps total 120 s, a 30 s mean, so 0:30; 40 s
        // later the result would be negative, and it shows 0:00.
        QueueModel qm = tapped(6, 10, 20, 30, 60);
        assertEquals(1, qm.getQueuelen());
        assertEquals("0:30", qm.getEstimateStillToWaitStr());
        wait(40);
        assertEquals("0:00", qm.getEstimateStillToWaitStr());
    }

    @Test
    public void correctionDropsTheQueueByWholeMeanServiceTimes() {
        // 100 s after the last tap is two whole 40 s means, so 3 left becomes 1, with 0:20
        // expected for the rest.
        QueueModel qm = tapped(6, 40, 40);
        wait(100);
        qm.correctQueueLen();
        assertEquals(1, qm.getQueuelen());
        assertEquals("0:20", qm.getEstimateStillToWaitStr());

        // A single tap gives no mean, so the correction leaves the length at 4.
        qm = tapped(5);
        wait(100);
        qm.correctQueueLen();
        assertEquals(4, qm.getQueuelen());
    }

    @Test
    public void aDayOrMoreIsCapped() {
        // 2880 left at a 30 s mean is 86400 s, exactly one day, which already hits the cap.
        assertEquals(">23:59:59", tapped(2883, 30, 30).getEstimateStillToWaitStr());
    }

    @Test
    public void aTapWithMoreThanThreeLeftStartsANewSeries() {
        // 5 left in display mode: this tap restarts the series at one real tap with no valid
        // estimate. From 3 left, the next tap keeps counting to 4.
        QueueModel qm = tapped(8, 10, 10);
        assertTrue(qm.isDisplayMode());
        qm.tap();
        assertEquals(4, qm.getQueuelen());
        assertEquals(1, qm.getNrRealTaps());
        assertFalse(qm.estimateIsValid());

        qm = tapped(6, 10, 10);
        qm.tap();
        assertEquals(4, qm.getNrRealTaps());
        assertTrue(qm.estimateIsValid());
    }
}
