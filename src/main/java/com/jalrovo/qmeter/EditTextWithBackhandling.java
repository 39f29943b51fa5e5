/*
 * Edit text that, before the input method sees a key, calls a registered callback on each back key
 * release and then passes the event on unchanged.
 */
package com.jalrovo.qmeter;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class EditTextWithBackhandling extends AppCompatEditText {
    private BackButtonHandler bbHandler = null;
    public EditTextWithBackhandling(Context context) {
        super(context);
    }

    public EditTextWithBackhandling(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithBackhandling(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackButtonHandler(BackButtonHandler bbh) {
        this.bbHandler = bbh;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            // Only the release fires, so one back press gives one callback rather than one for
            // down and one for up; with no handler set the key gets default handling only.
            if(event.getAction() == KeyEvent.ACTION_UP && bbHandler != null) {
                bbHandler.handleBackButton();
            }
        }
        // The event is never consumed here, so the input method and the default back handling
        // still receive it.
        return super.dispatchKeyEventPreIme(event);
    }
}
