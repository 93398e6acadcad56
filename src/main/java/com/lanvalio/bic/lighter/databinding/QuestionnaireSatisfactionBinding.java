/*
 * Holds typed references to the children of the questionnaire_satisfaction layout that this class
 * names: two auto-sizing captions, a title and surtitle, five number labels, five star views, the
 * containers around them and the ConstraintLayout root. inflate builds the view tree and hands its
 * root to bind, and bind can also be called on a tree that is already inflated. The private
 * constructor only stores what bind found. bind stops at the first child it cannot find and
 * throws, so a returned binding has no null field.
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
import com.lanvalio.bic.lighter.view.TextViewAutoSizing;

public final class QuestionnaireSatisfactionBinding implements ViewBinding {
  /**
   * Kept private and handed out by getRoot; bind stores the same object here and in
   * questionnaireSatisfactionRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextViewAutoSizing captionEnd;

  @NonNull
  public final TextViewAutoSizing captionStart;

  @NonNull
  public final ConstraintLayout captionsContainer;

  @NonNull
  public final TextView number1;

  @NonNull
  public final TextView number2;

  @NonNull
  public final TextView number3;

  @NonNull
  public final TextView number4;

  @NonNull
  public final TextView number5;

  @NonNull
  public final ConstraintLayout numbersContainer;

  /**
   * Not found by id: bind casts the root itself into this field, so it is the object getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout questionnaireSatisfactionRoot;

  /**
   * The stars are typed as plain View, so bind checks only that each id is present, not which
   * widget class sits there.
   */
  @NonNull
  public final View star1;

  @NonNull
  public final View star2;

  @NonNull
  public final View star3;

  @NonNull
  public final View star4;

  @NonNull
  public final View star5;

  @NonNull
  public final ConstraintLayout starsContainer;

  @NonNull
  public final TextViewAutoSizing surTitle;

  @NonNull
  public final TextViewAutoSizing title;

  /**
   * Private, so the only way to build an instance is bind, which calls this after every lookup has
   * returned non-null.
   */
  private QuestionnaireSatisfactionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextViewAutoSizing captionEnd, @NonNull TextViewAutoSizing captionStart,
      @NonNull ConstraintLayout captionsContainer, @NonNull TextView number1,
      @NonNull TextView number2, @NonNull TextView number3, @NonNull TextView number4,
      @NonNull TextView number5, @NonNull ConstraintLayout numbersContainer,
      @NonNull ConstraintLayout questionnaireSatisfactionRoot, @NonNull View star1,
      @NonNull View star2, @NonNull View star3, @NonNull View star4, @NonNull View star5,
      @NonNull ConstraintLayout starsContainer, @NonNull TextViewAutoSizing surTitle,
      @NonNull TextViewAutoSizing title) {
    this.rootView = rootView;
    this.captionEnd = captionEnd;
    this.captionStart = captionStart;
    this.captionsContainer = captionsContainer;
    this.number1 = number1;
    this.number2 = number2;
    this.number3 = number3;
    this.number4 = number4;
    this.number5 = number5;
    this.numbersContainer = numbersContainer;
    this.questionnaireSatisfactionRoot = questionnaireSatisfactionRoot;
    this.star1 = star1;
    this.star2 = star2;
    this.star3 = star3;
    this.star4 = star4;
    this.star5 = star5;
    this.starsContainer = starsContainer;
    this.surTitle = surTitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root stays detached, and the inflater has no parent to build the root's
   * layout params from.
   */
  @NonNull
  public static QuestionnaireSatisfactionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireSatisfactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the layout's own root, which bind needs.
    // The parent only supplies layout params, and the attach happens below when asked. Passing
    // attachToParent true with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.questionnaire_satisfaction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireSatisfactionBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Children are checked in field-name order, so when several are missing the earliest one is
    // reported; with star2 and title both absent, id still holds R.id.star2 when the block is
    // left.
    missingId: {
      id = R.id.captionEnd;
      // findChildViewById is generic, so a child with this id but of an unrelated class throws
      // ClassCastException at this assignment instead of reaching the null check.
      TextViewAutoSizing captionEnd = ViewBindings.findChildViewById(rootView, id);
      if (captionEnd == null) {
        break missingId;
      }

      id = R.id.captionStart;
      TextViewAutoSizing captionStart = ViewBindings.findChildViewById(rootView, id);
      if (captionStart == null) {
        break missingId;
      }

      id = R.id.captionsContainer;
      ConstraintLayout captionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (captionsContainer == null) {
        break missingId;
      }

      id = R.id.number1;
      TextView number1 = ViewBindings.findChildViewById(rootView, id);
      if (number1 == null) {
        break missingId;
      }

      id = R.id.number2;
      TextView number2 = ViewBindings.findChildViewById(rootView, id);
      if (number2 == null) {
        break missingId;
      }

      id = R.id.number3;
      TextView number3 = ViewBindings.findChildViewById(rootView, id);
      if (number3 == null) {
        break missingId;
      }

      id = R.id.number4;
      TextView number4 = ViewBindings.findChildViewById(rootView, id);
      if (number4 == null) {
        break missingId;
      }

      id = R.id.number5;
      TextView number5 = ViewBindings.findChildViewById(rootView, id);
      if (number5 == null) {
        break missingId;
      }

      id = R.id.numbersContainer;
      ConstraintLayout numbersContainer = ViewBindings.findChildViewById(rootView, id);
      if (numbersContainer == null) {
        break missingId;
      }

      // The root needs no lookup and leaves id unchanged, so a root that is not a ConstraintLayout
      // throws ClassCastException here rather than the missing-view error.
      ConstraintLayout questionnaireSatisfactionRoot = (ConstraintLayout) rootView;

      id = R.id.star1;
      View star1 = ViewBindings.findChildViewById(rootView, id);
      if (star1 == null) {
        break missingId;
      }

      id = R.id.star2;
      View star2 = ViewBindings.findChildViewById(rootView, id);
      if (star2 == null) {
        break missingId;
      }

      id = R.id.star3;
      View star3 = ViewBindings.findChildViewById(rootView, id);
      if (star3 == null) {
        break missingId;
      }

      id = R.id.star4;
      View star4 = ViewBindings.findChildViewById(rootView, id);
      if (star4 == null) {
        break missingId;
      }

      id = R.id.star5;
      View star5 = ViewBindings.findChildViewById(rootView, id);
      if (star5 == null) {
        break missingId;
      }

      id = R.id.starsContainer;
      ConstraintLayout starsContainer = ViewBindings.findChildViewById(rootView, id);
      if (starsContainer == null) {
        break missingId;
      }

      id = R.id.surTitle;
      TextViewAutoSizing surTitle = ViewBindings.findChildViewById(rootView, id);
      if (surTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextViewAutoSizing title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; rootView is cast again, giving the same
      // object as questionnaireSatisfactionRoot.
      return new QuestionnaireSatisfactionBinding((ConstraintLayout) rootView, captionEnd,
          captionStart, captionsContainer, number1, number2, number3, number4, number5,
          numbersContainer, questionnaireSatisfactionRoot, star1, star2, star3, star4, star5,
          starsContainer, surTitle, title);
    }
    // Turns the numeric id into a readable name such as com.lanvalio.bic.lighter:id/star3. The id
    // must exist in the app resources.
    String missingId = rootView.getResources().getResourceName(id);
    // concat adds the resolved name to a fixed prefix, giving for example Missing required view
    // with ID: com.lanvalio.bic.lighter:id/number4 when number4 is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
