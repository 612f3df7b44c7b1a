/*
 * Posted from getGroupView for the current robot's row. When the handler runs it, it marks the
 * holder as expanded and starts the connected indicator's frame animation.
 */
package org.welmetra.android.robot;

import android.graphics.drawable.AnimationDrawable;

class StartAnimationTask implements Runnable {

	final RobotListAdapter adapter;
	private final GroupViewHolder holder;

	StartAnimationTask(RobotListAdapter adapter, GroupViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void run() {
		if (holder != null) {
			holder.expanded = true;
			AnimationDrawable animationDrawable = (AnimationDrawable) holder.connected.getDrawable();
			animationDrawable.start();
		}
	}
}
