/*
 * Binds the lighter_data_collect layout, whose root is a CoordinatorLayout, to typed fields. These
 * include custom views from the app's view package and a nested binding built from one child view.
 * inflate builds the tree and calls bind. bind finds nine children by ID, casts the root, and
 * passes one child to ProgressIndeterminateHorizontalBinding.bind before constructing the
 * instance. Any absent child stops binding with an exception naming its ID, and no partial binding
 * is returned.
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
import com.lanvalio.bic.lighter.view.BleDiscovering;
import com.lanvalio.bic.lighter.view.BleLocationPermission;
import com.lanvalio.bic.lighter.view.TextViewAutoSizing;

/**
 * rootView and lighterDataCollectRoot are typed as CoordinatorLayout, so getRoot narrows the
 * ViewBinding return type to match.
 */
public final class LighterDataCollectBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView lighterDataCollectHelp;

  @NonNull
  public final ImageView lighterDataCollectProgress;

  @NonNull
  public final RelativeLayout lighterDataCollectProgressContainer;

  @NonNull
  public final CoordinatorLayout lighterDataCollectRoot;

  /**
   * TextViewAutoSizing and the two Ble views below come from the app's view package. bind only
   * finds and casts them, so their behaviour lives in their own classes.
   */
  @NonNull
  public final TextViewAutoSizing lighterDataCollectTitle;

  @NonNull
  public final ConstraintLayout lighterDataCollectionContainer;

  @NonNull
  public final BleDiscovering lighterDataCollectionDiscovering;

  @NonNull
  public final BleLocationPermission lighterDataCollectionLocationPermission;

  @NonNull
  public final ImageView lighterImage;

  /**
   * Not a view but a second binding object, built from the view found under
   * progress_indeterminate_horizontal.
   */
  @NonNull
  public final ProgressIndeterminateHorizontalBinding progressIndeterminateHorizontal;

  private LighterDataCollectBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView lighterDataCollectHelp, @NonNull ImageView lighterDataCollectProgress,
      @NonNull RelativeLayout lighterDataCollectProgressContainer,
      @NonNull CoordinatorLayout lighterDataCollectRoot,
      @NonNull TextViewAutoSizing lighterDataCollectTitle,
      @NonNull ConstraintLayout lighterDataCollectionContainer,
      @NonNull BleDiscovering lighterDataCollectionDiscovering,
      @NonNull BleLocationPermission lighterDataCollectionLocationPermission,
      @NonNull ImageView lighterImage,
      @NonNull ProgressIndeterminateHorizontalBinding progressIndeterminateHorizontal) {
    this.rootView = rootView;
    this.lighterDataCollectHelp = lighterDataCollectHelp;
    this.lighterDataCollectProgress = lighterDataCollectProgress;
    this.lighterDataCollectProgressContainer = lighterDataCollectProgressContainer;
    this.lighterDataCollectRoot = lighterDataCollectRoot;
    this.lighterDataCollectTitle = lighterDataCollectTitle;
    this.lighterDataCollectionContainer = lighterDataCollectionContainer;
    this.lighterDataCollectionDiscovering = lighterDataCollectionDiscovering;
    this.lighterDataCollectionLocationPermission = lighterDataCollectionLocationPermission;
    this.lighterImage = lighterImage;
    this.progressIndeterminateHorizontal = progressIndeterminateHorizontal;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LighterDataCollectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LighterDataCollectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and then added by hand, so the same bind call runs whether
    // or not it is attached. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.lighter_data_collect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LighterDataCollectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.lighter_data_collect_help;
      TextView lighterDataCollectHelp = ViewBindings.findChildViewById(rootView, id);
      if (lighterDataCollectHelp == null) {
        break missingId;
      }

      id = R.id.lighter_data_collect_progress;
      ImageView lighterDataCollectProgress = ViewBindings.findChildViewById(rootView, id);
      if (lighterDataCollectProgress == null) {
        break missingId;
      }

      id = R.id.lighter_data_collect_progress_container;
      RelativeLayout lighterDataCollectProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (lighterDataCollectProgressContainer == null) {
        break missingId;
      }

      // If the lighter_data_collect root is ever a different type, bind throws ClassCastException
      // here.
      CoordinatorLayout lighterDataCollectRoot = (CoordinatorLayout) rootView;

      id = R.id.lighter_data_collect_title;
      // findChildViewById casts to the variable's type, so a view with this ID that is not a
      // TextViewAutoSizing fails with ClassCastException rather than the missing-view error.
      TextViewAutoSizing lighterDataCollectTitle = ViewBindings.findChildViewById(rootView, id);
      if (lighterDataCollectTitle == null) {
        break missingId;
      }

      id = R.id.lighter_data_collection_container;
      ConstraintLayout lighterDataCollectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (lighterDataCollectionContainer == null) {
        break missingId;
      }

      id = R.id.lighter_data_collection_discovering;
      BleDiscovering lighterDataCollectionDiscovering = ViewBindings.findChildViewById(rootView, id);
      if (lighterDataCollectionDiscovering == null) {
        break missingId;
      }

      id = R.id.lighter_data_collection_location_permission;
      BleLocationPermission lighterDataCollectionLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (lighterDataCollectionLocationPermission == null) {
        break missingId;
      }

      id = R.id.lighterImage;
      ImageView lighterImage = ViewBindings.findChildViewById(rootView, id);
      if (lighterImage == null) {
        break missingId;
      }

      id = R.id.progress_indeterminate_horizontal;
      // Kept as a plain View because the nested binding does its own typing. The null check here
      // still reports this layout's ID if the view is absent.
      View progressIndeterminateHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (progressIndeterminateHorizontal == null) {
        break missingId;
      }
      // Any exception from the nested bind propagates out of this method unchanged, since nothing
      // here catches it.
      ProgressIndeterminateHorizontalBinding binding_progressIndeterminateHorizontal = ProgressIndeterminateHorizontalBinding.bind(progressIndeterminateHorizontal);

      return new LighterDataCollectBinding((CoordinatorLayout) rootView, lighterDataCollectHelp,
          lighterDataCollectProgress, lighterDataCollectProgressContainer, lighterDataCollectRoot,
          lighterDataCollectTitle, lighterDataCollectionContainer, lighterDataCollectionDiscovering,
          lighterDataCollectionLocationPermission, lighterImage, binding_progressIndeterminateHorizontal);
    }
    // Example: if lighter_data_collection_discovering is absent, the five earlier lookups succeed,
    // id holds R.id.lighter_data_collection_discovering at the break, and the later lookups never
    // run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
