/*
 * Typed access to the views of one Bluetooth device list entry: a name label, a blink button and
 * two animation views under a ConstraintLayout root. inflate() creates the view tree and bind()
 * looks up the four children in turn, stopping at the first missing one and throwing with that
 * view's resource name. All fields are final and set once, so a binding stays tied to the views it
 * was built from.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.bic.lighter.R;

public final class BleDeviceEntryBinding implements ViewBinding {

  /**
   * Kept private; callers reach the root through getRoot().
   */
  @NonNull

  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView bleDeviceEntryBlinkAnimation;

  @NonNull
  public final TextView bleDeviceEntryBlinkBtn;

  @NonNull
  public final ImageView bleDeviceEntryConnectingAnimation;

  @NonNull
  public final TextView bleDeviceEntryName;

  private BleDeviceEntryBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView bleDeviceEntryBlinkAnimation,
      @NonNull TextView bleDeviceEntryBlinkBtn,
      @NonNull ImageView bleDeviceEntryConnectingAnimation, @NonNull TextView bleDeviceEntryName) {
    this.rootView = rootView;
    this.bleDeviceEntryBlinkAnimation = bleDeviceEntryBlinkAnimation;
    this.bleDeviceEntryBlinkBtn = bleDeviceEntryBlinkBtn;
    this.bleDeviceEntryConnectingAnimation = bleDeviceEntryConnectingAnimation;
    this.bleDeviceEntryName = bleDeviceEntryName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BleDeviceEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from the XML are not turned into layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BleDeviceEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the view is added to it below only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.ble_device_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BleDeviceEntryBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: a failed lookup breaks out with id still holding the missing view's id, and
    // the code after the block turns it into a readable name.
    missingId: {
      id = R.id.ble_device_entry_blink_animation;
      LottieAnimationView bleDeviceEntryBlinkAnimation = ViewBindings.findChildViewById(rootView, id);
      if (bleDeviceEntryBlinkAnimation == null) {
        break missingId;
      }

      // Lookups run in field order, so when several views are missing, the message names the first
      // of them.
      id = R.id.ble_device_entry_blink_btn;
      TextView bleDeviceEntryBlinkBtn = ViewBindings.findChildViewById(rootView, id);
      if (bleDeviceEntryBlinkBtn == null) {
        break missingId;
      }

      id = R.id.ble_device_entry_connecting_animation;
      ImageView bleDeviceEntryConnectingAnimation = ViewBindings.findChildViewById(rootView, id);
      if (bleDeviceEntryConnectingAnimation == null) {
        break missingId;
      }

      id = R.id.ble_device_entry_name;
      TextView bleDeviceEntryName = ViewBindings.findChildViewById(rootView, id);
      if (bleDeviceEntryName == null) {
        break missingId;
      }

      // The root gets no lookup and is cast as is; it must be a ConstraintLayout.
      return new BleDeviceEntryBinding((ConstraintLayout) rootView, bleDeviceEntryBlinkAnimation,
          bleDeviceEntryBlinkBtn, bleDeviceEntryConnectingAnimation, bleDeviceEntryName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
