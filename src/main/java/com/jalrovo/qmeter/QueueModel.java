/*
 * Models a queue that advances one place per tap, timing the intervals between taps to estimate
 * the remaining wait. Each tap decrements the length and, from the second tap on, records the time
 * since the previous one; the mean of the last five intervals serves as the time per place. The
 * estimate is that mean times the length, less the time since the last tap, and correctQueueLen
 * lowers the length by the whole intervals that have passed. An estimate needs two intervals, and
 * display mode also needs a non-empty queue.
 */
package com.jalrovo.qmeter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class QueueModel {
    private static final int NR_OF_MEASUREMENTS  = 5;
    private static final long MINUTES_PER_HOUR = 60;
    private static final long SECONDS_PER_MINUTE = 60;
    private static final long SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;
    private static final long HOURS_PER_DAY = 24;

    private long queuelen;
    private long lastClickTimeMS;
    /**
     * Always equal to the size of measurements, as both grow together in doMeasure and are reset
     * together.
     */
    private long nrMeasurements;
    private int nrRealTaps;
    private List<Long> measurements;

    public QueueModel() {
        queuelen = 0;
        lastClickTimeMS = 0;
        nrMeasurements = 0;
        nrRealTaps = 0;
        measurements = new ArrayList<>();
    }

    private void resetMeasurements() {
        lastClickTimeMS = 0;
        nrMeasurements = 0;
        nrRealTaps = 0;
        measurements = new ArrayList<>();
    }

    public void resetAll() {
        queuelen = 0;
        resetMeasurements();
    }

    // mean of the last NR_OF_MEASUREMENTS measurements
    private long getMeanServiceTimeMS() {
        long meanServiceTimeMS = 0;
        // Two intervals need three taps. With intervals 30, 40, 50, 60, 70, 80 s, the loop reads
        // the last five and gives 60 s; the division truncates to whole milliseconds.
        if (nrMeasurements >= 2) {
            long sum = 0;
            long cnt = 0;
            int i = 1;
            int size = measurements.size();
            while (i <= size && i <= NR_OF_MEASUREMENTS) {
                sum += measurements.get(size - i);
                cnt++;
                i++;
            }
            meanServiceTimeMS = sum / cnt;
        }
        return meanServiceTimeMS;
    }

    public void correctQueueLen() {
        if(queuelen == 0) { return; }
        // Without a recorded tap there is no reference time.
        if(lastClickTimeMS == 0) { return; }

        long meanServiceTimeMS = getMeanServiceTimeMS();
        // Below two measurements the mean is 0, and there is nothing to count down by.
        if(meanServiceTimeMS == 0) { return; }
        long now = System.currentTimeMillis();
        // Moves the last tap time forward by whole mean intervals. With a 40 s mean and 100 s
        // elapsed, the queue drops by 2 and the time moves 80 s.
        while(queuelen > 0 && (now - lastClickTimeMS) >= meanServiceTimeMS) {
            lastClickTimeMS += meanServiceTimeMS;
            queuelen--;
        }
    }

    private long getEstimateStillToWait() {
        if(queuelen == 0) return 0;

        long estimateStillToWaitMS = getMeanServiceTimeMS() * queuelen;
        long now = System.currentTimeMillis();
        if (lastClickTimeMS != 0) {
            // Example: a mean of 40 s, length 3 and the last tap 15 s ago give 120 - 15 = 105 s,
            // shown as 1:45; once more time has passed than that total, the value turns negative.
            estimateStillToWaitMS += (lastClickTimeMS - now);
        }
        return estimateStillToWaitMS;
    }

    public String getEstimateStillToWaitStr() {
        long estimateStillToWaitMS = getEstimateStillToWait();
        return formatMMSSTimeStr(estimateStillToWaitMS);
    }

    private void doMeasure() {
        // Every tap counts here, but the first after a reset only sets the reference time and adds
        // no interval.
        nrRealTaps++;
        long now = System.currentTimeMillis();
        if (lastClickTimeMS != 0) {
            long interval = now - lastClickTimeMS;
            nrMeasurements++;
            measurements.add(interval);
        }
        lastClickTimeMS = now;
    }

    public boolean tap() {
        if (queuelen > 0) {
            // With four or more places left in display mode, the tap discards the history first,
            // so it becomes the first tap of a new measurement and the estimate is invalid until
            // two more taps.
            if(isDisplayMode() && queuelen > 3) {
                resetMeasurements();
            }
            queuelen--;
            doMeasure();
            return true;
        }
        return false;
    }

    /**
     * Splits absolute values into parts: 3,725,000 ms gives 1 h, 2 min, 5 s and "1:02:05", while
     * 125,000 ms gives "2:05". 24 hours or more shows ">23:59:59", and any other negative value
     * shows "0:00".
     */
    private static String formatMMSSTimeStr(long millis) {
        long hours = Math.abs(TimeUnit.MILLISECONDS.toHours(millis));
        long min = Math.abs(TimeUnit.MILLISECONDS.toMinutes(millis) - hours * MINUTES_PER_HOUR);
        long sec = Math.abs(TimeUnit.MILLISECONDS.toSeconds(millis) - hours * SECONDS_PER_HOUR - min * SECONDS_PER_MINUTE);

        if (hours >= HOURS_PER_DAY) {
            return ">23:59:59";
        }

        if(millis < 0) {
            return "0:00";
        }

        if (hours == 0) {
            return String.format("%d:%02d", min, sec);
        } else {
            return String.format("%d:%02d:%02d", hours, min, sec);
        }

    }

    public long getQueuelen() {
        return this.queuelen;
    }

    public void setQueuelen(long n) {
        // Setting the same length keeps the measurements; any other value starts them over.
        if (n != queuelen) {
            this.queuelen = n;
            resetMeasurements();
       }
    }

    public long getNrMeasurements() {
        return nrMeasurements;
    }

    public int getNrRealTaps() {
        return nrRealTaps;
    }

    public boolean estimateIsValid() {
        return nrMeasurements >= 2;
    }

    public boolean isDisplayMode() {
        return estimateIsValid() && queuelen > 0;
    }
}
