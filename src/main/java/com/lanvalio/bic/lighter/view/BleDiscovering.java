/*
 * A bottom sheet for Bluetooth discovery or connection, with a title, a help line and an animated
 * image, which the user cannot hide. The device name, Bluetooth state and discovery mode together
 * decide the help text and the animation in bindViews. The name and Bluetooth setters rebind at
 * once using the current expansion. setForDeviceDiscovering takes effect only at the next bind.
 */
package com.lanvalio.bic.lighter.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lanvalio.appkit.view.UIBottomSheet;
import com.lanvalio.bic.lighter.R;

public class BleDiscovering extends UIBottomSheet {
  private final TextView mTitle;
  private final TextView mHelp;
  private final ImageView mAnimated;

  private String mDevName = null;
  private boolean mBtEnabled = true;
  private boolean mForDiscovering = true;

  public BleDiscovering(Context context) {
    this(context, null);
  }

  public BleDiscovering(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BleDiscovering(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater.from(context).inflate(R.layout.ble_discovering, this, true);
    mTitle = findViewById(R.id.ble_discovering_title);
    mHelp = findViewById(R.id.ble_discovering_help);
    mAnimated = findViewById(R.id.ble_discovering_animation);
    setUserHideable(false);
  }

  public BleDiscovering setTitle(int titleId) {
    mTitle.setText(titleId);
    return this;
  }

  public BleDiscovering setTitle(int fmtId, Object... fmtArgs) {
    // The format string resource is filled with the arguments through Context.getString.
    return setTitle(getContext().getString(fmtId, fmtArgs));
  }

  public BleDiscovering setTitle(String title) {
    mTitle.setText(title);
    return this;
  }

  public BleDiscovering setDeviceName(String devName) {
    mDevName = devName;
    bindViews(isExpanded());
    return this;
  }

  public BleDiscovering setBtAdapterEnabled(boolean enabled) {
    mBtEnabled = enabled;
    bindViews(isExpanded());
    return this;
  }

  public BleDiscovering setForDeviceDiscovering(boolean enabled) {
    mForDiscovering = enabled;
    return this;
  }

  @Override
  public void expand() {
    // isExpanded may still be false here, so true is passed to start the animation before the
    // sheet expands.
    bindViews(true);
    super.expand();
  }

  private void bindViews(boolean expanded) {
    // The enabled flag can change which drawable a state-based image shows, so the current
    // drawable is read after it is set.
    mAnimated.setEnabled(mBtEnabled);
    final Drawable current = mAnimated.getDrawable().getCurrent();
    if (current instanceof Animatable) {
      if (expanded) {
        ((Animatable) current).start();
      } else {
        ((Animatable) current).stop();
      }
    }

    final String fmtString;
    // The help text follows these rules. With Bluetooth off it shows the deactivated message. With
    // Bluetooth on and a non-empty name it shows the discovering or connecting format filled with
    // that name. Otherwise it is empty.
    if (mBtEnabled) {
      if (mDevName != null && !mDevName.isEmpty()) {
        final int fmt = mForDiscovering
          ? R.string.BLE_DEVICE_DISCOVERING_BIC_FMT
          : R.string.BLE_DEVICE_CONNECTING_FMT;
        fmtString = getContext().getString(fmt, mDevName);
      } else {
        fmtString = "";
      }
    } else {
      fmtString = getContext().getString(R.string.BLE_DEACTIVATED_BOTTOM);
    }
    mHelp.setText(fmtString);
  }
}
