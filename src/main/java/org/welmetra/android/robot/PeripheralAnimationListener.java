/*
 * Ends a peripheral icon's spin. When the rotation started in RobotListAdapter.getChildView
 * finishes, it clears the peripheral's animating flag and detaches the animation.
 */
package org.welmetra.android.robot;

import android.view.animation.Animation;

class PeripheralAnimationListener implements Animation.AnimationListener {

	final RobotListAdapter adapter;
	private final PeripheralDescriptor peripheral;
	private final PeripheralViewHolder holder;

	PeripheralAnimationListener(RobotListAdapter adapter, PeripheralDescriptor peripheral, PeripheralViewHolder holder) {
		this.adapter = adapter;
		this.peripheral = peripheral;
		this.holder = holder;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// With the flag cleared, the next getChildView call takes the non-animating branch instead
		// of starting another rotation.
		peripheral.setAnimating(false);
		holder.icon.setAnimation(null);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
