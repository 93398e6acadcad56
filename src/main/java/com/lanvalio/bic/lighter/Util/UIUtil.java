/*
 * Paints a battery indicator onto an ImageView whose drawable is a LayerDrawable with level,
 * charging and empty layers. The level layer gets a colour, an opacity and a drawable level from
 * the percentage. The charging layer is shown or hidden, and the empty layer is swapped for an
 * empty or unknown icon.
 */
package com.lanvalio.bic.lighter.Util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.lanvalio.appkit.UIUtils;
import com.lanvalio.bic.lighter.R;

public final class UIUtil {

   public static void setDeviceBattery(ImageView view, int battery, boolean charging) {

      final Context context = view.getContext();
      // Zero or negative means unknown and gives level 0; otherwise the percentage is scaled by
      // 100 with a floor of 1800, so 5 gives 1800 and 50 gives 5000.
      final int level = (battery <= 0) ? 0 : Math.max(1800, battery * 100);
      // Thresholds: 10 or less is critical, 11 to 39 is low, 40 and up is full; below 40 the layer
      // is also drawn at reduced alpha 190.
      final int color = (battery <= 10) ? UIUtils.getColor(context, R.color.ic_device_battery_critical) :
                        (battery < 40) ? UIUtils.getColor(context, R.color.ic_device_battery_low) :
                              UIUtils.getColor(context, R.color.ic_device_battery_full);
      final int alpha = (battery < 40) ? 190 : 255;

      final LayerDrawable drawable = (LayerDrawable) view.getDrawable();
      // The tag marks that this view's drawable was already mutated, so mutate runs once per view
      // and tinting does not leak into other views sharing the same drawable state.
      final Boolean mutated = (Boolean) view.getTag(R.id.DEVICE_BATTERY_MUTATE);
      if (mutated == null) {
         drawable.mutate();
         view.setTag(R.id.DEVICE_BATTERY_MUTATE, true);
         view.setImageDrawable(drawable);
      }

      Drawable avatar = drawable.findDrawableByLayerId(R.id.device_battery_level_avatar);
      avatar.setTint(color);
      avatar.setAlpha(alpha);
      if (avatar.setLevel(level)) {
         avatar.invalidateSelf();
      }

      drawable.findDrawableByLayerId(R.id.device_battery_charging).setAlpha(charging ? 255 : 0);

      Drawable charge;
      // Only a non-charging, unknown level (0 or less) shows the unknown icon; every other case
      // uses the empty icon.
      if (charging && battery <= 0) {
         charge = UIUtils.getDrawable(context, R.drawable.ic_device_battery_empty);
      } else if (battery <= 0) {
         charge = UIUtils.getDrawable(context, R.drawable.ic_device_battery_unknown);
      } else {
         charge = UIUtils.getDrawable(context, R.drawable.ic_device_battery_empty);
      }

      if (drawable.setDrawableByLayerId(R.id.device_battery_empty_avatar, charge)) {
         drawable.invalidateSelf();
      }
   }
}
