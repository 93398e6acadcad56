package com.lanvalio.appkit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanvalio.appkit.UIUtils;

/**
 * A sheet over the bottom of a screen: hidden until expanded. It takes the touches that land on
 * it; a user-hideable sheet is hidden by a downward fling. In a CoordinatorLayout that gives it a
 * BottomSheetBehavior, the behavior holds it expanded; only the sheet itself hides it.
 */
public class UIBottomSheet extends FrameLayout {

    private boolean isExpanded = false;
    private boolean isUserHideable = true;
    private Fragment mFragment = null;

    private final GestureDetector mGestures;

    public UIBottomSheet(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(GONE);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                if (isUserHideable && velocityY > Math.abs(velocityX)) {
                    hide();
                    return true;
                }
                return false;
            }
        });
    }

    public void expand() {
        isExpanded = true;
        setVisibility(VISIBLE);
        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams
                && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof BottomSheetBehavior) {
            final BottomSheetBehavior<?> behavior = (BottomSheetBehavior<?>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
            behavior.setDraggable(false);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public void hide() {
        isExpanded = false;
        setVisibility(GONE);
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public UIBottomSheet setUserHideable(boolean hideable) {
        isUserHideable = hideable;
        return this;
    }

    /**
     * The fragment showing the sheet.
     */
    public UIBottomSheet setFragment(@Nullable Fragment fragment) {
        mFragment = fragment;
        return this;
    }

    @Nullable
    protected Fragment getFragment() {
        return mFragment;
    }

    /**
     * Adds the status bar height to the top padding, for a sheet that reaches the top.
     */
    public UIBottomSheet offsetStatusBar() {
        setPadding(getPaddingLeft(), getPaddingTop() + UIUtils.getStatusBarHeight(getContext()),
                getPaddingRight(), getPaddingBottom());
        return this;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestures.onTouchEvent(event);
        return true;
    }
}
