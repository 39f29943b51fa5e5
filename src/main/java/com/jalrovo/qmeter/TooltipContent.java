/*
 * Stores anchor and text tooltip pairs in insertion order, with a cursor so callers can step
 * through them once, using hasNext before getNext and resetCursor to restart.
 */
package com.jalrovo.qmeter;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TooltipContent {

  private final List<TooltipRelation> tooltips = new ArrayList<>();
  private int cursor = 0;

  public void add(View anchor, String text) {
    tooltips.add(new TooltipRelation(anchor, text));
  }

  private TooltipRelation get(int i) {
    return tooltips.get(i);
  }

  public void resetCursor() {
    cursor = 0;
  }

  public TooltipRelation getNext() {
    // Calling this past the end throws IndexOutOfBoundsException from the list.
    return get(cursor++);
  }

  public boolean hasNext() {
    return cursor < tooltips.size();
  }

}
