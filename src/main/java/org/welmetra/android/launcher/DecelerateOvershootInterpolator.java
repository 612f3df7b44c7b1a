/*
 * Eases animation progress so it decelerates, overshoots past 1 and settles, scaled by tension.
 */
package org.welmetra.android.launcher;

import android.view.animation.Interpolator;

class DecelerateOvershootInterpolator
implements Interpolator {
  private float tension = 1.3F;
  
  public DecelerateOvershootInterpolator() {}
  
  public void resetTension()
  {
    this.tension = 0.0F;
  }
  
  public void setTensionFromCount(int count)
  {
    this.tension = (count > 0 ? 1.3F / count : 1.3F);
  }
  
  @Override
  public float getInterpolation(float input)
  {
    input -= 1.0F;
    // Ends fixed at 0 and 1; tension 1.3 at input 0.8 gives about 1.034.
    return 1.0F + input * input * (input * (this.tension + 1.0F) + this.tension);
  }
}
