/*
 * Binds the lighter_data_collect_done layout: a ConstraintLayout root and three TextViews looked
 * up by ID. inflate creates the tree and passes it to bind, which fills every field or throws, so
 * callers can use the fields without null checks.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.lighter.R;

public final class LighterDataCollectDoneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView lighterDataCollectDoneBtn;

  /**
   * bind casts this child to TextView, so the layout must provide a TextView or subclass under
   * lighter_data_collect_done_image, or the lookup fails with ClassCastException.
   */
  @NonNull
  public final TextView lighterDataCollectDoneImage;

  @NonNull
  public final ConstraintLayout lighterDataCollectDoneRoot;

  @NonNull
  public final TextView lighterDataCollectDoneTitle;

  private LighterDataCollectDoneBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView lighterDataCollectDoneBtn, @NonNull TextView lighterDataCollectDoneImage,
      @NonNull ConstraintLayout lighterDataCollectDoneRoot,
      @NonNull TextView lighterDataCollectDoneTitle) {
    this.rootView = rootView;
    this.lighterDataCollectDoneBtn = lighterDataCollectDoneBtn;
    this.lighterDataCollectDoneImage = lighterDataCollectDoneImage;
    this.lighterDataCollectDoneRoot = lighterDataCollectDoneRoot;
    this.lighterDataCollectDoneTitle = lighterDataCollectDoneTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LighterDataCollectDoneBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, leaving the caller to place getRoot() in a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LighterDataCollectDoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lighter_data_collect_done, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LighterDataCollectDoneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any break from the three lookups skips the constructor and falls through to the exception
    // below.
    missingId: {
      id = R.id.lighter_data_collect_done_btn;
      TextView lighterDataCollectDoneBtn = ViewBindings.findChildViewById(rootView, id);
      if (lighterDataCollectDoneBtn == null) {
        break missingId;
      }

      id = R.id.lighter_data_collect_done_image;
      TextView lighterDataCollectDoneImage = ViewBindings.findChildViewById(rootView, id);
      if (lighterDataCollectDoneImage == null) {
        break missingId;
      }

      // Requires rootView to be a ConstraintLayout. The cast is repeated for the constructor's
      // first argument, so both fields point to the same object.
      ConstraintLayout lighterDataCollectDoneRoot = (ConstraintLayout) rootView;

      id = R.id.lighter_data_collect_done_title;
      TextView lighterDataCollectDoneTitle = ViewBindings.findChildViewById(rootView, id);
      if (lighterDataCollectDoneTitle == null) {
        break missingId;
      }

      return new LighterDataCollectDoneBinding((ConstraintLayout) rootView,
          lighterDataCollectDoneBtn, lighterDataCollectDoneImage, lighterDataCollectDoneRoot,
          lighterDataCollectDoneTitle);
    }
    // Example: if only the title is missing, the button and image lookups pass, id ends as
    // R.id.lighter_data_collect_done_title, and its resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
