/*
 * Wraps a layout whose root is a RadioGroup and exposes only that root. inflate builds it from
 * R.layout.questionnaire_choices_single and hands it to bind, which checks for null and casts. No
 * child ids are looked up, so the missing-view error cannot occur.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvalio.bic.lighter.R;

public final class QuestionnaireChoicesSingleBinding implements ViewBinding {
  @NonNull
  private final RadioGroup rootView;

  private QuestionnaireChoicesSingleBinding(@NonNull RadioGroup rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RadioGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireChoicesSingleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireChoicesSingleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The RadioGroup is built detached and attached below only when attachToParent is true.
    View root = inflater.inflate(R.layout.questionnaire_choices_single, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireChoicesSingleBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // ClassCastException results if the layout's root is not a RadioGroup.
    return new QuestionnaireChoicesSingleBinding((RadioGroup) rootView);
  }
}
