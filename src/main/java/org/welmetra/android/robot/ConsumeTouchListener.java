/*
 * Swallows every touch on the view it is attached to by always returning true, so no click
 * follows.
 */
package org.welmetra.android.robot;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {

	final RobotListAdapter adapter;

	ConsumeTouchListener(RobotListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
