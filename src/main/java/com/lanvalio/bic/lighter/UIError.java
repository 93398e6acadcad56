/*
 * Shows an error screen whose title, message and retry behaviour come from a UIErrorModel held at
 * activity scope, so the screen raising the error fills the model before navigating here. Retry
 * either pops this screen or moves to the next screen while popping back to the previous one, then
 * runs the model's retry task. Back presses are caught and only logged, so they do not leave this
 * screen.
 */
package com.lanvalio.bic.lighter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.lighter.model.UIErrorModel;

import javax.annotation.Nonnull;

public class UIError extends UIBase {
    private static final String DTAG = "UIError";
    private View mView = null;
    private UIErrorModel mModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
        // Tied to this fragment's lifecycle, so the callback consumes back presses only while the
        // fragment is started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, mBackPressedCallback);
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");
        // Returns the view inflated earlier, so a recreated view hierarchy keeps the same widgets.
        if (mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.error, container, false);
        offsetStatusBar(mView.findViewById(R.id.error_title));
        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");
        FragmentActivity activity = requireActivity();
        // Activity scope yields the same model instance the calling screen filled in.
        mModel = new ViewModelProvider(activity).get(UIErrorModel.class);
        ((TextView) view.findViewById(R.id.error_title)).setText(mModel.getTitleRes());
        ((TextView) view.findViewById(R.id.error_message)).setText(mModel.getMessageRes());
        view.findViewById(R.id.error_retry_btn).setOnClickListener(mOnClickListener);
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

    private void onRetry() {
        NavController navController = Navigation.findNavController(mView);
        int nextUI = mModel.getNextUI();
        int prevUI = mModel.getPrevUI();
        Runnable onRetry = mModel.getRetryRunnable();
        // Equal ids mean the error returns where it came from; for example, prevUI and nextUI both
        // 5 just pop this screen.
        if (prevUI == nextUI) {
            navController.popBackStack();
        } else {
            // Otherwise, navigate to nextUI popping back to prevUI
            navController.navigate(nextUI, null, UIMainNavigator.getNavOptionsBuilder().setPopUpTo(prevUI, false).build());
        }
        // Runs only after the navigation request, so the retry work starts once the target screen
        // has been requested.
        if (onRetry != null) {
            onRetry.run();
        }
    }

    /// OnClick to handle navigation OnClicks
    private final View.OnClickListener mOnClickListener = view -> {
        if (view.getId() == R.id.error_retry_btn) {
            onRetry();
        }
    };

    /**
     * Enabled from construction and does nothing but log, so every back press is swallowed here.
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Log.i(DTAG, "User pressed back...");
        }
    };
}
