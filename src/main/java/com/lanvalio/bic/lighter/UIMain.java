/*
 * Navigation host for the app's main content. It inflates its own layout and replaces the default
 * fragment navigator with UIMainNavigator, which applies slide transitions to fragment
 * destinations navigated to without options of their own.
 */
package com.lanvalio.bic.lighter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.lanvalio.appkit.Log;

import javax.annotation.Nonnull;

/**
 * Navigation host fragment for the main content.
 * Hosts the main navigation graph and swaps in UIMainNavigator for fragment destinations.
 */
public class UIMain extends NavHostFragment {

    private static final String DTAG = "UIMain";

    public UIMain() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");

        /// Inflate the host layout
        View view = inflater.inflate(R.layout.main, container, false);
        // Giving the inflated view the fragment's id makes it the container that UIMainNavigator,
        // built with getId(), places destination fragments into.
        view.setId(getId());
        return view;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(DTAG, "onViewCreated()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()");
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Create Navigation Controller.
     *
     * @param navController Navigation Controller.
     */
    @Override
    protected void onCreateNavController(NavController navController) {
        super.onCreateNavController(navController);
        Log.i(DTAG, "Request to create Navigation Controller");

        /// Override default "fragment" navigator
        UIMainNavigator mainNavigator =
                new UIMainNavigator(requireContext(), getChildFragmentManager(), getId());
        // UIMainNavigator is registered under the name fragment after super has set up the default
        // navigators, so it takes the place of the stock fragment navigator.
        navController.getNavigatorProvider().addNavigator(mainNavigator);
    }
}
