/*
 * Holds typed references to the views of the ble_discovering layout so callers skip repeated
 * lookups. Both inflate overloads build the view tree and pass its root to bind, which finds every
 * required child by ID and returns an immutable instance. bind also accepts a tree inflated
 * elsewhere. A missing child stops binding with an exception naming it.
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

import com.lanvalio.bic.lighter.R;

public final class BleDiscoveringBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bleDiscoveringAnimation;

  @NonNull
  public final TextView bleDiscoveringHelp;

  @NonNull
  public final ConstraintLayout bleDiscoveringRoot;

  @NonNull
  public final TextView bleDiscoveringTitle;

  private BleDiscoveringBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView bleDiscoveringAnimation, @NonNull TextView bleDiscoveringHelp,
      @NonNull ConstraintLayout bleDiscoveringRoot, @NonNull TextView bleDiscoveringTitle) {
    this.rootView = rootView;
    this.bleDiscoveringAnimation = bleDiscoveringAnimation;
    this.bleDiscoveringHelp = bleDiscoveringHelp;
    this.bleDiscoveringRoot = bleDiscoveringRoot;
    this.bleDiscoveringTitle = bleDiscoveringTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BleDiscoveringBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BleDiscoveringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets parent supply layout params. Attaching is done
    // by hand afterwards, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.ble_discovering, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BleDiscoveringBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every lookup, so when a null result breaks out of this block it still
    // holds the ID that failed.
    missingId: {
      id = R.id.ble_discovering_animation;
      ImageView bleDiscoveringAnimation = ViewBindings.findChildViewById(rootView, id);
      if (bleDiscoveringAnimation == null) {
        break missingId;
      }

      id = R.id.ble_discovering_help;
      TextView bleDiscoveringHelp = ViewBindings.findChildViewById(rootView, id);
      if (bleDiscoveringHelp == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout, otherwise this cast throws ClassCastException
      // instead of the missing-view error.
      ConstraintLayout bleDiscoveringRoot = (ConstraintLayout) rootView;

      id = R.id.ble_discovering_title;
      TextView bleDiscoveringTitle = ViewBindings.findChildViewById(rootView, id);
      if (bleDiscoveringTitle == null) {
        break missingId;
      }

      return new BleDiscoveringBinding((ConstraintLayout) rootView, bleDiscoveringAnimation,
          bleDiscoveringHelp, bleDiscoveringRoot, bleDiscoveringTitle);
    }
    // Example: a tree without ble_discovering_title leaves id at R.id.ble_discovering_title, and
    // that ID's full resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
