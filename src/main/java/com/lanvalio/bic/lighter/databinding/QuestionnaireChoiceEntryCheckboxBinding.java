/*
 * Wraps a layout whose whole tree is a single CheckBox in a typed holder. inflate builds it from
 * R.layout.questionnaire_choice_entry_checkbox and hands it to bind, which only null-checks and
 * casts the root, because there are no children to resolve.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvalio.bic.lighter.R;

public final class QuestionnaireChoiceEntryCheckboxBinding implements ViewBinding {
  @NonNull
  private final CheckBox rootView;

  private QuestionnaireChoiceEntryCheckboxBinding(@NonNull CheckBox rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CheckBox getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireChoiceEntryCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireChoiceEntryCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With parent given but attachToParent false, the CheckBox gets layout params derived from
    // parent and stays detached.
    View root = inflater.inflate(R.layout.questionnaire_choice_entry_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireChoiceEntryCheckboxBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a CheckBox fails here with ClassCastException.
    return new QuestionnaireChoiceEntryCheckboxBinding((CheckBox) rootView);
  }
}
