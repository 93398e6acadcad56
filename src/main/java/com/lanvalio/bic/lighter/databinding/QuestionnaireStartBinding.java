/*
 * Holds typed references to the start button text, help text, image, auto-sizing title and toolbar
 * of the questionnaire_start layout, plus its ConstraintLayout root. inflate builds the tree and
 * passes its root to bind, which resolves each child by id and either returns a binding whose
 * fields are all non-null or throws naming the first missing id.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.view.TextViewAutoSizing;

public final class QuestionnaireStartBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnStart;

  @NonNull
  public final TextView help;

  @NonNull
  public final ImageView image;

  /**
   * Same object as getRoot returns; bind fills it by casting the root, not by lookup.
   */
  @NonNull
  public final ConstraintLayout questionnaireStartRoot;

  @NonNull
  public final TextViewAutoSizing title;

  @NonNull
  public final Toolbar toolbar;

  private QuestionnaireStartBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnStart,
      @NonNull TextView help, @NonNull ImageView image,
      @NonNull ConstraintLayout questionnaireStartRoot, @NonNull TextViewAutoSizing title,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnStart = btnStart;
    this.help = help;
    this.image = image;
    this.questionnaireStartRoot = questionnaireStartRoot;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the layout's own root as the value handed to bind.
    // Attaching is done by hand, and attachToParent true with a null parent fails in addView.
    View root = inflater.inflate(R.layout.questionnaire_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireStartBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.btnStart;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.help;
      TextView help = ViewBindings.findChildViewById(rootView, id);
      if (help == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // Sits between the image and title lookups with no id assigned, so a root of another class
      // throws ClassCastException here, not the missing-view error.
      ConstraintLayout questionnaireStartRoot = (ConstraintLayout) rootView;

      id = R.id.title;
      TextViewAutoSizing title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new QuestionnaireStartBinding((ConstraintLayout) rootView, btnStart, help, image,
          questionnaireStartRoot, title, toolbar);
    }
    // id still holds the first child found missing, e.g. R.id.help when help is absent, and
    // getResourceName turns it into a readable name such as com.lanvalio.bic.lighter:id/help for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
