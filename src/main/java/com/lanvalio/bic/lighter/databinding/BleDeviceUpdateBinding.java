/*
 * Typed access to the views of the device update screen: a coordinator root with a container
 * holding an image, title, help text and avatar, a progress view in its own container, and a
 * location permission view. bind() checks each required child in a fixed order and throws on the
 * first missing one, naming it by resource; the root itself serves as the update root, so it needs
 * no lookup. inflate() creates the tree from the layout and passes it to bind().
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.view.BleLocationPermission;
import com.lanvalio.bic.lighter.view.TextViewAutoSizing;

public final class BleDeviceUpdateBinding implements ViewBinding {

  @NonNull

  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView bleDeviceUpdateImage;

  /**
   * Equal to the root view itself, not a child found by id.
   */
  @NonNull
  public final CoordinatorLayout bleDeviceUpdateRoot;

  @NonNull
  public final ConstraintLayout deviceUpdateContainer;

  @NonNull
  public final TextView deviceUpdateHelp;

  @NonNull
  public final ImageView deviceUpdateHelpAvatar;

  /**
   * App-specific view type; the lookup is generic, so a view of another class under this id fails
   * with ClassCastException at the assignment.
   */
  @NonNull
  public final BleLocationPermission deviceUpdateLocationPermission;

  @NonNull
  public final ImageView deviceUpdateProgress;

  @NonNull
  public final RelativeLayout deviceUpdateProgressContainer;

  @NonNull
  public final TextViewAutoSizing deviceUpdateTitle;

  private BleDeviceUpdateBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView bleDeviceUpdateImage, @NonNull CoordinatorLayout bleDeviceUpdateRoot,
      @NonNull ConstraintLayout deviceUpdateContainer, @NonNull TextView deviceUpdateHelp,
      @NonNull ImageView deviceUpdateHelpAvatar,
      @NonNull BleLocationPermission deviceUpdateLocationPermission,
      @NonNull ImageView deviceUpdateProgress,
      @NonNull RelativeLayout deviceUpdateProgressContainer,
      @NonNull TextViewAutoSizing deviceUpdateTitle) {
    this.rootView = rootView;
    this.bleDeviceUpdateImage = bleDeviceUpdateImage;
    this.bleDeviceUpdateRoot = bleDeviceUpdateRoot;
    this.deviceUpdateContainer = deviceUpdateContainer;
    this.deviceUpdateHelp = deviceUpdateHelp;
    this.deviceUpdateHelpAvatar = deviceUpdateHelpAvatar;
    this.deviceUpdateLocationPermission = deviceUpdateLocationPermission;
    this.deviceUpdateProgress = deviceUpdateProgress;
    this.deviceUpdateProgressContainer = deviceUpdateProgressContainer;
    this.deviceUpdateTitle = deviceUpdateTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BleDeviceUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the view stays detached and the root's XML layout parameters are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BleDeviceUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate() returns the layout's own root rather than the parent,
    // which bind() needs; attaching is done by hand below.
    View root = inflater.inflate(R.layout.ble_device_update, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BleDeviceUpdateBinding bind(@NonNull View rootView) {
    int id;
    // id holds the id of the last lookup tried, so after a break it names the missing view.
    missingId: {
      id = R.id.ble_device_update_image;
      ImageView bleDeviceUpdateImage = ViewBindings.findChildViewById(rootView, id);
      if (bleDeviceUpdateImage == null) {
        break missingId;
      }

      // No check needed: this is the root itself, cast to its declared type, and a root of any
      // other class fails here.
      CoordinatorLayout bleDeviceUpdateRoot = (CoordinatorLayout) rootView;

      id = R.id.device_update_container;
      ConstraintLayout deviceUpdateContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceUpdateContainer == null) {
        break missingId;
      }

      id = R.id.device_update_help;
      TextView deviceUpdateHelp = ViewBindings.findChildViewById(rootView, id);
      if (deviceUpdateHelp == null) {
        break missingId;
      }

      id = R.id.device_update_help_avatar;
      ImageView deviceUpdateHelpAvatar = ViewBindings.findChildViewById(rootView, id);
      if (deviceUpdateHelpAvatar == null) {
        break missingId;
      }

      id = R.id.device_update_location_permission;
      BleLocationPermission deviceUpdateLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (deviceUpdateLocationPermission == null) {
        break missingId;
      }

      id = R.id.device_update_progress;
      ImageView deviceUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (deviceUpdateProgress == null) {
        break missingId;
      }

      id = R.id.device_update_progress_container;
      RelativeLayout deviceUpdateProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceUpdateProgressContainer == null) {
        break missingId;
      }

      id = R.id.device_update_title;
      TextViewAutoSizing deviceUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceUpdateTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so each @NonNull field gets a real view.
      return new BleDeviceUpdateBinding((CoordinatorLayout) rootView, bleDeviceUpdateImage,
          bleDeviceUpdateRoot, deviceUpdateContainer, deviceUpdateHelp, deviceUpdateHelpAvatar,
          deviceUpdateLocationPermission, deviceUpdateProgress, deviceUpdateProgressContainer,
          deviceUpdateTitle);
    }
    // Turns the numeric id into its full resource name, with package and type prefix, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, and no binding object is created.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
