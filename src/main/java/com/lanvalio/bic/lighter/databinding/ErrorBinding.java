/*
 * Gives typed access to the views of the error layout: an image, a message, a title and a retry
 * TextView, plus the ConstraintLayout root. inflate builds the tree and hands it to bind. bind
 * checks each child in a fixed order and calls the private constructor only when all are present,
 * so a returned binding never holds a null field.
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

public final class ErrorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView errorImage;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final TextView errorRetryBtn;

  /**
   * Same object as rootView; the private field backs getRoot while this one is public.
   */
  @NonNull
  public final ConstraintLayout errorRoot;

  @NonNull
  public final TextView errorTitle;

  private ErrorBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView errorImage,
      @NonNull TextView errorMessage, @NonNull TextView errorRetryBtn,
      @NonNull ConstraintLayout errorRoot, @NonNull TextView errorTitle) {
    this.rootView = rootView;
    this.errorImage = errorImage;
    this.errorMessage = errorMessage;
    this.errorRetryBtn = errorRetryBtn;
    this.errorRoot = errorRoot;
    this.errorTitle = errorTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to derive layout params from, so the root's
    // parent-dependent layout attributes are not applied at this point.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order image, message, retry button, title; if several are missing, only
    // the first in that order is reported.
    missingId: {
      id = R.id.error_image;
      ImageView errorImage = ViewBindings.findChildViewById(rootView, id);
      if (errorImage == null) {
        break missingId;
      }

      id = R.id.error_message;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.error_retry_btn;
      TextView errorRetryBtn = ViewBindings.findChildViewById(rootView, id);
      if (errorRetryBtn == null) {
        break missingId;
      }

      ConstraintLayout errorRoot = (ConstraintLayout) rootView;

      id = R.id.error_title;
      TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      return new ErrorBinding((ConstraintLayout) rootView, errorImage, errorMessage, errorRetryBtn,
          errorRoot, errorTitle);
    }
    // getResourceName turns the numeric id into a package:type/entry name, for example one ending
    // in id/error_retry_btn when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
