/*
 * Callback that the edit field calls when the back key is released.
 */
package com.jalrovo.qmeter;

public interface BackButtonHandler {
    public void handleBackButton();
}
