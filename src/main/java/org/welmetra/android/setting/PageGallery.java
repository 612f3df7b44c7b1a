/*
 * A Gallery that moves one item per fling instead of scrolling freely.
 */
package org.welmetra.android.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public final class PageGallery extends Gallery {
	public PageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isFlingRight(MotionEvent e1, MotionEvent e2) {
		// True when the finger moved to the right.
		return e2.getX() > e1.getX();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A right fling becomes one DPAD_LEFT step, so it moves to the previous item. Returning
		// true marks the fling as handled.
		onKeyDown(isFlingRight(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
