/*
 * Static helpers for screens: the status-bar height taken from the platform dimen, top-margin
 * shifts, and colors, drawables and bitmaps from resources through ContextCompat. A drawable is
 * turned into a bitmap by drawing it at its intrinsic size onto an ARGB_8888 canvas.
 */
package com.lanvalio.appkit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

/**
 * View and resource helpers of the screens.
 */
public final class UIUtils {

    private UIUtils() {}

    /**
     * @return The system status bar height in pixels, 0 when the system has none.
     */
    public static int getStatusBarHeight(Context context) {
        final Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform defines no such dimen, which is why the id is
        // tested.
        final int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Adds offset to the view's top margin.
     */
    public static void offsetMarginTop(View view, int offset) {
        // The view must already have MarginLayoutParams; other params throw ClassCastException
        // here.
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin += offset;
        // Setting the params again makes the view request a layout; changing the field alone would
        // not move it.
        view.setLayoutParams(params);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    public static Bitmap getBitmap(Context context, int drawableRes) {
        return toBitmap(getDrawable(context, drawableRes));
    }

    /**
     * @return The drawable tinted with the color, drawn into a bitmap.
     */
    public static Bitmap getBitmap(Context context, int drawableRes, int colorRes) {
        // mutate keeps the tint from carrying over to other drawables loaded from the same
        // resource, which share state.
        final Drawable drawable = getDrawable(context, drawableRes).mutate();
        drawable.setTint(getColor(context, colorRes));
        return toBitmap(drawable);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        // Drawables without an intrinsic size report -1; clamping gives a 1x1 bitmap instead of an
        // illegal size.
        final int width = Math.max(1, drawable.getIntrinsicWidth());
        final int height = Math.max(1, drawable.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The bounds make the drawable fill the whole bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
