/*
 * The horizontal progress variant. It finds its container and animated image in onViewCreated and
 * hands them to the base class. The getters return null until then, so start and stop must come
 * after onViewCreated.
 */
package com.lanvalio.bic.lighter.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanvalio.bic.lighter.R;

public class HProgressIndeterminateController extends ProgressIndeterminateController {
  private static final String DTAG = "HProgressInfiniteController";

  private View mContainer;
  private ImageView mProgress;

  @Override
  public void onViewCreated(View view, Bundle savedState) {
    mContainer = view.findViewById(R.id.progress_indeterminate_horizontal);
    mProgress = view.findViewById(R.id.progress_indeterminate_horizontal_avatar);
  }

  @Override
  protected View getContainer() {
    return mContainer;
  }

  @Override
  protected ImageView getProgress() {
    return mProgress;
  }
}
