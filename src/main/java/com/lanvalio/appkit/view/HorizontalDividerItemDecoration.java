/*
 * RecyclerView decoration: getItemOffsets reserves the divider's height below each item but the
 * last, and onDraw paints the divider into that space. Both methods rely on getHeight and isLast,
 * so they stay in step. The drawable comes from the theme of the builder's context; without one,
 * no space is reserved and nothing is drawn.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider ({@code android:listDivider}) under each item of a vertical
 * list but the last, inset by the left and right margins (pixels).
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final int mMarginLeft;
    private final int mMarginRight;
    /**
     * Reused for every child on every draw, so no Rect is allocated per frame.
     */
    private final Rect mBounds = new Rect();

    private HorizontalDividerItemDecoration(Builder builder) {
        final TypedArray a = builder.mContext.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        mMarginLeft = builder.mMarginLeft;
        mMarginRight = builder.mMarginRight;
    }

    private int getHeight() {
        // A divider with no intrinsic height (-1) still takes 1 px; no drawable gives 0, so no
        // space is reserved.
        return (mDivider != null) ? Math.max(1, mDivider.getIntrinsicHeight()) : 0;
    }

    private boolean isLast(View view, RecyclerView parent) {
        final RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // With 5 items, positions 0 to 3 get a divider and 4 does not; with no adapter, every item
        // counts as last.
        return adapter == null || parent.getChildAdapterPosition(view) >= adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, isLast(view, parent) ? 0 : getHeight());
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        // The same horizontal span serves every row: the list padding plus the builder's margins.
        final int left = parent.getPaddingLeft() + mMarginLeft;
        final int right = parent.getWidth() - parent.getPaddingRight() - mMarginRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            // These bounds include the decoration offsets, so their bottom is the bottom of the
            // space getItemOffsets reserved.
            parent.getDecoratedBoundsWithMargins(child, mBounds);
            // Adding translationY keeps the divider with its item while the item animates.
            final int bottom = mBounds.bottom + Math.round(child.getTranslationY());
            // Fills the last getHeight pixels of the decorated bounds, which is exactly the
            // reserved space.
            mDivider.setBounds(left, bottom - getHeight(), right, bottom);
            mDivider.draw(c);
        }
    }

    public static class Builder {
        private final Context mContext;
        private int mMarginLeft = 0;
        private int mMarginRight = 0;

        /**
         * The divider is read from this context's theme, so an Activity context picks the Activity
         * theme's listDivider.
         */
        public Builder(@NonNull Context context) {
            mContext = context;
        }

        /** Insets of the divider from the left and right of the list, in pixels. */
        public Builder margin(int left, int right) {
            mMarginLeft = left;
            mMarginRight = right;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
