package org.welmetra.android.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * An extension of {@link org.welmetra.android.launcher.BitmapIconDrawable} that allows callers
 * to set a scaleX and scaleY which get applied around the centre when drawing.
 */
class ScaledBitmapDrawable extends BitmapIconDrawable {
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;

    ScaledBitmapDrawable(Bitmap bitmap) {
        super(bitmap);
    }

    void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    @Override
    public void draw(Canvas canvas) {
        // Scales around the centre of the intrinsic size. At 1.0 on both axes the bitmap draws
        // unchanged.
        canvas.scale(scaleX, scaleY, intrinsicWidth / 2, intrinsicHeight / 2);
        super.draw(canvas);
    }
}
