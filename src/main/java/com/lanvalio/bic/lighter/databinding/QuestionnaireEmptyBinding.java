/*
 * Gives typed access to the views of the questionnaire_empty layout: a toolbar, an auto-sizing
 * title, an image, a help text and a start button. inflate builds the tree and hands it to bind,
 * which looks up five children by id and casts the root to ConstraintLayout. A holder is produced
 * only when all five are present; a missing child ends bind with an exception that names it.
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

public final class QuestionnaireEmptyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnStart;

  @NonNull
  public final TextView help;

  @NonNull
  public final ImageView image;

  /**
   * Same object as rootView, set by the root cast between the image and title lookups.
   */
  @NonNull
  public final ConstraintLayout questionnaireEmptyRoot;

  @NonNull
  public final TextViewAutoSizing title;

  @NonNull
  public final Toolbar toolbar;

  private QuestionnaireEmptyBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnStart,
      @NonNull TextView help, @NonNull ImageView image,
      @NonNull ConstraintLayout questionnaireEmptyRoot, @NonNull TextViewAutoSizing title,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnStart = btnStart;
    this.help = help;
    this.image = image;
    this.questionnaireEmptyRoot = questionnaireEmptyRoot;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching gives the root layout params suited to parent;
    // the explicit addView afterwards attaches only on request and requires a non-null parent.
    View root = inflater.inflate(R.layout.questionnaire_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireEmptyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // btnStart is looked up as a TextView, so a view of another class with this id throws
      // ClassCastException here rather than counting as missing.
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

      ConstraintLayout questionnaireEmptyRoot = (ConstraintLayout) rootView;

      // findChildViewById searches only the children of this rootView, so the title found here
      // comes from this tree even though other layouts use the same id name.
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

      return new QuestionnaireEmptyBinding((ConstraintLayout) rootView, btnStart, help, image, questionnaireEmptyRoot, title, toolbar);
    }
    // Turns the first missing id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
