/*
 * Main screen that lets the user enter a queue length, tap each time the queue advances, and see
 * the remaining wait counted down. Input goes into the QueueModel held by QMeterApp, and fillData
 * then redraws the queue length, estimate and tap indicator from that model. While the model is in
 * display mode, fillData reposts itself through refreshHandler once per second, so the countdown
 * runs without input. A first-start intro walks a chain of tooltips driven by tooltipHandler
 * messages, with controls locked until the chain ends; the chain and its running flag live in
 * QMeterApp so they survive recreation.
 */
package com.jalrovo.qmeter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressLint("ClickableViewAccessibility,HandlerLeak")
public class MainActivity extends AppCompatActivity implements View.OnClickListener, BackButtonHandler {
    /*
     * Main activity of QMeter App
     *
     * Basically this app uses a state machine with several states.
     * see model QueueModel
     *
     */

    private static final int REFRESH_INTERVAL_MS = 1 * 1000;
    /**
     * Created with the activity on the main thread, so refreshRunnable runs there; fillData and
     * onPause remove pending posts first, which keeps at most one refresh queued.
     */
    private final Handler refreshHandler = new Handler();
    private static final int VIBE_MILLIS = 30;
    private Vibrator vibe;
    private final long []vibePattern = {0, 100, 100, 100, 100};
    /**
     * One animation instance shared by startBlinking and stopBlinking; onCreate makes it fade in
     * and out without end until cleared.
     */
    private final Animation blinkingAnim = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Language in force when this activity was created; onResume compares it with the stored
     * setting to detect a change.
     */
    private String language = Settings.LANG_EN;
    private Handler tooltipHandler;
    private TooltipWindow tipWindow;
    /**
     * True from lockControls until unlockControls; while set, onBackPressed ignores the back key.
     */
    private boolean lockedWhileIntro = false;
    /**
     * Autosize bounds in sp for the estimate text, stepped by 1 sp in onCreate.
     */
    private static final int AUTO_SIZE_MIN_TEXT_SIZE = 27;
    private static final int AUTO_SIZE_MAX_TEXT_SIZE = 54;
    private static final int BLINKING_DURATION_MILLIS = 200;
    private static final int BLINKING_OFFSET_MILLIS = 100;
    /**
     * The only message code tooltipHandler acts on; messages with other codes are ignored.
     */
    private static final int  MSG_SHOW_NEXT_TOOLTIP = 200;
    private static final int  TOOLTIP_DISPLAY_TIME_MS = BLINKING_DURATION_MILLIS * 20;      // 4 seconds
    /**
     * Posting the next step 100 ms after the display time means the current tooltip has had its
     * full time before the handler dismisses it and shows the next.
     */
    private static final int  TOOLTIP_DELAY_TIME_MS = TOOLTIP_DISPLAY_TIME_MS + 100;        // 4.1 seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reading and reapplying the stored language before super.onCreate and setContentView puts
        // its locale into the resources before the layout and the tooltip strings are loaded.
        Settings settings = new Settings(getBaseContext());
        language = settings.getLanguage();
        settings.setLanguage(language);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        qmTapButton = findViewById(R.id.tap);
        queuelenEditText = findViewById(R.id.queuelen);
        waitingtimeTextView = findViewById(R.id.estimate);
        waitingtimeUnitTextView = findViewById(R.id.estimateUnit);
        cntImageView = findViewById(R.id.cnt);
        statusTextView = findViewById(R.id.status);
        settingsButton = findViewById(R.id.settings);

        // Initialize queue length field
        queuelenEditText.setFocusable(false);
        // The field starts non-focusable; the touch listener below makes it focusable, and with
        // select-all on focus the first digit typed replaces the whole old value. fillQueueLength
        // makes it non-focusable again after each redraw.
        queuelenEditText.setSelectAllOnFocus(true);

        // Initialize blinking animation
        blinkingAnim.setDuration(BLINKING_DURATION_MILLIS);
        blinkingAnim.setStartOffset(BLINKING_OFFSET_MILLIS);
        blinkingAnim.setRepeatMode(Animation.REVERSE);
        blinkingAnim.setRepeatCount(Animation.INFINITE);

