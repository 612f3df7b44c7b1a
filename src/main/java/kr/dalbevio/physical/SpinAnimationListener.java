package kr.dalbevio.physical;

import android.view.animation.Animation;

import org.welmetra.android.robot.PeripheralDescriptor;

/**
 * Listener for spin animation.
 */
class SpinAnimationListener implements Animation.AnimationListener {
  final PeripheralAdapter adapter;
  private final PeripheralDescriptor item;
  private final PeripheralViewHolder holder;
  
  SpinAnimationListener(PeripheralAdapter adapter, PeripheralDescriptor item, PeripheralViewHolder holder) {
    this.adapter = adapter;
    this.item = item;
    this.holder = holder;
  }
  
  @Override
  public void onAnimationEnd(Animation animation) {
    item.setAnimating(false);
    holder.iconView.setAnimation(null);
  }
  
  @Override
  public void onAnimationRepeat(Animation animation) {
  }
  
  @Override
  public void onAnimationStart(Animation animation) {
  }
}
