/*
 * Holds typed references to the views of the loading layout, so callers can reach them without
 * repeated id lookups. Either inflate overload builds the view tree from R.layout.loading and
 * hands it to bind, which resolves each required child by id and builds the immutable holder. bind
 * can also be called directly on a tree that is already inflated. The root must be a
 * ConstraintLayout, and a missing child stops construction with an exception that names its id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.bic.lighter.R;

public final class LoadingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView loadingAnimation;

  @NonNull
  public final ImageView loadingProgress;

  @NonNull
  public final RelativeLayout loadingProgressContainer;

  /**
   * Same object as rootView, because bind casts the root itself rather than looking it up by id.
   */
  @NonNull
  public final ConstraintLayout loadingRoot;

  @NonNull
  public final TextView loadingTitle;

  private LoadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView loadingAnimation, @NonNull ImageView loadingProgress,
      @NonNull RelativeLayout loadingProgressContainer, @NonNull ConstraintLayout loadingRoot,
      @NonNull TextView loadingTitle) {
    this.rootView = rootView;
    this.loadingAnimation = loadingAnimation;
    this.loadingProgress = loadingProgress;
    this.loadingProgressContainer = loadingProgressContainer;
    this.loadingRoot = loadingRoot;
    this.loadingTitle = loadingTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from parent without
    // attaching; attaching happens below, and only when asked for. A true attachToParent with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id of the latest lookup, so a break out of this block leaves it naming
    // the first child that was not found, in lookup order.
    missingId: {
      id = R.id.loading_animation;
      LottieAnimationView loadingAnimation = ViewBindings.findChildViewById(rootView, id);
      if (loadingAnimation == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ImageView loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.loading_progress_container;
      RelativeLayout loadingProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the tree's root is not a ConstraintLayout.
      ConstraintLayout loadingRoot = (ConstraintLayout) rootView;

      id = R.id.loading_title;
      TextView loadingTitle = ViewBindings.findChildViewById(rootView, id);
      if (loadingTitle == null) {
        break missingId;
      }

      return new LoadingBinding((ConstraintLayout) rootView, loadingAnimation, loadingProgress,
          loadingProgressContainer, loadingRoot, loadingTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name, e.g. one ending in
    // id/loading_title when that view is absent, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
