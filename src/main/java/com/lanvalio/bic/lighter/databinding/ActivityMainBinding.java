/*
 * Binds the main activity layout to typed fields: inflate() builds the view tree and hands it to
 * bind(), which checks that the navigation host container is present and wraps the views. The root
 * view doubles as the main activity container, so only one child is looked up, and a missing child
 * raises an exception naming its resource.
 */
package com.lanvalio.bic.lighter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.lighter.R;

public final class ActivityMainBinding implements ViewBinding {

  @NonNull

  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout mainActivity;

  @NonNull
  public final FragmentContainerView mainActivityNavigationHostFragment;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout mainActivity,
      @NonNull FragmentContainerView mainActivityNavigationHostFragment) {
    this.rootView = rootView;
    this.mainActivity = mainActivity;
    this.mainActivityNavigationHostFragment = mainActivityNavigationHostFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent only supplies layout parameters; attaching happens
    // below when requested, and then parent must not be null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast directly; a layout whose root is not a ConstraintLayout fails here with
      // ClassCastException.
      ConstraintLayout mainActivity = (ConstraintLayout) rootView;

      // id is set before the lookup so that, after the break, it names the view that was missing.
      id = R.id.main_activity_navigation_host_fragment;
      FragmentContainerView mainActivityNavigationHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityNavigationHostFragment == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, mainActivity,
          mainActivityNavigationHostFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
