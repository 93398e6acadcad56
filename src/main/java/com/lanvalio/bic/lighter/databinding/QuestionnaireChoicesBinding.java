/*
 * Holds the auto-sizing title and the ViewStub placeholder of the questionnaire_choices layout
 * under a ConstraintLayout root. inflate builds the tree from R.layout.questionnaire_choices and
 * hands it to bind, which looks up the stub, casts the root and looks up the title. bind throws if
 * either child is missing.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.view.TextViewAutoSizing;

public final class QuestionnaireChoicesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * ViewStub.inflate removes the stub from its parent and puts the inflated layout in its place.
   * After that, this field refers to a detached stub, and the new content has to be taken from
   * inflate's return value.
   */
  @NonNull
  public final ViewStub choices;

  @NonNull
  public final ConstraintLayout questionnaireChoicesRoot;

  @NonNull
  public final TextViewAutoSizing title;

  private QuestionnaireChoicesBinding(@NonNull ConstraintLayout rootView,
      @NonNull ViewStub choices, @NonNull ConstraintLayout questionnaireChoicesRoot,
      @NonNull TextViewAutoSizing title) {
    this.rootView = rootView;
    this.choices = choices;
    this.questionnaireChoicesRoot = questionnaireChoicesRoot;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireChoicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireChoicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.questionnaire_choices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireChoicesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order decides which id the exception names: the stub is checked before the title.
      id = R.id.choices;
      ViewStub choices = ViewBindings.findChildViewById(rootView, id);
      if (choices == null) {
        break missingId;
      }

      ConstraintLayout questionnaireChoicesRoot = (ConstraintLayout) rootView;

      id = R.id.title;
      TextViewAutoSizing title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root goes in twice, as rootView and as questionnaireChoicesRoot, so both refer to one
      // object.
      return new QuestionnaireChoicesBinding((ConstraintLayout) rootView, choices,
          questionnaireChoicesRoot, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
