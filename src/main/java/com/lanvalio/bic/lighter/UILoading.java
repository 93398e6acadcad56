/*
 * Shared loading screen driven by LoadingModel, an activity-scoped view model that a calling
 * screen resets and configures (title, previous and next destinations, error runnable) before
 * navigating here. State changes decide what happens next: SUCCEEDED leaves for the next
 * destination, FAILED runs the model's error runnable after a delay, and STARTED changes nothing.
 * Progress values move a level layer inside the progress image, and the bar stays hidden while
 * progress is zero.
 */
package com.lanvalio.bic.lighter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.lighter.model.LoadingModel;

import javax.annotation.Nonnull;

public class UILoading extends UIBase {

    private static final String DTAG = "UILoading";

    /// Loading Model
    private LoadingModel mModel = null;

    // UI
    private View mView = null;
    private View mLoadingProgressContainer = null;
    private ImageView mLoadingProgress = null;

    public UILoading() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");
        if (mView != null) {
            return mView;
        }

        /// Create UI
        mView = inflater.inflate(R.layout.loading, container, false);

        // Fix layout top position because of the status bar
        offsetStatusBar(mView.findViewById(R.id.loading_title));
        offsetStatusBar(mView.findViewById(R.id.loading_animation));
        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        // Taking the model from the activity's ViewModelProvider gives the same instance the
        // calling screen has just configured, which is why the title and destinations can be read
        // here.
        Log.i(DTAG, "onViewCreated()");

        /// Initialize the model
        mModel = new ViewModelProvider(requireActivity()).get(LoadingModel.class);

        /// Initialize UI
        // Title
        ((TextView) view.findViewById(R.id.loading_title)).setText(mModel.getTitle());
        // Progress
        mLoadingProgressContainer = view.findViewById(R.id.loading_progress_container);
        mLoadingProgress = view.findViewById(R.id.loading_progress);

        /// Handle Loading Events
        // Notify progress state
        mModel.observeState(this, mStateObserver);
        mModel.observeProgress(this, mProgressObserver);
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

    private void onLoadingStarted() {
    }

    private void onLoadingSucceeded() {
        final NavController controller = Navigation.findNavController(mView);

        final int nextUI = mModel.getNextUI();
        final int prevUI = mModel.getPrevUI();
        // Equal previous and next ids mean the caller only wants to return, so the loading screen
        // is popped. Otherwise, popUpTo on the previous id, not inclusive, drops the loading
        // screen. For example, pairing sets previous to UILighterPairing and next to
        // UILighterUpdate, which leaves pairing and then update on the stack.
        if (prevUI == nextUI) {
            controller.popBackStack();
        } else {
            controller.navigate(nextUI,
                                null,
                                UIMainNavigator.getNavOptionsBuilder().setPopUpTo(prevUI, false).build());
        }
    }

    private void onLoadingFailed() {
        /// launch completion delayed
        Runnable runnable = mModel.getErrorRunnable();
        // Without an error runnable, a failure leaves the loading screen as it is.
        if (runnable != null) {
            mLoadingProgressContainer.postDelayed(runnable, 500);
        }
    }

    /**
     * Progress is treated as a fraction from 0 to 1 and scaled to a drawable level from 0 to
     * 10000, so 0.25 gives level 2500.
     */
    private void onProgressChanged(float progress) {
        // Hide it at very beginning
        mLoadingProgressContainer
                .setVisibility((progress == 0.0f) ? View.INVISIBLE : View.VISIBLE);

        // Update progress level (from 0 to 10000)
        final int level = Math.round(progress * 10000);
        // For this to work, the image's drawable must be a LayerDrawable that holds a layer with
        // the progress level id.
        LayerDrawable ld = (LayerDrawable) mLoadingProgress.getDrawable();
        final Drawable progressDrawable = ld.findDrawableByLayerId(R.id.progress_custom_horizontal_level);
        // setLevel reports whether the new level changes what the drawable shows, so a redraw is
        // requested only in that case.
        if (progressDrawable.setLevel(level)) {
            progressDrawable.invalidateSelf();
        }
    }

    /**
     * On State Changed Observer (@see {@link androidx.lifecycle.LiveData#observe(LifecycleOwner,
     * Observer)})
     */
    private final Observer<LoadingModel.State> mStateObserver = state -> {
        Log.i(DTAG, "Loading state: " + state);

        switch (state) {
            case STARTED:
                onLoadingStarted();
                break;

            case SUCCEEDED:
                onLoadingSucceeded();
                break;

            case FAILED:
                onLoadingFailed();
                break;

            // Any other state is ignored.
            default:
                break;
        }
    };

    /**
     * On progress changed Observer (@see {@link androidx.lifecycle.LiveData#observe(LifecycleOwner,
     * Observer)})
     */
    private final Observer<Float> mProgressObserver = this::onProgressChanged;
}
