/*
 * Welcome screen fragment that gates the app behind privacy consent. On view creation it wires the
 * toolbar, the consent checkbox and two buttons, then shows either the consent message or the help
 * message, depending on the stored acceptance flag. Ticking the checkbox enables only the
 * data-collection button. Pressing that button records acceptance in the settings and navigates to
 * pairing, while the questionnaire button hands off to a questionnaire controller. Settings are
 * loaded in onCreate and must be in place before onViewCreated reads them.
 */
package com.lanvalio.bic.lighter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;
import androidx.transition.TransitionManager;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;

import javax.annotation.Nonnull;

public class UIWelcome extends UIBase {

   private static final String DTAG = "UIWelcome";
   private APPSettings mSettings = null;
   private View mView = null;
   private ViewGroup mMessageContainer = null;
   private View mMessagePrivacyContainer = null;
   private TextView mMessagePrivacyText = null;
   private View mMessageHelp = null;
   private View mBtnDataCollect = null;
   private View mBtnQuestionnaire = null;

   /**
    * Registered in onCreate with this fragment as lifecycle owner, so while the welcome screen is
    * active a back press closes the whole activity instead of popping the navigation stack.
    */
   private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
         requireActivity().finish();
      }
   };

   /**
    * Only the settings item navigates; returning true marks every item click as handled, including
    * ids it ignores.
    */
   private final Toolbar.OnMenuItemClickListener mToolbarItemClickListener = item -> {
      if (item.getItemId() == R.id.action_settings) Navigation.findNavController(mView).navigate(R.id.UISettings);
      return true;
   };

   /**
    * Shared by both buttons and dispatched on view id. Acceptance is written before navigating, so
    * a later bindPrivacy call finds the flag set.
    */
   private final View.OnClickListener mOnClickListener = view -> {
      int viewId = view.getId();
      if (viewId == R.id.btnDataCollect) {
         mSettings.setPrivacyAccepted();
         Navigation.findNavController(view).navigate(R.id.UILighterPairing);
      } else if (viewId == R.id.btnQuestionnaire) {
         startQuestionnaire();
      }
   };

   /**
    * Toggles only the data-collection button; the questionnaire button stays as bindPrivacy left
    * it, disabled until consent is stored.
    */
   private final CompoundButton.OnCheckedChangeListener mCheckListener = (buttonView, checked) -> {
      Log.i(DTAG, "BtnGo changed");
      mBtnDataCollect.setEnabled(checked);
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.i(DTAG, "onCreate()");
      // Tying the callback to this fragment's lifecycle removes it automatically when the fragment
      // is destroyed.
      requireActivity().getOnBackPressedDispatcher().addCallback(this, mBackPressedCallback);
      mSettings = APPSettingsManager.getInstance(requireContext()).getSettings();
   }

   @Override
   public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Log.i(DTAG, "onCreateView()");

      /**
       * Inflate layout for this fragment
       */
      mView = inflater.inflate(R.layout.welcome, container, false);
      offsetStatusBar(mView.findViewById(R.id.toolbar));

      return mView;
   }

   @Override
   public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      Log.i(DTAG, "onViewCreated()");

      Toolbar toolbar = view.findViewById(R.id.toolbar);
      Menu menu = toolbar.getMenu();

      // Inflating only when the menu is empty keeps items from being added twice if the toolbar
      // already holds them.
      if (menu == null || menu.size() == 0) {
         toolbar.inflateMenu(R.menu.welcome);
      }

      toolbar.setNavigationOnClickListener(v -> Navigation.findNavController(v).popBackStack());
      toolbar.setOnMenuItemClickListener(mToolbarItemClickListener);

      mMessageContainer = view.findViewById(R.id.welcome_message_container);
      mMessagePrivacyContainer = view.findViewById(R.id.welcome_message_privacy_container);
      mMessagePrivacyText = view.findViewById(R.id.welcome_message_privacy_text);
      mMessageHelp = view.findViewById(R.id.welcome_message);
      final CheckBox privacySwitch = view.findViewById(R.id.welcome_message_privacy_switch);
      privacySwitch.setOnCheckedChangeListener(mCheckListener);
      mBtnDataCollect = view.findViewById(R.id.btnDataCollect);
      mBtnDataCollect.setOnClickListener(mOnClickListener);
      mBtnQuestionnaire = view.findViewById(R.id.btnQuestionnaire);
      mBtnQuestionnaire.setOnClickListener(mOnClickListener);

      // The link text is set first, then bindPrivacy picks which message and button state to show
      // from the stored flag.
      bindPrivacyUrl();
      bindPrivacy();
   }

   @Override
   public void onResume() {
      super.onResume();
      Log.i(DTAG, "onResume()...");
   }

   @Override
   public void onDestroy() {
      Log.i(DTAG, "onDestroy()...");
      super.onDestroy();
   }

   /*----------------------------------------------------------------------------------------------
      Private Methods
    ----------------------------------------------------------------------------------------------*/

   private void bindPrivacy() {
      final boolean privacy = mSettings.hasPrivacyAccepted();

      // Animates the visibility changes below. bringToFront reorders the container's children, and
      // requestLayout plus invalidate make it lay out and redraw in the new order.
      TransitionManager.beginDelayedTransition(mMessageContainer);
      if (privacy) {
         mMessageHelp.bringToFront();
         mMessageContainer.requestLayout();
         mMessageContainer.invalidate();
         // Accepted: the help message is shown in place of the privacy message and both buttons
         // enabled.
         mMessagePrivacyContainer.setVisibility(View.INVISIBLE);
         mMessageHelp.setVisibility(View.VISIBLE);
         mBtnDataCollect.setEnabled(true);
         mBtnQuestionnaire.setEnabled(true);
      } else {
         // Not accepted: the consent message goes on top and both buttons start disabled.
         mMessagePrivacyContainer.bringToFront();
         mMessageContainer.requestLayout();
         mMessageContainer.invalidate();
         mMessageHelp.setVisibility(View.INVISIBLE);
         mMessagePrivacyContainer.setVisibility(View.VISIBLE);
         mBtnDataCollect.setEnabled(false);
         mBtnQuestionnaire.setEnabled(false);
      }
   }

   private void bindPrivacyUrl() {

      final Context ctx = mMessagePrivacyText.getContext();
      final String url = ctx.getString(R.string.PRIVACY_POLICY_URL);
      final String name = ctx.getString(R.string.PRIVACY_POLICY);
      // The two resource strings are placed into the anchor as they are, without HTML escaping.
      final String html = String.format("<a href=\"%s\">%s</a>", url, name);
      mMessagePrivacyText.setText(Html.fromHtml(html));
      // LinkMovementMethod makes the anchor clickable; without it the link is only styled text.
      mMessagePrivacyText.setMovementMethod(LinkMovementMethod.getInstance());
   }

   private void startQuestionnaire() {
      // A new controller is built on each click, from this fragment and the nav controller of the
      // current view.
      UIQuestionnaireCtl controller = new UIQuestionnaireCtl(this, Navigation.findNavController(mView));
      controller.start();
   }
}
