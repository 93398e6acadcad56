package com.lanvalio.bic.lighter.model;

import androidx.lifecycle.ViewModel;

import com.lanvalio.bic.lighter.R;

/**
 * The business model for an error UI.
 */
public class UIErrorModel extends ViewModel {

    /**
     * These defaults are restored by reset(): an empty string resource and -1 meaning no
     * navigation target.
     */
    private int mTitleRes = R.string.APPKIT_EMPTY;

    private int mMessageRes = R.string.APPKIT_EMPTY;

    private int mUINextId = -1;

    private int mUIPrevId = -1;

    private Runnable mRetryRunnable = null;

    /** Updates error title.  Synchronized. */
    public synchronized UIErrorModel withTitle(final int titleRes) {
        mTitleRes = titleRes;
        // Each setter returns this so calls can be chained.
        return this;
    }

    public int getTitleRes() { return mTitleRes; }

    /** Updates error message.  Synchronized. */
    public synchronized UIErrorModel withMessage(final int messageRes) {
        mMessageRes = messageRes;
        return this;
    }

    public int getMessageRes() { return mMessageRes; }

    /** Updates previous transition navigation.  Synchronized. */
    public synchronized UIErrorModel withPrevUI(final int uiId) {
        mUIPrevId = uiId;
        return this;
    }

    /** Gets previous navigation. */
    public int getPrevUI() { return mUIPrevId; }

    /** Updates next transition navigation.  Synchronized. */
    public synchronized UIErrorModel withNextUI(final int uiId) {
        mUINextId = uiId;
        return this;
    }

    /** Gets next navigation. */
    public int getNextUI() { return mUINextId; }

    /** Updates retry callback. */
    public UIErrorModel withRetryRunnable(final Runnable retryRunnable) {
        mRetryRunnable = retryRunnable;
        return this;
    }

    /** Gets retry task. */
    public Runnable getRetryRunnable() { return mRetryRunnable; }

    /** Resets to default values. */
    public UIErrorModel reset() {
        // Must restore the same values as the field initializers.
        mUINextId = -1;
        mUIPrevId = -1;
        mTitleRes = R.string.APPKIT_EMPTY;
        mMessageRes = R.string.APPKIT_EMPTY;
        mRetryRunnable = null;
        return this;
    }
}
