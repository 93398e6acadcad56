/*
 * A listener base with do-nothing defaults, so row listeners override only the events they need.
 */
package com.lanvalio.bic.lighter.view;

import android.view.View;

import androidx.annotation.NonNull;

import com.lanvalio.appkit.view.UIListItemListener;
import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;

public abstract class BicDeviceEntryListener extends UIListItemListener {
  @Override
  public void onClick(View view) { }

  @Override
  public boolean onLongClick(View view) {
    // Returning false leaves the long click unconsumed.
    return false;
  }

  /**
   * The result tells the holder whether to redraw the blink controls, and false by default means
   * no redraw.
   */
  public boolean onBlink(View view, BicDeviceWrapper d) {
    return false;
  }

  public void onSelected(View view, @NonNull BicDeviceWrapper d) { }
}
