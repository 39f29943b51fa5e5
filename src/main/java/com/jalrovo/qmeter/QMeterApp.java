package com.jalrovo.qmeter;

import android.app.Application;

/**
 * State lives only as long as the process and is not saved. ttContent stays null until
 * MainActivity.onCreate sets it.
 */
public class QMeterApp extends Application {
    // holds 1. model 2. tooltip content and 3. intro showing flag
    // across activity recreation, e.g. on rotation

    private final QueueModel qm = new QueueModel();
    private TooltipContent ttContent;
    private boolean introShowing;

    public QueueModel getQm() {
        return this.qm;
    }

    public void setTtContent(TooltipContent content) {
        this.ttContent = content;
    }

    public TooltipContent getTtContent() {
        return ttContent;
    }

    public boolean isIntroShowing() {
        return introShowing;
    }

    public void setIntroShowing(boolean introShowing) {
        this.introShowing = introShowing;
    }
}
