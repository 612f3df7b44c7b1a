package org.welmetra.android.launcher;

import android.view.animation.TranslateAnimation;

/**
 * This TranslateAnimate does NOT change the dirty bounds
 ***************************************/
class BoundlessTranslateAnimation extends TranslateAnimation {

	/**
	 * Constructor
	 */
	public BoundlessTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue,
			int fromYType, float fromYValue, int toYType, float toYValue) {
		// Works like TranslateAnimation, but does not report a change of the view's bounds.
		super(fromXType,fromXValue,toXType,toXValue,fromYType,fromYValue,toYType,toYValue);
	}

	/**
	 * Returns false
	 */
	@Override
	public boolean willChangeBounds() {
		// Tells the framework that the view's bounds stay fixed, so the movement is applied only
		// through the transformation matrix.
		return false;
	}

	/**
	 * Returns true
	 * @see android.view.animation.Animation#willChangeTransformationMatrix()
	 */
	@Override
	public boolean willChangeTransformationMatrix() {
		return true;
	}
}
