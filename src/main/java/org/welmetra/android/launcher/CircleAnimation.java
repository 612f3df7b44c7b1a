/*
 * Moves a view along a half circle of the given radius as the animation runs; FolderAdapter pairs
 * it with a rotation to make icons shake.
 */
package org.welmetra.android.launcher;

import android.view.animation.Animation;
import android.view.animation.Transformation;

final class CircleAnimation extends Animation {

	private float radius = 0.0f;
	/**
	 * Constructor
	 */
	CircleAnimation(float radius) {
		this.radius = radius;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// At time 0 the offset is (radius, 0), at 0.5 about (0, radius), and at 1 about (-radius,
		// 0).
		final float angle = 3.141593f * interpolatedTime;
		final float x = radius * (float)Math.cos(angle);
		final float y = radius * (float)Math.sin(angle);
		transformation.getMatrix().setTranslate(x, y);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);

	}
}
