/*
 * Wraps a layout whose root is a LinearLayout and exposes no child views, only the root through
 * getRoot. inflate builds it from R.layout.questionnaire_choices_multiple and passes it to bind,
 * which rejects null and casts the root.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvalio.bic.lighter.R;

public final class QuestionnaireChoicesMultipleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private QuestionnaireChoicesMultipleBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireChoicesMultipleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireChoicesMultipleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params unless attachToParent asks for the explicit addView
    // below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.questionnaire_choices_multiple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireChoicesMultipleBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // ClassCastException results if the layout's root is not a LinearLayout.
    return new QuestionnaireChoicesMultipleBinding((LinearLayout) rootView);
  }
}
