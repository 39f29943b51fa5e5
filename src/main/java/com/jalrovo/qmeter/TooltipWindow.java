/*
 * Shows text from an inflated tooltip layout in a single reused PopupWindow, positioned against an
 * anchor view and dismissed after a delay by a Handler message. setText fills the same content
 * view each time, so it should run before showToolTip. showToolTip sets up the window, measures
 * the content, computes its screen position, shows it and schedules the dismiss. dismissTooltip
 * and isTooltipShown let callers close or query the window before the delay runs out.
 */
package com.jalrovo.qmeter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TooltipWindow {

  private static final int MSG_DISMISS_TOOLTIP = 100;

  private final PopupWindow tipWindow;
  private final View contentView;

  /**
   * A Handler built without a Looper binds to the creating thread's Looper, so this object must be
   * created on a thread that has one. The dismiss message only closes the window if it is still
   * showing.
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MSG_DISMISS_TOOLTIP)
        if (tipWindow != null && tipWindow.isShowing())
          tipWindow.dismiss();
    }

  };

  public TooltipWindow(Context context) {
    tipWindow = new PopupWindow(context);
    contentView = View.inflate(context, R.layout.tooltip_layout, null);
  }

  public void setText(String text) {
    TextView tv = contentView.findViewById(R.id.tooltip_text);
    tv.setText(text);
  }

  public void showToolTip(View anchor, int duration) {
    tipWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    tipWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    tipWindow.setOutsideTouchable(false);
    setPopupWindowTouchModal(tipWindow, false);
    tipWindow.setTouchable(true);
    tipWindow.setFocusable(true);
    tipWindow.setBackgroundDrawable(null);
    tipWindow.setContentView(contentView);

    int[] location = new int[2];
    anchor.getLocationOnScreen(location);
    // Anchor bounds in screen coordinates, matching the coordinates showAtLocation uses.
    Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
      + anchor.getHeight());

    // The content is measured before showing so its size is known for placement.
    contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

    int contentViewHeight = contentView.getMeasuredHeight();
    int contentViewWidth = contentView.getMeasuredWidth();

    // Places the popup's right edge at the anchor's left and aligns the two bottoms: anchor left
    // 300 and bottom 500 with content 200x80 gives x 100 and y 420.
    int xPos = anchorRect.left - contentViewWidth;
    int yPos = anchorRect.bottom - contentViewHeight;

    tipWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    // Duration is in milliseconds. An earlier tooltip's pending dismiss would close this one early.
    handler.removeMessages(MSG_DISMISS_TOOLTIP);
    handler.sendEmptyMessageDelayed(MSG_DISMISS_TOOLTIP, duration);
  }

  public boolean isTooltipShown() {
    return tipWindow != null && tipWindow.isShowing();
  }

  public void dismissTooltip() {
    if (tipWindow != null && tipWindow.isShowing())
      tipWindow.dismiss();
  }

  /**
   * Calls PopupWindow's non-public setTouchModal by reflection; a null window is skipped, and any
   * failure is printed and ignored, leaving the default behaviour.
   */
  private static void setPopupWindowTouchModal(PopupWindow popupWindow, boolean touchModal) {
    if (null == popupWindow) {
      return;
    }
    Method method;
    try {
      method = PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
      method.setAccessible(true);
      method.invoke(popupWindow, touchModal);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
