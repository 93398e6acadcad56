/*
 * Gives the questionnaire screen typed access to its toolbar, title, scrolling question list,
 * progress image, overlay and footer buttons. inflate builds the tree from R.layout.questionnaire
 * and passes it to bind, which resolves the ten required children by id in field order and casts
 * the root to ConstraintLayout. bind either fills every field or throws, so code holding an
 * instance can use each view without null checks.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.view.TextViewAutoSizing;

public final class QuestionnaireBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnNext;

  @NonNull
  public final ConstraintLayout footerContainer;

  /**
   * Looked up as a plain View, so any widget class carrying this id satisfies bind.
   */
  @NonNull
  public final View overlay;

  @NonNull
  public final ImageView progress;

  @NonNull
  public final RelativeLayout progressContainer;

  @NonNull
  public final LinearLayout questions;

  @NonNull
  public final ScrollView questionsContainer;

  /**
   * Same object as rootView, obtained by casting the root rather than by id. The cast sits between
   * the lookups, so a wrong root type is detected only after the first eight children are found.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final TextViewAutoSizing title;

  @NonNull
  public final Toolbar toolbar;

  private QuestionnaireBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnNext, @NonNull ConstraintLayout footerContainer, @NonNull View overlay,
      @NonNull ImageView progress, @NonNull RelativeLayout progressContainer,
      @NonNull LinearLayout questions, @NonNull ScrollView questionsContainer,
      @NonNull ConstraintLayout root, @NonNull TextViewAutoSizing title, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnNext = btnNext;
    this.footerContainer = footerContainer;
    this.overlay = overlay;
    this.progress = progress;
    this.progressContainer = progressContainer;
    this.questions = questions;
    this.questionsContainer = questionsContainer;
    this.root = root;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is built detached, with parent used only for layout params; the addView below
    // attaches it on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.questionnaire, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break leaves it on the first missing view. If btnNext
    // and toolbar are both absent, the message names btnNext, because lookups stop at the first
    // null.
    missingId: {
      // Each lookup result is cast to its declared type, so a view with the right id but a
      // different class throws ClassCastException instead of reaching the missing-id branch.
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnNext;
      TextView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.footerContainer;
      ConstraintLayout footerContainer = ViewBindings.findChildViewById(rootView, id);
      if (footerContainer == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.progress;
      ImageView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      RelativeLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.questions;
      LinearLayout questions = ViewBindings.findChildViewById(rootView, id);
      if (questions == null) {
        break missingId;
      }

      id = R.id.questionsContainer;
      ScrollView questionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (questionsContainer == null) {
        break missingId;
      }

      ConstraintLayout root = (ConstraintLayout) rootView;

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

      // Arguments follow the field order; the root is passed twice, as rootView and as root.
      return new QuestionnaireBinding((ConstraintLayout) rootView, btnBack, btnNext, footerContainer, overlay, progress, progressContainer, questions, questionsContainer, root, title, toolbar);
    }
    // Converts the failing id to its resource name, e.g. package:id/btnNext, for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
