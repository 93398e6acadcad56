/*
 * Wraps a layout whose whole tree is one RadioButton in a typed holder. inflate builds it from
 * R.layout.questionnaire_choice_entry_radio and passes it to bind, which needs no child lookups:
 * it rejects null with the message "rootView" and casts the root.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvalio.bic.lighter.R;

public final class QuestionnaireChoiceEntryRadioBinding implements ViewBinding {
  @NonNull
  private final RadioButton rootView;

  private QuestionnaireChoiceEntryRadioBinding(@NonNull RadioButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireChoiceEntryRadioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireChoiceEntryRadioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.questionnaire_choice_entry_radio, parent, false);
    // Attaching is a separate step, so the button can be built with parent's layout params and
    // still be left detached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireChoiceEntryRadioBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when the inflated root is not a RadioButton.
    return new QuestionnaireChoiceEntryRadioBinding((RadioButton) rootView);
  }
}
