/*
 * Shows and hides an indeterminate progress image inside a container view supplied by subclasses.
 * start cancels any pending auto-hide, starts the drawable animation and makes the container
 * visible. A positive timeout schedules stop. stop cancels the pending hide, hides the container
 * and stops the drawable. The image's drawable must be Animatable for the casts to succeed.
 */
package com.lanvalio.bic.lighter.view;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanvalio.bic.lighter.R;

public abstract class ProgressIndeterminateController {

  /**
   * Lifecycle hooks that do nothing by default.
   */
  public void onResume() { }
  public void onDestroy() { }

  public abstract void onViewCreated(View view, Bundle savedState);

  protected abstract View getContainer();
  protected abstract ImageView getProgress();

  public void start() {
    start(0);
  }
  public void start(long timeout) {
    final ImageView progress = getProgress();
    final View container = getContainer();
    // Cancels the timer of an earlier start, so it cannot hide the progress that is restarting
    // now.
    final Runnable waitFor = (Runnable)
        container.getTag(R.id.PROGRESS_INDETERMINATE_TIMEOUT_RUNNABLE);
    if (waitFor != null) {
      container.removeCallbacks(waitFor);
    }

    container.clearAnimation();
    // Start progress animation
    final Drawable drawable = progress.getDrawable();
    ((Animatable) drawable).start();

    // Resets the alpha and shows the container, so it appears fully opaque even if it was faded
    // before.
    container.setAlpha(1.0F);
    container.setVisibility(View.VISIBLE);

    // With a timeout of zero or less there is no auto-hide. start(3000) calls stop after 3
    // seconds.
    if (timeout <= 0) {
      return;
    }

    final Runnable hideRunnable = new Runnable() {
      @Override
      public void run() {
        stop();
      }
    };
    // Storing the runnable in the container's tag lets a later start or stop find it and remove
    // it.
    container.setTag(R.id.PROGRESS_INDETERMINATE_TIMEOUT_RUNNABLE, hideRunnable);
    container.postDelayed(hideRunnable, timeout);
  }

  public void stop() {
    final ImageView progress = getProgress();
    final View container = getContainer();
    final Runnable waitFor = (Runnable)
        container.getTag(R.id.PROGRESS_INDETERMINATE_TIMEOUT_RUNNABLE);
    if (waitFor != null) {
      container.removeCallbacks(waitFor);
    }

    // Stop progress indicator
    container.clearAnimation();
    // Hides the container with GONE and then restores its alpha, so the next start shows it at
    // full opacity.
    container.setVisibility(View.GONE);
    container.setAlpha(1.0F);
    final Drawable drawable = progress.getDrawable();
    ((Animatable) drawable).stop();
  }
}
