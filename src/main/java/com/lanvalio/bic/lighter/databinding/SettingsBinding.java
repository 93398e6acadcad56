/*
 * Holds typed references to the settings layout's logo image, app id and version texts, send-log
 * text, title and toolbar, plus its ConstraintLayout root. Both inflate overloads end in bind,
 * which checks the children in field-name order and throws for the first absent one, so a
 * constructed binding carries no null reference. The root is reachable through getRoot and through
 * settingsMainRoot, which hold the same object.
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

public final class SettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView mainLogo;

  @NonNull
  public final TextView settingsMainAppId;

  @NonNull
  public final TextView settingsMainAppVersion;

  /**
   * Filled in bind by casting the root rather than by id, so it matches getRoot exactly.
   */
  @NonNull
  public final ConstraintLayout settingsMainRoot;

  @NonNull
  public final TextView settingsMainSendLog;

  @NonNull
  public final TextView settingsMainTitle;

  /**
   * An androidx.appcompat Toolbar, so the layout must declare that class for R.id.toolbar or the
   * lookup in bind throws ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  private SettingsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView mainLogo,
      @NonNull TextView settingsMainAppId, @NonNull TextView settingsMainAppVersion,
      @NonNull ConstraintLayout settingsMainRoot, @NonNull TextView settingsMainSendLog,
      @NonNull TextView settingsMainTitle, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.mainLogo = mainLogo;
    this.settingsMainAppId = settingsMainAppId;
    this.settingsMainAppVersion = settingsMainAppVersion;
    this.settingsMainRoot = settingsMainRoot;
    this.settingsMainSendLog = settingsMainSendLog;
    this.settingsMainTitle = settingsMainTitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the caller must add getRoot() to a view hierarchy itself for it
    // to be shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Had the inflater attached, it would return parent instead of the layout root and bind would
    // search the wrong view; attaching separately avoids that. attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    missingId: {
      // Resource ids keep the layout's underscore names while fields are camel case, e.g.
      // R.id.settings_main_app_id fills settingsMainAppId.
      id = R.id.main_logo;
      ImageView mainLogo = ViewBindings.findChildViewById(rootView, id);
      if (mainLogo == null) {
        break missingId;
      }

      id = R.id.settings_main_app_id;
      TextView settingsMainAppId = ViewBindings.findChildViewById(rootView, id);
      if (settingsMainAppId == null) {
        break missingId;
      }

      id = R.id.settings_main_app_version;
      TextView settingsMainAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (settingsMainAppVersion == null) {
        break missingId;
      }

      // The root is cast, not looked up, and id is not changed, so a root of the wrong class
      // surfaces as ClassCastException, not as a missing view.
      ConstraintLayout settingsMainRoot = (ConstraintLayout) rootView;

      id = R.id.settings_main_send_log;
      TextView settingsMainSendLog = ViewBindings.findChildViewById(rootView, id);
      if (settingsMainSendLog == null) {
        break missingId;
      }

      id = R.id.settings_main_title;
      TextView settingsMainTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsMainTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new SettingsBinding((ConstraintLayout) rootView, mainLogo, settingsMainAppId,
          settingsMainAppVersion, settingsMainRoot, settingsMainSendLog, settingsMainTitle,
          toolbar);
    }
    // The message names the resource, for example com.lanvalio.bic.lighter:id/toolbar, rather than
    // the bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
