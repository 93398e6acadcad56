/*
 * Binds the lighter_pairing layout, rooted in a CoordinatorLayout, to typed fields. They cover an
 * ImageView, a ConstraintLayout container, a RecyclerView with a NestedScrollView and a TextView
 * divider, a BleDiscovering and a BleLocationPermission view, and a Toolbar. inflate builds the
 * tree and calls bind. bind resolves the eight children by ID, casts the root, and builds the
 * instance only if none is missing.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.view.BleDiscovering;
import com.lanvalio.bic.lighter.view.BleLocationPermission;

public final class LighterPairingBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView lighterPairingBg;

  @NonNull
  public final ConstraintLayout lighterPairingContainer;

  @NonNull
  public final TextView lighterPairingDevicesDivider;

  /**
   * Only located here; nothing in this class configures it, so any adapter or layout manager comes
   * from the layout XML or the caller.
   */
  @NonNull
  public final RecyclerView lighterPairingDevicesRecycler;

  @NonNull
  public final NestedScrollView lighterPairingDevicesScrollview;

  @NonNull
  public final BleDiscovering lighterPairingDiscovering;

  @NonNull
  public final BleLocationPermission lighterPairingLocationPermission;

  /**
   * Same object as rootView, cast to CoordinatorLayout in bind.
   */
  @NonNull
  public final CoordinatorLayout lighterPairingRoot;

  /**
   * Shares its name and type with LighterInfoBinding's field because both layouts use
   * R.id.toolbar; each binding searches only its own tree.
   */
  @NonNull
  public final Toolbar toolbar;

  private LighterPairingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView lighterPairingBg, @NonNull ConstraintLayout lighterPairingContainer,
      @NonNull TextView lighterPairingDevicesDivider, @NonNull RecyclerView lighterPairingDevicesRecycler,
      @NonNull NestedScrollView lighterPairingDevicesScrollview,
      @NonNull BleDiscovering lighterPairingDiscovering,
      @NonNull BleLocationPermission lighterPairingLocationPermission,
      @NonNull CoordinatorLayout lighterPairingRoot, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.lighterPairingBg = lighterPairingBg;
    this.lighterPairingContainer = lighterPairingContainer;
    this.lighterPairingDevicesDivider = lighterPairingDevicesDivider;
    this.lighterPairingDevicesRecycler = lighterPairingDevicesRecycler;
    this.lighterPairingDevicesScrollview = lighterPairingDevicesScrollview;
    this.lighterPairingDiscovering = lighterPairingDiscovering;
    this.lighterPairingLocationPermission = lighterPairingLocationPermission;
    this.lighterPairingRoot = lighterPairingRoot;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LighterPairingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so root layout params that need a container are not applied until
    // the caller adds getRoot() somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LighterPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so bind always receives the layout root itself. With true,
    // inflate would return parent instead, and bind would cast and search the wrong view.
    View root = inflater.inflate(R.layout.lighter_pairing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LighterPairingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run bg, container, divider, recycler, scrollview, discovering and location
    // permission, then the root cast, then toolbar. The first null ends the block.
    missingId: {
      id = R.id.lighter_pairing_bg;
      ImageView lighterPairingBg = ViewBindings.findChildViewById(rootView, id);
      if (lighterPairingBg == null) {
        break missingId;
      }

      id = R.id.lighter_pairing_container;
      ConstraintLayout lighterPairingContainer = ViewBindings.findChildViewById(rootView, id);
      if (lighterPairingContainer == null) {
        break missingId;
      }

      id = R.id.lighter_pairing_devices_divider;
      TextView lighterPairingDevicesDivider = ViewBindings.findChildViewById(rootView, id);
      if (lighterPairingDevicesDivider == null) {
        break missingId;
      }

      id = R.id.lighter_pairing_devices_recycler;
      RecyclerView lighterPairingDevicesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (lighterPairingDevicesRecycler == null) {
        break missingId;
      }

      id = R.id.lighter_pairing_devices_scrollview;
      NestedScrollView lighterPairingDevicesScrollview = ViewBindings.findChildViewById(rootView, id);
      if (lighterPairingDevicesScrollview == null) {
        break missingId;
      }

      id = R.id.lighter_pairing_discovering;
      // A view under this ID that is not a BleDiscovering fails with ClassCastException at this
      // assignment rather than reaching the null check.
      BleDiscovering lighterPairingDiscovering = ViewBindings.findChildViewById(rootView, id);
      if (lighterPairingDiscovering == null) {
        break missingId;
      }

      id = R.id.lighter_pairing_location_permission;
      BleLocationPermission lighterPairingLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (lighterPairingLocationPermission == null) {
        break missingId;
      }

      // Although placed mid-sequence, the cast still requires the root to be a CoordinatorLayout,
      // and it throws before the toolbar lookup if it is not.
      CoordinatorLayout lighterPairingRoot = (CoordinatorLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new LighterPairingBinding((CoordinatorLayout) rootView, lighterPairingBg,
          lighterPairingContainer, lighterPairingDevicesDivider, lighterPairingDevicesRecycler,
          lighterPairingDevicesScrollview, lighterPairingDiscovering,
          lighterPairingLocationPermission, lighterPairingRoot, toolbar);
    }
    // Example: if the recycler is absent, id stays R.id.lighter_pairing_devices_recycler after
    // three successful lookups, and getResourceName builds the message from it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
