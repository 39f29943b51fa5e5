/*
 * Immutable pairing of an anchor view with the tooltip text for it.
 */
package com.jalrovo.qmeter;

import android.view.View;

public class TooltipRelation {

  public final View anchor;
  public final String text;

  public TooltipRelation(View anchor, String text) {
    this.anchor = anchor;
    this.text = text;
  }

}
