/*
 * Holds typed references to the welcome layout's toolbar, image, title, message and its
 * FrameLayout container, a privacy text with two CheckBoxes and their container, the data-collect
 * and questionnaire button containers with their images and texts, and an activity container, all
 * under a ConstraintLayout root. inflate builds the tree from R.layout.welcome and delegates to
 * bind. bind looks up each child beneath the root, stops at the first missing one and reports it
 * by resource name, and otherwise hands them all to the private constructor. Every field is final
 * and non-null once built, and welcomeRoot is the root view itself.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.lighter.R;

public final class WelcomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout activityContainer;

  /**
   * Typed as ConstraintLayout, like btnQuestionnaire, so the layout must declare that class for
   * this id or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ConstraintLayout btnDataCollect;

  @NonNull
  public final ImageView btnDataCollectImg;

  @NonNull
  public final TextView btnDataCollectText;

  @NonNull
  public final TextView btnDataQuestionnaireText;

  @NonNull
  public final ConstraintLayout btnQuestionnaire;

  @NonNull
  public final ImageView btnQuestionnaireImg;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView welcomeImage;

  @NonNull
  public final TextView welcomeMessage;

  /**
   * A FrameLayout, unlike the other containers here; changing its class in the layout means
   * changing this type too.
   */
  @NonNull
  public final FrameLayout welcomeMessageContainer;

  @NonNull
  public final ConstraintLayout welcomeMessagePrivacyContainer;

  /**
   * This CheckBox and welcomeMessagePrivacySwitchDummy are separate required children; removing
   * either from the layout makes bind throw.
   */
  @NonNull
  public final CheckBox welcomeMessagePrivacySwitch;

  @NonNull
  public final CheckBox welcomeMessagePrivacySwitchDummy;

  @NonNull
  public final TextView welcomeMessagePrivacyText;

  /**
   * The root itself, cast in bind; same object as getRoot returns.
   */
  @NonNull
  public final ConstraintLayout welcomeRoot;

  @NonNull
  public final TextView welcomeTitle;

  /**
   * Parameters are positional and several share a type, for instance five TextView ones, so
   * swapping two in the call inside bind would still compile yet bind the wrong views.
   */
  private WelcomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout activityContainer,
      @NonNull ConstraintLayout btnDataCollect, @NonNull ImageView btnDataCollectImg,
      @NonNull TextView btnDataCollectText, @NonNull TextView btnDataQuestionnaireText,
      @NonNull ConstraintLayout btnQuestionnaire, @NonNull ImageView btnQuestionnaireImg,
      @NonNull Toolbar toolbar, @NonNull ImageView welcomeImage, @NonNull TextView welcomeMessage,
      @NonNull FrameLayout welcomeMessageContainer,
      @NonNull ConstraintLayout welcomeMessagePrivacyContainer,
      @NonNull CheckBox welcomeMessagePrivacySwitch,
      @NonNull CheckBox welcomeMessagePrivacySwitchDummy,
      @NonNull TextView welcomeMessagePrivacyText, @NonNull ConstraintLayout welcomeRoot,
      @NonNull TextView welcomeTitle) {
    this.rootView = rootView;
    this.activityContainer = activityContainer;
    this.btnDataCollect = btnDataCollect;
    this.btnDataCollectImg = btnDataCollectImg;
    this.btnDataCollectText = btnDataCollectText;
    this.btnDataQuestionnaireText = btnDataQuestionnaireText;
    this.btnQuestionnaire = btnQuestionnaire;
    this.btnQuestionnaireImg = btnQuestionnaireImg;
    this.toolbar = toolbar;
    this.welcomeImage = welcomeImage;
    this.welcomeMessage = welcomeMessage;
    this.welcomeMessageContainer = welcomeMessageContainer;
    this.welcomeMessagePrivacyContainer = welcomeMessagePrivacyContainer;
    this.welcomeMessagePrivacySwitch = welcomeMessagePrivacySwitch;
    this.welcomeMessagePrivacySwitchDummy = welcomeMessagePrivacySwitchDummy;
    this.welcomeMessagePrivacyText = welcomeMessagePrivacyText;
    this.welcomeRoot = welcomeRoot;
    this.welcomeTitle = welcomeTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent; the caller attaches getRoot() where it belongs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WelcomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is false so the inflater returns the welcome layout's own root, which bind needs; the
    // optional addView then attaches it, and requires a non-null parent.
    View root = inflater.inflate(R.layout.welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WelcomeBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Lookups follow field-name order, so the first absent child is the one reported; with toolbar
    // and welcome_title both gone, toolbar is checked first and the message names
    // com.lanvalio.bic.lighter:id/toolbar.
    missingId: {
      id = R.id.activityContainer;
      // The generic lookup infers ConstraintLayout from the variable, so a view of another class
      // under this id throws ClassCastException before the null check.
      ConstraintLayout activityContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityContainer == null) {
        break missingId;
      }

      id = R.id.btnDataCollect;
      ConstraintLayout btnDataCollect = ViewBindings.findChildViewById(rootView, id);
      if (btnDataCollect == null) {
        break missingId;
      }

      id = R.id.btnDataCollectImg;
      ImageView btnDataCollectImg = ViewBindings.findChildViewById(rootView, id);
      if (btnDataCollectImg == null) {
        break missingId;
      }

      id = R.id.btnDataCollectText;
      TextView btnDataCollectText = ViewBindings.findChildViewById(rootView, id);
      if (btnDataCollectText == null) {
        break missingId;
      }

      id = R.id.btnDataQuestionnaireText;
      TextView btnDataQuestionnaireText = ViewBindings.findChildViewById(rootView, id);
      if (btnDataQuestionnaireText == null) {
        break missingId;
      }

      id = R.id.btnQuestionnaire;
      ConstraintLayout btnQuestionnaire = ViewBindings.findChildViewById(rootView, id);
      if (btnQuestionnaire == null) {
        break missingId;
      }

      id = R.id.btnQuestionnaireImg;
      ImageView btnQuestionnaireImg = ViewBindings.findChildViewById(rootView, id);
      if (btnQuestionnaireImg == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.welcome_image;
      ImageView welcomeImage = ViewBindings.findChildViewById(rootView, id);
      if (welcomeImage == null) {
        break missingId;
      }

      id = R.id.welcome_message;
      TextView welcomeMessage = ViewBindings.findChildViewById(rootView, id);
      if (welcomeMessage == null) {
        break missingId;
      }

      id = R.id.welcome_message_container;
      FrameLayout welcomeMessageContainer = ViewBindings.findChildViewById(rootView, id);
      if (welcomeMessageContainer == null) {
        break missingId;
      }

      id = R.id.welcome_message_privacy_container;
      ConstraintLayout welcomeMessagePrivacyContainer = ViewBindings.findChildViewById(rootView, id);
      if (welcomeMessagePrivacyContainer == null) {
        break missingId;
      }

      id = R.id.welcome_message_privacy_switch;
      CheckBox welcomeMessagePrivacySwitch = ViewBindings.findChildViewById(rootView, id);
      if (welcomeMessagePrivacySwitch == null) {
        break missingId;
      }

      id = R.id.welcome_message_privacy_switch_dummy;
      CheckBox welcomeMessagePrivacySwitchDummy = ViewBindings.findChildViewById(rootView, id);
      if (welcomeMessagePrivacySwitchDummy == null) {
        break missingId;
      }

      id = R.id.welcome_message_privacy_text;
      TextView welcomeMessagePrivacyText = ViewBindings.findChildViewById(rootView, id);
      if (welcomeMessagePrivacyText == null) {
        break missingId;
      }

      // id is left at the privacy text's value here, but a wrong root class throws
      // ClassCastException on this line, so that value never reaches the missing-view message.
      ConstraintLayout welcomeRoot = (ConstraintLayout) rootView;

      id = R.id.welcome_title;
      TextView welcomeTitle = ViewBindings.findChildViewById(rootView, id);
      if (welcomeTitle == null) {
        break missingId;
      }

      // Reached after all sixteen lookups succeed; rootView and welcomeRoot receive the same
      // object.
      return new WelcomeBinding((ConstraintLayout) rootView, activityContainer, btnDataCollect,
          btnDataCollectImg, btnDataCollectText, btnDataQuestionnaireText, btnQuestionnaire,
          btnQuestionnaireImg, toolbar, welcomeImage, welcomeMessage, welcomeMessageContainer,
          welcomeMessagePrivacyContainer, welcomeMessagePrivacySwitch,
          welcomeMessagePrivacySwitchDummy, welcomeMessagePrivacyText, welcomeRoot, welcomeTitle);
    }
    // The message carries the resolved resource name, for example
    // com.lanvalio.bic.lighter:id/welcome_title, rather than the integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // concat prepends the fixed text, so a missing welcome_message_container yields Missing
    // required view with ID: com.lanvalio.bic.lighter:id/welcome_message_container.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
