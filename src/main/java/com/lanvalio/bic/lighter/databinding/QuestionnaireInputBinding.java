/*
 * Gives typed access to a text-entry layout: a TextInputLayout, a TextInputEditText and an
 * auto-sizing title under a ConstraintLayout root. inflate builds the tree from
 * R.layout.questionnaire_input and hands it to bind. bind looks up the three children by id and
 * casts the root, then either returns a fully filled holder or throws, naming the first missing
 * id.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.view.TextViewAutoSizing;

public final class QuestionnaireInputBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputLayout questionnaireInputLayout;

  /**
   * Same object as rootView, obtained by casting the root rather than by id.
   */
  @NonNull
  public final ConstraintLayout questionnaireInputRoot;

  @NonNull
  public final TextInputEditText questionnaireInputText;

  @NonNull
  public final TextViewAutoSizing title;

  private QuestionnaireInputBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputLayout questionnaireInputLayout,
      @NonNull ConstraintLayout questionnaireInputRoot,
      @NonNull TextInputEditText questionnaireInputText, @NonNull TextViewAutoSizing title) {
    this.rootView = rootView;
    this.questionnaireInputLayout = questionnaireInputLayout;
    this.questionnaireInputRoot = questionnaireInputRoot;
    this.questionnaireInputText = questionnaireInputText;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached; when attachToParent is true it is added below, which then
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.questionnaire_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireInputBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves id on the lookup that failed. For example, if only the edit text is
    // absent, the layout lookup succeeds, the cast runs, and the message names
    // questionnaire_input_text.
    missingId: {
      id = R.id.questionnaire_input_layout;
      TextInputLayout questionnaireInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (questionnaireInputLayout == null) {
        break missingId;
      }

      // Runs after the layout lookup, so a root of the wrong type is reported only if
      // questionnaire_input_layout was found.
      ConstraintLayout questionnaireInputRoot = (ConstraintLayout) rootView;

      id = R.id.questionnaire_input_text;
      TextInputEditText questionnaireInputText = ViewBindings.findChildViewById(rootView, id);
      if (questionnaireInputText == null) {
        break missingId;
      }

      id = R.id.title;
      TextViewAutoSizing title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new QuestionnaireInputBinding((ConstraintLayout) rootView, questionnaireInputLayout,
          questionnaireInputRoot, questionnaireInputText, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
