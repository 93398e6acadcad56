/*
 * Fragment base that keeps a small key-value Bundle across re-creation: onSaveInstanceState stores
 * it under one key of the outgoing state, and onCreate takes it back. Subclasses read and write it
 * through the typed put and get helpers. The other helpers change the window flags of the host
 * activity and the view layout through UIUtils.
 */
package com.lanvalio.appkit;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the screens. Values put with putString/putInt/putBoolean are kept across
 * onSaveInstanceState and are back after super.onCreate when the screen is re-created.
 */
public abstract class UIBase extends Fragment {

    /**
     * Namespaced key, so it does not clash with keys that Fragment or subclasses put in the same
     * outState.
     */
    private final static String SAVED_STATE_KEY = "com.lanvalio.appkit.UIBase.STATE";

    /**
     * Replaced on re-creation, so values put before super.onCreate are lost; put values only after
     * calling it.
     */
    private Bundle mState = new Bundle();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_STATE_KEY)) {
            mState = savedInstanceState.getBundle(SAVED_STATE_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(SAVED_STATE_KEY, mState);
    }

    /**
     * Moves the view down by the status bar height.
     */
    protected void offsetStatusBar(View view) {
        // Adds to the current margin, so calling it twice on one view shifts it twice, for example
        // 48 px in total for a 24 px bar.
        UIUtils.offsetMarginTop(view, UIUtils.getStatusBarHeight(view.getContext()));
    }

    protected void keepScreenStateOn() {
        // requireActivity throws IllegalStateException when the fragment is not attached; the same
        // holds for the release call.
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void releaseScreenStateOn() {
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void putString(String key, String value) {
        mState.putString(key, value);
    }

    protected String getString(String key) {
        return mState.getString(key);
    }

    protected void putInt(String key, int value) {
        mState.putInt(key, value);
    }

    /**
     * A key that was never put reads as 0 here, false from getBoolean and null from getString.
     */
    protected int getInt(String key) {
        return mState.getInt(key);
    }

    protected void putBoolean(String key, boolean value) {
        mState.putBoolean(key, value);
    }

    protected boolean getBoolean(String key) {
        return mState.getBoolean(key);
    }
}
