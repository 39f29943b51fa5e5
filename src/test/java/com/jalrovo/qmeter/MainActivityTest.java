/*
 * Drives MainActivity through Robolectric as a user would. start() writes the intro flag to
 * Settings and launches through the package's launch intent. Helpers then type into the queue
 * length field, tap the Tap button and advance the main looper's clock. Assertions read the views
 * and the QueueModel held by QMeterApp. Each test calls start() first, because every helper reads
 * the activity field it sets, and a test that recreates the activity must store the new instance
 * back into that field.
 */
package com.jalrovo.qmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** Jobs 1 to 5 and 9: the main screen driven as a user does, the looper's clock as time. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrovo.qmeter")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can call recreate() on it; a second start() in the same test replaces it and
     * drives a fresh activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start(boolean introShown) {
        // Written before the activity is built, so the activity sees the flag from its first
        // lifecycle call: false runs the intro with the controls locked, true skips it.
        new Settings(app).setIntroShown(introShown);
        // Uses the manifest's launch intent, so the activity starts as it would from the home
        // screen rather than from a bare class intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before any assertion.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    /**
     * The generic return lets callers assign to EditText or ImageView without a cast; a wrong type
     * fails with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void touch(View v) {
        // Sends a single ACTION_DOWN at (0,0) with no matching ACTION_UP; the test that touches
        // parentMain expects that down event alone to commit the typed value.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private void type(String s) {
        EditText queuelen = view(R.id.queuelen);
        touch(queuelen);
        // Only changes the field's text; each test then commits it separately through Enter, Back
        // or a touch elsewhere.
        queuelen.setText(s);
    }

    private void enter(String s) {
        type(s);
        // Only the ACTION_DOWN of Enter is sent, and the model is expected to take the value on
        // that event alone.
        view(R.id.queuelen).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due, in
        // order; this is what makes the estimate and the tooltips change in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private QueueModel qm() {
        // The model lives in the application rather than the activity, which is why queue values
        // outlast recreate().
        return ((QMeterApp) activity.getApplication()).getQm();
    }

    private int indicator() {
        ImageView cnt = view(R.id.cnt);
        // Compares resource ids rather than pixels: the shadow records which drawable id the image
        // came from, for example cnt2_bg after two taps.
        return shadowOf(cnt.getDrawable()).getCreatedFromResId();
    }

    /** Three taps, intervalMs apart; frames are paused so that only idle() moves the clock. */
    private void threeTaps(long intervalMs) {
        ShadowChoreographer.setPaused(true);
        view(R.id.tap).performClick();
        idle(intervalMs);
        view(R.id.tap).performClick();
        idle(intervalMs);
        view(R.id.tap).performClick();
    }

    @Test
    public void startShowsTheMainScreen() {
        start(true);
        assertTrue(activity.getApplication() instanceof QMeterApp);
        assertEquals("0", text(R.id.queuelen));
        assertEquals("~", text(R.id.estimate));
        assertEquals("m:ss", text(R.id.estimateUnit));
        assertEquals(R.drawable.cnt0_bg, indicator());
        assertEquals("", text(R.id.status));
        assertEquals("Tap", text(R.id.tap));
        assertNotNull(view(R.id.settings));
        assertNotNull(view(R.id.jalrovoLogo));
    }

    @Test
    public void queueLengthIsTakenOnEnterBackOrTouchElsewhere() {
        start(true);
        // The value is committed three ways in turn: Enter, a Back ACTION_UP delivered before the
        // input method, and a touch on the parent layout.
        enter("7");
        assertEquals(7, qm().getQueuelen());
        type("12");
        view(R.id.queuelen).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(12, qm().getQueuelen());
        type("4");
        touch(view(R.id.parentMain));
        assertEquals(4, qm().getQueuelen());
        assertEquals("4", text(R.id.queuelen));
    }

    @Test
    public void emptyOrNonNumericCountsAsZeroAndAnUnchangedValueKeepsTheTaps() {
        start(true);
        enter("5");
        view(R.id.tap).performClick();
        // Trace: 5 and one tap leave 4 with one real tap. Entering 4 matches the current length,
        // so the tap is kept. "x" counts as 0, which is a change, so the taps reset.
        enter("4");
        assertEquals(1, qm().getNrRealTaps());
        enter("x");
        assertEquals(0, qm().getQueuelen());
        assertEquals(0, qm().getNrRealTaps());
        assertEquals("0", text(R.id.queuelen));
    }

    @Test
    public void tapCountsOnePersonAndIsRefusedAtZero() {
        start(true);
        // The shadow keeps only the latest vibration, so the 30 ms below comes from the accepted
        // tap and the pattern from the refused one.
        Vibrator vibe = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
        enter("2");
        view(R.id.tap).performClick();
        assertEquals("1", text(R.id.queuelen));
        assertEquals(30, shadowOf(vibe).getMilliseconds());
        assertEquals(R.drawable.cnt1_bg, indicator());
        assertEquals(activity.getString(R.string.status1), text(R.id.status));
        view(R.id.tap).performClick();
        assertEquals(R.drawable.cnt2_bg, indicator());
        // With 0 left this tap is refused: the count stays 0, real taps stay at 2, and the
        // vibration becomes a 5-element pattern.
        view(R.id.tap).performClick();
        assertEquals(0, qm().getQueuelen());
        assertEquals(2, qm().getNrRealTaps());
        assertEquals(5, shadowOf(vibe).getPattern().length);
    }

    @Test
    public void estimateCountsDownAndBlinksWhenOverdue() {
        start(true);
        enter("4");
        // Trace: 4 minus three taps leaves 1. Two 30.5 s gaps give a 30.5 s mean for that one
        // person, shown as 0:30, and the third tap brings cnt3_bg.
        threeTaps(30_500);
        assertEquals(R.drawable.cnt3_bg, indicator());
        assertEquals(activity.getString(R.string.status2), text(R.id.status));
        assertEquals("0:30", text(R.id.estimate));
        assertEquals("m:ss", text(R.id.estimateUnit));
        idle(10_000);
        assertEquals("0:20", text(R.id.estimate));
        idle(20_000);
        // 30 s after the last tap the estimate reaches 0:00 and the estimate view starts an
        // animation; the field shows 0 while the model still holds 1.
        assertEquals("0:00", text(R.id.estimate));
        assertNotNull(view(R.id.estimate).getAnimation());
        assertEquals("0", text(R.id.queuelen));
        assertEquals(1, qm().getQueuelen());
    }

    @Test
    public void estimateUnitFitsItsLengthAndTheQueueCountsDown() {
        start(true);
        enter("303");
        // Trace: 303 minus three taps leaves 300. At a 30 s mean that is 9000 s, or 2:30:00, too
        // long for m:ss, so the unit widens to h:mm:ss.
        threeTaps(30_000);
        assertEquals("2:30:00", text(R.id.estimate));
        assertEquals("h:mm:ss", text(R.id.estimateUnit));
        // 65 s covers two whole 30 s means, so 300 drops to 298, while the estimate loses all 65
        // s: 9000 − 65 = 8935 s, or 2:28:55.
        idle(65_000);
        assertEquals("298", text(R.id.queuelen));
        assertEquals("2:28:55", text(R.id.estimate));
    }

    @Test
    public void introShowsFourTooltipsWhileTheControlsAreLocked() {
        start(false);
        // Starting with the flag false sets it true at once; during the intro Tap is disabled and
        // Back leaves the activity running.
        assertTrue(new Settings(app).isIntroShown());
        assertFalse(view(R.id.tap).isEnabled());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The first tooltip is up within 1 s. The second follows on its own 4.1 s later; after
        // that each click advances it, and the last click dismisses the popup and unlocks Tap.
        idle(1_000);
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        TextView tipText = (TextView) tip.getContentView().findViewById(R.id.tooltip_text);
        assertEquals(activity.getString(R.string.tt1), tipText.getText().toString());
        idle(4_100);
        assertEquals(activity.getString(R.string.tt2), tipText.getText().toString());
        tipText.performClick();
        // idle() runs whatever the click posted before the tooltip text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tt3), tipText.getText().toString());
        assertFalse(view(R.id.tap).isEnabled());
        tipText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tt4), tipText.getText().toString());
        tipText.performClick();
        assertFalse(tip.isShowing());
        assertTrue(view(R.id.tap).isEnabled());

        start(true);
        // With the flag true, Tap stays enabled across 10 s, so no delayed lock appears.
        idle(10_000);
        assertTrue(view(R.id.tap).isEnabled());
    }

    @Test
    public void queueMeasurementsAndIntroLockSurviveRecreation() {
        start(true);
        enter("5");
        view(R.id.tap).performClick();
        view(R.id.tap).performClick();
        // recreate() returns a new activity instance, hence the reassignment; 5 minus two taps
        // still shows 3 and cnt2_bg afterwards.
        activity = controller.recreate().get();
        assertEquals("3", text(R.id.queuelen));
        assertEquals(R.drawable.cnt2_bg, indicator());

        start(false);
        // Recreating during the intro keeps Tap locked, and the lock lifts within 15 s without any
        // tooltip clicks.
        activity = controller.recreate().get();
        assertFalse(view(R.id.tap).isEnabled());
        idle(15_000);
        assertTrue(view(R.id.tap).isEnabled());
    }
}
