/*
 * Closing screen of a data collection flow that ends the whole activity. The done button and the
 * system back press both lead to onDone, which finishes the hosting activity instead of returning
 * to an earlier screen. The layout is inflated once and kept in mView, and the click listener is
 * attached in onViewCreated once that view exists.
 */
package com.lanvalio.bic.lighter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;

import javax.annotation.Nonnull;

public class UILighterDataCollectionDone extends UIBase {

    private static final String DTAG = "UIShavingDone";

    /// UI Fields
    private View mView = null;

    public UILighterDataCollectionDone() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
        // Passing this fragment as the lifecycle owner keeps the callback active only while the
        // fragment is started. Because the callback is built enabled, it takes the back press away
        // from the navigation back stack.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, mBackPressedCallback);
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");
        // Reusing the cached view skips a second inflation and a second status bar offset when the
        // view is requested again.
        if (mView != null) {
            return mView;
        }

        /// Create UI
        mView = inflater.inflate(R.layout.lighter_data_collect_done, container, false);

        // Fix layout top position because of the status bar
        offsetStatusBar(mView.findViewById(R.id.lighter_data_collect_done_title));
        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(DTAG, "onViewCreated()");

        /// Initialize UI
        view.findViewById(R.id.lighter_data_collect_done_btn).setOnClickListener(mOnClickListener);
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

    /**
     * Terminate interaction
     */
    private void onDone() {
        requireActivity().finish();
    }

    /// UI Events

    /**
     * On Click Listener
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // The listener is attached only to the done button, so any other id falls through
            // without action.
            if (id == R.id.lighter_data_collect_done_btn) {
                onDone();
            }
        }
    };

    /**
     * On Back Pressed
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onDone();
        }
    };
}
