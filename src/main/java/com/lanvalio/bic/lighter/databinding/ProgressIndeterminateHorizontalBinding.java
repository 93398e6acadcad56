/*
 * Exposes the RelativeLayout root of the horizontal progress layout and the ImageView inside it.
 * inflate builds the tree from R.layout.progress_indeterminate_horizontal and hands it to bind,
 * which casts the root and looks up the image by id. Either method can be the entry point, and
 * both produce an immutable holder. If the image is absent, bind throws rather than return a
 * partly filled holder.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.lighter.R;

public final class ProgressIndeterminateHorizontalBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView; bind gets it by casting the root, not by searching for an id.
   */
  @NonNull
  public final RelativeLayout progressIndeterminateHorizontal;

  @NonNull
  public final ImageView progressIndeterminateHorizontalAvatar;

  private ProgressIndeterminateHorizontalBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout progressIndeterminateHorizontal,
      @NonNull ImageView progressIndeterminateHorizontalAvatar) {
    this.rootView = rootView;
    this.progressIndeterminateHorizontal = progressIndeterminateHorizontal;
    this.progressIndeterminateHorizontalAvatar = progressIndeterminateHorizontalAvatar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressIndeterminateHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressIndeterminateHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching is done below when attachToParent is
    // true, and that step needs a non-null parent.
    View root = inflater.inflate(R.layout.progress_indeterminate_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressIndeterminateHorizontalBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a RelativeLayout fails with
      // ClassCastException rather than with the missing-view error.
      RelativeLayout progressIndeterminateHorizontal = (RelativeLayout) rootView;

      id = R.id.progress_indeterminate_horizontal_avatar;
      ImageView progressIndeterminateHorizontalAvatar = ViewBindings.findChildViewById(rootView, id);
      if (progressIndeterminateHorizontalAvatar == null) {
        break missingId;
      }

      return new ProgressIndeterminateHorizontalBinding((RelativeLayout) rootView,
          progressIndeterminateHorizontal, progressIndeterminateHorizontalAvatar);
    }
    // Reached only through the break above, with id still set to the avatar's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
