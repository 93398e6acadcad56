/*
 * Binds the lighter_info layout to eight typed fields: a Toolbar, a TextViewAutoSizing title, two
 * ImageViews, three TextViews and the ConstraintLayout root. inflate produces the tree and hands
 * it to bind. bind looks up the seven children by ID in a fixed order and constructs the instance
 * only once all are found.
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

public final class LighterInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView battery;

  @NonNull
  public final TextView btnStart;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ConstraintLayout lighterInfoRoot;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextViewAutoSizing title;

  /**
   * An androidx appcompat Toolbar, not the platform one, so the layout must declare that class
   * under R.id.toolbar for the cast in bind to succeed.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView versionText;

  private LighterInfoBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView battery,
      @NonNull TextView btnStart, @NonNull ImageView image, @NonNull ConstraintLayout lighterInfoRoot,
      @NonNull TextView nameText, @NonNull TextViewAutoSizing title, @NonNull Toolbar toolbar,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.battery = battery;
    this.btnStart = btnStart;
    this.image = image;
    this.lighterInfoRoot = lighterInfoRoot;
    this.nameText = nameText;
    this.title = title;
    this.toolbar = toolbar;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LighterInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LighterInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so its layout params apply to the root. Attaching happens on the next
    // lines, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.lighter_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LighterInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Order of lookups is battery, btnStart, image, nameText, title, toolbar, versionText; the
    // first absent one is the one reported.
    missingId: {
      id = R.id.battery;
      ImageView battery = ViewBindings.findChildViewById(rootView, id);
      if (battery == null) {
        break missingId;
      }

      id = R.id.btnStart;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      ConstraintLayout lighterInfoRoot = (ConstraintLayout) rootView;

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.title;
      // findChildViewById casts to the variable's type, so a view under R.id.title that is not a
      // TextViewAutoSizing throws ClassCastException instead of the missing-view error.
      TextViewAutoSizing title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The root is cast twice, once earlier for lighterInfoRoot and once here, so getRoot and
      // lighterInfoRoot return the same object.
      return new LighterInfoBinding((ConstraintLayout) rootView, battery, btnStart, image,
          lighterInfoRoot, nameText, title, toolbar, versionText);
    }
    // Example: a tree missing versionText passes six lookups, so id is R.id.versionText here and
    // the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
