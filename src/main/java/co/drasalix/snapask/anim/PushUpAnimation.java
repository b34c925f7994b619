/*
 * Animates a view's height from its current height to a target height by rewriting its layout
 * params on each animation frame.
 */
package co.drasalix.snapask.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import co.drasalix.snapask.L;

public class PushUpAnimation extends Animation {

  private View mExpandUpView;

  private final int mOriginalHeight;
  /**
   * Signed difference between target and starting height; a target below the current height makes
   * it negative, so the same animation shrinks the view.
   */
  private int mExpandHeight;

  public PushUpAnimation(View expandUpView, int targetHeight) {
    mExpandUpView = expandUpView;
    mOriginalHeight = mExpandUpView.getHeight();
    mExpandHeight = targetHeight - mOriginalHeight;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // The height change follows the interpolated time and is truncated to whole pixels: with
    // original 100 and target 300, a time of 0.5 gives a delta of (int)(200 * 0.5) = 100 and a
    // height of 200.
    int increaseHeightDelta = (int) (mExpandHeight * interpolatedTime);

    mExpandUpView.getLayoutParams().height = mOriginalHeight + increaseHeightDelta;
    L.D(this, String.format("original[%d] interpolatedTime[%f] increaseHeightDelta[%d]", mOriginalHeight, interpolatedTime, increaseHeightDelta));
    // Changing the layout params alone does not resize the view; requestLayout makes the new
    // height take effect.
    mExpandUpView.requestLayout();
  }

  @Override
  public boolean willChangeBounds() {
    return true;
  }
}
