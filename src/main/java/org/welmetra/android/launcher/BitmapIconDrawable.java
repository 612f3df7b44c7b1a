package org.welmetra.android.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws the bitmap unscaled at the origin, with its size taken from the bitmap. A null bitmap
 * gives a zero size and draws nothing.
 */
public class BitmapIconDrawable extends Drawable {
	protected int intrinsicHeight;
	protected int intrinsicWidth;
	protected Paint paint;
	private Bitmap bitmap;

	/**
	 * Constructor
	 */
	BitmapIconDrawable() {
	}

	/**
	 * Constructor
	 */
	public BitmapIconDrawable(Bitmap bitmap) {
		setBitmap(bitmap);
	}

	/**
	 * Constructor
	 */
	public BitmapIconDrawable(Drawable drawable) {
		// Any other kind of drawable leaves the bitmap null, so this drawable has zero size.
		if (drawable instanceof BitmapDrawable) {
			setBitmap(((BitmapDrawable)drawable).getBitmap());
		}
	}

	/**
	 * Returns the bitmap
	 * @return Bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Set the Bitmap
	 */
	protected final void setBitmap(Bitmap b) {
		// The size is captured here. Changing the bitmap by any other route would leave the width
		// and height stale.
		this.bitmap = b;
		if (bitmap != null) {
			intrinsicWidth = bitmap.getWidth();
			intrinsicHeight = bitmap.getHeight();
		} else {
			intrinsicWidth = intrinsicHeight = 0;
		}
	}

	/**
	 * Set the Paint
	 */
	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	/**
	 * Draw the bitmap.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}
	}

	/**
	 * Return the intrinsic Height of the bitmap.
	 */
	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	/**
	 * Return the intrinsic Width of the bitmap.
	 */
	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	/**
	 * Return the Minimun Height
	 */
	@Override
	public int getMinimumHeight() {
		return intrinsicHeight;
	}

	/**
	 * Return the Minimun Width
	 */
	@Override
	public int getMinimumWidth() {
		return intrinsicWidth;
	}

	/**
	 * Return the Drawable's opacity
	 */
	@Override
	public int getOpacity() {
		// Always reports translucent. setAlpha and setColorFilter are ignored, so only the paint
		// affects drawing.
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * do nothing
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	/**
	 * do nothing
	 */
	@Override
	public void setColorFilter(ColorFilter filter) {
	}
}
