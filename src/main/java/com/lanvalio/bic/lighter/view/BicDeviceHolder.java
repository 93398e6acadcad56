/*
 * Holds one device row: a name label, a blink button, a Lottie blink animation and a connecting
 * image animation. bind renders a BicDeviceWrapper and keeps it in mTag, and click handling reads
 * mTag back. bindBlink maps the wrapper's blink state to exactly one visible control and the row's
 * selected flag.
 */
package com.lanvalio.bic.lighter.view;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;

class BicDeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  private final TextView mName;
  private final View mBlinkBtn;
  private final LottieAnimationView mBlinkAnimation;
  private final ImageView mConnectingAnimation;
  private final BicDeviceEntryListener mListener;

  /**
   * The wrapper from the latest bind, cast back on click. It is null before the first bind.
   */
  private Object mTag = null;

  /**
   * Both the blink button and the name route their clicks to onClick, which tells them apart by
   * view id.
   */
  BicDeviceHolder(final View itemView, BicDeviceEntryListener l) {
    super(itemView);
    mName = itemView.findViewById(R.id.ble_device_entry_name);
    mBlinkBtn = itemView.findViewById(R.id.ble_device_entry_blink_btn);
    mBlinkAnimation = itemView.findViewById(R.id.ble_device_entry_blink_animation);
    mConnectingAnimation = itemView.findViewById(R.id.ble_device_entry_connecting_animation);
    mBlinkBtn.setOnClickListener(this);
    mName.setOnClickListener(this);
    mListener = l;
  }

  void bind(@NonNull BicDeviceWrapper d) {
    final String name = d.isMegaLighter()
        ? itemView.getContext().getString(R.string.MEGA_LIGHTER_DEVICE_NAME)
        : itemView.getContext().getString(R.string.LIGHTER_DEVICE_NAME);
    // The device-type label and the pretty address are joined with a single space.
    final String n = String.format("%s %s", name, d.getAddressPretty());
    mName.setText(n);
    bindBlink(d);
    // Stored after bindBlink, so the click handlers always see the wrapper that was rendered last.
    mTag = d;
  }

  void stopAnimations() {
    // Puts back the connecting drawable and enables the view. This replaces whatever drawable the
    // image held.
    mConnectingAnimation.setImageResource(R.drawable.ic_bluetooth_connecting);
    mConnectingAnimation.setEnabled(true);
    mBlinkAnimation.cancelAnimation();
  }

  @Override
  public void onClick(View view) {
    // With no listener, all clicks are ignored.
    if (mListener == null) {
      return;
    }

    final int id = view.getId();
    if (id == R.id.ble_device_entry_blink_btn) {
      handleBlink();
    } else if (id == R.id.ble_device_entry_name) {
      mListener.onSelected(view, (BicDeviceWrapper) mTag);
    }
  }

  private void handleBlink() {
    final BicDeviceWrapper d = (BicDeviceWrapper) mTag;
    // The row is redrawn only when the listener returns true, and it uses the blink state the
    // wrapper has at that moment.
    if (mListener.onBlink(mBlinkBtn, d)) {
      bindBlink(d);
    }
  }

  private void bindBlink(@NonNull BicDeviceWrapper d) {
    // getCurrent resolves a container drawable to the one actually shown, and that drawable is the
    // one started or stopped below.
    Drawable current = mConnectingAnimation.getDrawable().getCurrent();
    switch (d.getBlinkState()) {
      // Connecting shows the connecting animation and started plays the blink animation. Any
      // other value shows the blink button. The row is selected only in those two states.
      case BicDeviceWrapper.BLINK_STATE_CONNECTING:
        mBlinkAnimation.cancelAnimation();
        mBlinkAnimation.setVisibility(View.INVISIBLE);
        mBlinkBtn.setVisibility(View.INVISIBLE);
        mConnectingAnimation.setVisibility(View.VISIBLE);
        if (current instanceof Animatable) {
          ((Animatable) current).start();
        }
        itemView.setSelected(true);
        break;
      case BicDeviceWrapper.BLINK_STATE_STARTED:
        mBlinkBtn.setVisibility(View.INVISIBLE);
        mConnectingAnimation.setVisibility(View.INVISIBLE);
        if (current instanceof Animatable) {
          ((Animatable) current).stop();
        }
        mBlinkAnimation.setVisibility(View.VISIBLE);
        mBlinkAnimation.playAnimation();
        itemView.setSelected(true);
        break;
      default:
        mBlinkAnimation.setVisibility(View.INVISIBLE);
        mBlinkAnimation.cancelAnimation();
        mConnectingAnimation.setVisibility(View.INVISIBLE);
        if (current instanceof Animatable) {
          ((Animatable) current).stop();
        }
        mBlinkBtn.setVisibility(View.VISIBLE);
        itemView.setSelected(false);
        break;
    }
  }
}