        // Initialize autosize of the estimate text
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                waitingtimeTextView, AUTO_SIZE_MIN_TEXT_SIZE, AUTO_SIZE_MAX_TEXT_SIZE,
                1, TypedValue.COMPLEX_UNIT_SP);

        // link OnClickListeners:
        qmTapButton.setOnClickListener(this);
        // Both buttons share onClick, which branches on the view id.
        settingsButton.setOnClickListener(this);

        // setup that touch any View closes the soft keyboard:
        setupOnTouchClose(findViewById(R.id.parentMain));

        // Special handling of touch Listener for EditText: enable focus so that
        // its content can directly be overwritten
        queuelenEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the field itself, which can now take focus
                // and bring up the keyboard.
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        // On Ok hide keyboard and update
        queuelenEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() ==
                        KeyEvent.ACTION_DOWN)) {
                    hideSoftKeyboard();
                    // The text is read into the model before fillData, which would otherwise
                    // overwrite the edit with the model's old length.
                    readQueueLen();
                    fillData();
                }
                // Returning false lets the key continue to the field's default handling.
                return false;
            }
        });

        // A back key release on the field commits its text the same way as Enter.
        queuelenEditText.setBackButtonHandler(this);

        // Tooltips, only activated at first start
        initializeTooltipContent();
        tipWindow = new TooltipWindow(this);

        /*
           TooltipHandler: every message is an indicator to show the next tooltip, if there are
           still some left.
         */
        tooltipHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == MSG_SHOW_NEXT_TOOLTIP) {
                    // One window is reused for every step, so a tooltip still on screen is
                    // dismissed before the next text is set.
                    if(tipWindow.isTooltipShown()) {
                        tipWindow.dismissTooltip();
                    }
                    TooltipContent content = getTtContent();
                    TooltipRelation relation = content.getNext();
                    tipWindow.setText(relation.text);
                    tipWindow.showToolTip(relation.anchor, TOOLTIP_DISPLAY_TIME_MS);

                    // check if we are at the end of tooltip chain or not
                    if (content.hasNext()) {
                        // Controls are relocked at every step, which is harmless since
                        // lockControls only sets the same values again.
                        lockControls();
                        tooltipHandler.sendEmptyMessageDelayed(MSG_SHOW_NEXT_TOOLTIP, TOOLTIP_DELAY_TIME_MS);
                    } else {
                        // finished
                        setIntroShowing(false);
                        unlockControls();
                    }
                }
            }
        };

        // The intro flag lives in QMeterApp, so after recreation, e.g. on rotation, the controls
        // stay locked while the intro is marked as running, and the intro starts again here.
        if(isIntroShowing()) {
            lockControls();
            // The chain restarts after a delay of REFRESH_INTERVAL_MS, that is 1000 ms.
            tooltipHandler.sendEmptyMessageDelayed(MSG_SHOW_NEXT_TOOLTIP, REFRESH_INTERVAL_MS);
        } else {
            // No intro is running, so any step still queued is dropped.
            tooltipHandler.removeMessages(MSG_SHOW_NEXT_TOOLTIP);
            if (!settings.isIntroShown()) {
                // The flag is stored before the chain starts, so an intro cut short by the process
                // ending is not replayed, since the running flag in QMeterApp does not outlive the
                // process.
                settings.setIntroShown(true);
                // start showing sequence by resetting the tooltip content index
                getTtContent().resetCursor();
                // With empty content nothing is locked and the running flag stays unset, so the
                // controls remain usable.
                if (getTtContent().hasNext()) {
                    lockControls();
                    setIntroShowing(true);
                    tooltipHandler.sendEmptyMessageDelayed(MSG_SHOW_NEXT_TOOLTIP, REFRESH_INTERVAL_MS);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // in case settings activity changed language
        String lang = language;
        Settings settings = new Settings(getBaseContext());
        language = settings.getLanguage();
        // If the stored language differs, the activity finishes and starts again from the same
        // intent, so onCreate reapplies the locale and reloads every string.
        if(!lang.equals(language)) {
            finish();
            startActivity(getIntent());
        }
        // Restarts the refresh that onPause stopped, also when the activity was not stopped.
        fillData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onResume both call fillData; since fillData clears pending posts first, the
        // double call still leaves a single refresh queued.
        fillData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the once-per-second refresh while the activity is paused.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated activity runs the intro on its own views, so this one's tooltips stop here.
        tooltipHandler.removeMessages(MSG_SHOW_NEXT_TOOLTIP);
        tipWindow.dismissTooltip();
    }

    @Override
    public void handleBackButton() {
        hideSoftKeyboard();
        readQueueLen();
        fillData();
    }

    @Override
    public void onBackPressed() {
        // During the intro the back key is swallowed, so the activity cannot be left until the
        // tooltip chain finishes.
        if (!lockedWhileIntro) {
            super.onBackPressed();
        } else {
            Log.i("###", "ignoring back button");
        }
    }

    /**
     * Walks the view tree recursively: every view that is not an EditText gets a touch listener
     * that hides the keyboard, commits the field text and redraws. The field itself is skipped, so
     * touching it to edit does not commit. The listener returns false, so buttons and other views
     * still handle the touch as usual.
     */
    private void setupOnTouchClose(View v) {
        if (!(v instanceof EditText)) {
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    readQueueLen();
                    fillData();
                    return false;
                }
            });
        }
        //If a layout container, iterate over children
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View innerView = ((ViewGroup) v).getChildAt(i);
                setupOnTouchClose(innerView);
            }
        }
    }

    /**
     * Disables the four interactive views and sets the flag that onBackPressed checks; calling it
     * again has no further effect.
     */
    private void lockControls() {
        lockedWhileIntro = true;
        qmTapButton.setEnabled(false);
        queuelenEditText.setEnabled(false);
        settingsButton.setEnabled(false);
        waitingtimeTextView.setEnabled(false);
    }

    private void unlockControls() {
        lockedWhileIntro = false;
        qmTapButton.setEnabled(true);
        queuelenEditText.setEnabled(true);
        settingsButton.setEnabled(true);
        waitingtimeTextView.setEnabled(true);
    }

    /**
     * Builds new content on each onCreate, so the anchors are this activity's views; the order of
     * the add calls sets the chain order: field, tap button, estimate, logo. The new content
     * replaces the one held in QMeterApp.
     */
    private void initializeTooltipContent() {
        TooltipContent tc = new TooltipContent();
        tc.add(findViewById(R.id.queuelen), getString(R.string.tt1));
        tc.add(findViewById(R.id.tap), getString(R.string.tt2));
        tc.add(findViewById(R.id.estimate), getString(R.string.tt3));
        tc.add(findViewById(R.id.jalrovoLogo), getString(R.string.tt4));
        setTtContent(tc);
    }


    private void hideSoftKeyboard() {
        // Does nothing when no view has focus or the focused view is not attached to a window.
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Each run calls fillData, which posts this runnable again while the model is in display mode,
     * forming the once-per-second refresh loop.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            fillData();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                // Any language change made in the settings screen is picked up in onResume.
                vibe.vibrate(VIBE_MILLIS);
                startActivity(intent);
                break;
            case R.id.tap:
                // short vibration on a successful tap, pattern otherwise
                if(getQm().tap()) {
                    vibe.vibrate(VIBE_MILLIS);
                    fillData();
                } else {
                    // With repeat index -1 the pattern plays once: no initial wait, then 100 ms
                    // on, 100 off, 100 on, 100 off.
                    vibe.vibrate(vibePattern, -1);
                }
                break;
            default:
                    // for Text views in tooltip, press will remove handler and leads to either
                    // moving to the next tooltip or closing the chain
                    // Clicks that are not from the two buttons are handled here only when they
                    // come from the tooltip text.
                    if(v.getId() == R.id.tooltip_text) {
                        // Dropping the queued auto-advance first keeps a click from being followed
                        // by a second step moments later.
                        tooltipHandler.removeMessages(MSG_SHOW_NEXT_TOOLTIP);
                        if(getTtContent().hasNext()) {
                            tooltipHandler.sendEmptyMessage(MSG_SHOW_NEXT_TOOLTIP);
                        } else {
                            // finished
                            if(tipWindow.isTooltipShown()) {
                                tipWindow.dismissTooltip();
                            }
                            setIntroShowing(false);
                            unlockControls();
                        }
                    }

        }
    }

    private void fillData() {
        // Clearing first keeps at most one refresh pending, however many callers run fillData.
        refreshHandler.removeCallbacks(refreshRunnable);

        // The queue length is counted down first because the estimate and the tap indicator both
        // read the corrected length.
        fillQueueLength();
        fillEstimate();
        fillTapIndicator();

        /**
         * Set the timer to get called every REFRESH_INTERVAL_MS milliseconds
         */
        if(getQm().isDisplayMode()) {
            // Once the queue reaches 0 or the measurements are reset, no repost happens and the
            // loop stops until something else calls fillData.
            refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
        }
    }

    private void fillQueueLength() {
        if(getQm().isDisplayMode()) {
            getQm().correctQueueLen();
        }
        queuelenEditText.setText(Long.toString( getQm().getQueuelen() ));
        // Leaves the field non-focusable after every redraw, so editing again needs a new touch on
        // it.
        queuelenEditText.setFocusable(false);
    }

    private void fillEstimate() {
        // Without two measured intervals no estimate exists and a tilde is shown instead.
        if(getQm().estimateIsValid()) {
            waitingtimeTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            if(getQm().getQueuelen() == 0) {
                waitingtimeTextView.setText("0:00");
                waitingtimeUnitTextView.setText("m:ss");
            } else {
                String tstr = getQm().getEstimateStillToWaitStr();
                waitingtimeTextView.setText(tstr);
                // "0:00" also stands for a negative remainder, when the estimated time has passed:
                // the digits blink and the field shows 0, though the model keeps its length until
                // readQueueLen reads the field back.
                if(tstr.equals("0:00")) {
                    // blinking and remove values
                    startBlinking(waitingtimeTextView);
                    queuelenEditText.setText("0");
                } else {
                    stopBlinking(waitingtimeTextView);
                }

                // The unit label follows the text length: "4:05" has 4 characters and gets m:ss,
                // "12:05" gets mm:ss, "1:02:03" gets h:mm:ss, and anything else, such as
                // "12:02:03" or ">23:59:59", gets hh:mm:ss.
                switch(tstr.length()) {
                    case 4:
                        waitingtimeUnitTextView.setText("m:ss");
                        break;
                    case 5:
                        waitingtimeUnitTextView.setText("mm:ss");
                        break;
                    case 7:
                        waitingtimeUnitTextView.setText("h:mm:ss");
                        break;
                    default:
                        waitingtimeUnitTextView.setText("hh:mm:ss");
                }
            }
        } else {
            waitingtimeTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            waitingtimeTextView.setText("~");
            waitingtimeUnitTextView.setText("m:ss");
        }
    }

    private void fillTapIndicator() {
        // Taps counted since the last measurement reset pick one of four images; 3 and more share
        // the last, and status2 appears only while the countdown runs.
        switch (getQm().getNrRealTaps()) {
            case 0:
                cntImageView.setImageResource(R.drawable.cnt0_bg);
                statusTextView.setText("");
                break;
            case 1:
                cntImageView.setImageResource(R.drawable.cnt1_bg);
                statusTextView.setText(R.string.status1);
                break;
            case 2:
                cntImageView.setImageResource(R.drawable.cnt2_bg);
                statusTextView.setText(R.string.status1);
                break;
            default:
                cntImageView.setImageResource(R.drawable.cnt3_bg);
                if(getQm().isDisplayMode()) {
                    statusTextView.setText(R.string.status2);
                } else {
                    statusTextView.setText("");
                }
        }
    }

    private void readQueueLen() {
        CharSequence txt = queuelenEditText.getText();
        // Empty or non-numeric text becomes 0.
        long n = 0;
        try {
            n = Long.parseLong(txt.toString());
        } catch (NumberFormatException e) {
            n = 0;
        }
        // setQueuelen discards the measurements only when the number changes, so committing
        // unchanged text keeps the estimate.
        getQm().setQueuelen(n);
    }

    private QueueModel getQm() {
        QMeterApp qmApp = (QMeterApp) getApplication();
        return qmApp.getQm();
    }

    private TooltipContent getTtContent() {
        QMeterApp qmApp = (QMeterApp) getApplication();
        return qmApp.getTtContent();
    }

    private void setTtContent(TooltipContent tc) {
        QMeterApp qmApp = (QMeterApp) getApplication();
        qmApp.setTtContent(tc);
    }

    private boolean isIntroShowing() {
        QMeterApp qmApp = (QMeterApp) getApplication();
        return qmApp.isIntroShowing();
    }

    private void setIntroShowing(boolean b) {
        QMeterApp qmApp = (QMeterApp) getApplication();
        qmApp.setIntroShowing(b);
    }

    private void startBlinking(TextView view) {
        // Called on every redraw that shows "0:00", about once per second; the null check keeps
        // the running animation from restarting each time.
        if(view.getAnimation() == null) {
            view.startAnimation(blinkingAnim);
        }
    }

    private void stopBlinking(TextView view) {
        if(view.getAnimation() != null) {
            view.clearAnimation();
        }
    }

    private Button qmTapButton;
    private EditTextWithBackhandling queuelenEditText;
    private TextView waitingtimeTextView;
    private TextView waitingtimeUnitTextView;
    private ImageView cntImageView;
    private TextView statusTextView;
    private ImageButton settingsButton;
}
