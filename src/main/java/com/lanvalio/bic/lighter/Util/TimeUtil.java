/*
 * Thin wrappers that test whether a Joda DateTime or epoch millis falls on today's date.
 */
package com.lanvalio.bic.lighter.Util;

import android.text.format.DateUtils;

import org.joda.time.DateTime;

public final class TimeUtil {

   public static boolean isToday(DateTime dateTime) {
      return isToday(dateTime.getMillis());
   }

   public static boolean isToday(long millis) {
      return DateUtils.isToday(millis);
   }
}
