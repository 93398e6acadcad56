/*
 * ViewModel for a loading screen. State and progress are observable LiveData, while the title,
 * neighbouring view ids and error action are plain fields the screen reads when it needs them.
 * setState and setProgress use postValue, so they can be called off the main thread, and rapid
 * posts collapse to the latest value. reset uses setValue and must run on the main thread. Setters
 * return the model so calls can be chained.
 */
package com.lanvalio.bic.lighter.model;

import androidx.annotation.FloatRange;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.lanvalio.bic.lighter.R;

import javax.annotation.Nonnull;

public class LoadingModel extends ViewModel {

	// -,- State -,-
	public enum State {
		IDLE,
		STARTED,
		SUCCEEDED,
		FAILED
	}

	private final MutableLiveData<State>    mLoadingState;
	private final MutableLiveData<Float>    mLoadingProgress;

	private int mLoadingNextId;
	private int mLoadingPrevId;
	private int mLoadingDrawableRes;
	private int mLoadingTitleRes;
	private Runnable mLoadingErrorRunnable;

	// -,- Constructor -,-
	public LoadingModel() {

		// State
		mLoadingState = new MutableLiveData<>();
		mLoadingProgress = new MutableLiveData<>();

		// Animation Properties
		mLoadingNextId = -1;
		mLoadingPrevId = -1;
		mLoadingDrawableRes = -1;
		mLoadingTitleRes = R.string.APPKIT_EMPTY;
		mLoadingErrorRunnable = null;

		// State and progress
		mLoadingState.setValue(State.IDLE);
		mLoadingProgress.setValue(0f);
	}

	public synchronized LoadingModel setMeta(@StringRes int title,
								@IdRes int prevId,
								@IdRes int nextId,
								@Nullable Runnable errorRunnable) {
		mLoadingPrevId = prevId;
		mLoadingNextId = nextId;
		mLoadingTitleRes = title;
		mLoadingErrorRunnable = errorRunnable;
		return this;
	}

	public synchronized LoadingModel withTitle(@StringRes int title) {
		mLoadingTitleRes = title;
		return this;
	}

	public synchronized LoadingModel setState(@Nonnull State state) {
		// The value arrives on the main thread later, so a reset called right after this can be
		// overwritten when the posted state lands.
		mLoadingState.postValue(state);
		return this;
	}

	public <T extends Observer<State>> void observeState(@NonNull LifecycleOwner lifecycleOwner, @NonNull T observer) {
		mLoadingState.observe(lifecycleOwner, observer);
	}

	public <T extends Observer<State>> void removeObserver(@NonNull T observer) {
		mLoadingState.removeObserver(observer);
	}

	/**
	 * The annotation gives 0 to 1 as the expected range; nothing here clamps other values.
	 */
	public synchronized void setProgress(@FloatRange(from = 0.0, to = 1.0) float progress) {
		mLoadingProgress.postValue(progress);
	}

	public <T extends Observer<Float>> void observeProgress(@NonNull LifecycleOwner lifecycleOwner, @NonNull T observer) {
		mLoadingProgress.observe(lifecycleOwner, observer);
	}

	@IdRes
	public int getNextUI() {
		return mLoadingNextId;
	}

	public synchronized void setNextUI(@IdRes int id) {
		mLoadingNextId = id;
	}

	@IdRes
	public int getPrevUI() {
		return mLoadingPrevId;
	}

	public synchronized void setPrevUI(@IdRes int id) {
		mLoadingPrevId = id;
	}

	@StringRes
	public int getTitle() {
		return mLoadingTitleRes;
	}

	@Nullable
	public Runnable getErrorRunnable() {
		return mLoadingErrorRunnable;
	}

	/**
	 * @return The current instance for convenience
	 */
	@Nonnull
	public LoadingModel reset() {

		// State and Progress
		mLoadingProgress.setValue(0f);
		// Progress returns to 0 before the state returns to IDLE, and observers see the changes in
		// that order.
		mLoadingState.setValue(State.IDLE);

		// Animation attributes
		mLoadingNextId = -1;
		mLoadingPrevId = -1;
		mLoadingTitleRes = R.string.APPKIT_EMPTY;
		mLoadingDrawableRes = -1;
		mLoadingErrorRunnable = null;

		return this;
	}
}
