/*
 * Shows an enlarged copy of the drag snapshot in its own sub-panel window that follows the finger.
 * The constructor widens the bitmap by 20 pixels through scaling, show adds the window near the
 * touch point and starts the animator from the original size, moveTo repositions the window, and
 * hide removes it. Detaching recycles the bitmap, so a hidden DragView cannot be shown again.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

final class DragView extends View  implements AnimationListener {
	private float scale = 1.0f;
	private WindowManager windowManager;
	private Bitmap bitmap;
	private int offsetX;
	private int offsetY;
	private WindowManager.LayoutParams layoutParams;
	private FrameAnimator animator;
	private float initialScale;
	private Paint paint;

	DragView(Context context, Bitmap bitmap,
			int registrationX, int registrationY,
			int left, int top,
			int width, int height) {

		super(context);

		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		animator = new FrameAnimator(false, 110, this);

		Matrix matrix = new Matrix();
		// Factor that makes the bitmap 20 pixels wider, e.g. width 100 gives 1.2 and a 120-pixel
		// image; height is scaled by the same factor.
		initialScale = (float)(width + 20) / width;
		matrix.setScale(initialScale, initialScale);
		this.bitmap = Bitmap.createBitmap(bitmap, left, top,
				width, height, matrix, true);

		// Shifts the window up and left by half of the 20 extra pixels, e.g. registration 40 gives
		// offset 50.
		this.offsetX = registrationX + 10;
		this.offsetY = registrationY + 10;
	}

	@Override
	public void onAnimationStart() {
		// Nothing to do here
	}

	@Override
	public void onAnimationUpdate(float animationProgress, float interpolatedProgress) {
		// Maps progress 0 to 1/initialScale, the original size, and progress 1 to full size; with
		// initialScale 1.2, progress 0.5 gives 1.1 / 1.2, about 0.917.
		scale = ((initialScale - 1.0f) * animationProgress + 1.0f) / initialScale;
		invalidate();
	}

	void moveTo(int x, int y) {
		// Valid only after show, which creates layoutParams.
		WindowManager.LayoutParams params = layoutParams;
		params.x = x - offsetX;
		params.y = y - offsetY;
		windowManager.updateViewLayout(this, params);
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
		invalidate();
	}

	void show(IBinder token, int touchX, int touchY) {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, touchX - offsetX, touchY - offsetY,
				WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.token = token;
		lp.setTitle("DragView");
		layoutParams = lp;

		windowManager.addView(this, lp);
		// First frames draw at the pre-enlargement size before the animator grows the image.
		scale = 1.0f / initialScale;
		animator.animateTo(true);
	}

	@Override
	public void onAnimationEnd() {
	}

	void hide() {
		windowManager.removeView(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		bitmap.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float scale = this.scale;
		if (scale < 0.999f) {
			final float width = bitmap.getWidth();
			// Centres the shrunk image; the width-based shift is used for both axes, e.g. width
			// 120 at scale 0.833 shifts each by 10.
			final float adjustment = (width - width * scale) / 2.0f;
			canvas.translate(adjustment, adjustment);
			canvas.scale(scale, scale);
		}
		canvas.drawBitmap(bitmap, 0, 0, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
	}
}
