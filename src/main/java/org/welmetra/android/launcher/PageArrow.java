/*
 * Shows a page arrow while an item is being dragged and makes it pulse when a drag hovers over it.
 * visible records that a drag is in progress, and valid decides whether the arrow may appear.
 * setValid can show or hide the arrow in the middle of a drag, without animation. The arrow never
 * accepts a drop. Entering it swaps to the pulse drawable and posts pulseRunnable after 600 ms.
 * Leaving it restores the normal drawable and cancels the post, and the end of a drag clears
 * pulsing.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public final class PageArrow extends ImageView implements DragListener, DropTarget {
    int direction;
    private Drawable normalDrawable;
    private Drawable pulseDrawable;
    boolean pulsing;
    /**
     * Whether the arrow may be displayed; while it is false, drag start and end change no
     * visibility.
     */
    private boolean valid;

    private boolean visible;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    LauncherActivity launcher;

    /**
     * The handler is bound to the looper of the thread that constructs the view, which is where
     * pulseRunnable runs.
     */
    Handler handler = new Handler();
    Runnable pulseRunnable = new ArrowBlinkTask(this);

    public PageArrow(Context context) {
        super(context);
    }

    public PageArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageArrow, 0, 0);
        direction = a.getInt(R.styleable.PageArrow_direction, 0);
        normalDrawable = a.getDrawable(R.styleable.PageArrow_normal);
        pulseDrawable = a.getDrawable(R.styleable.PageArrow_pulse);
        a.recycle();
    }

    private void initAnimations() {
        if (fadeInAnimation == null) {
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(200);
        }
        if (fadeOutAnimation == null) {
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            // Fill-after keeps the arrow transparent after the fade, in case it is shown again
            // before its visibility is applied.
            fadeOutAnimation.setFillAfter(true);
            fadeOutAnimation.setDuration(200);
        }
    }

    @Override
    public void onDragEnd() {
        pulsing = false;
        // The fade-out plays only when a drag had shown the arrow and it is still valid.
        if (visible) {
            visible = false;
            if (valid) {
                startAnimation(fadeOutAnimation);
                setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        ItemInfo item = (ItemInfo) info;
        // A null drag info leaves visible false, so the matching onDragEnd changes nothing.
        if (item != null) {
            visible = true;
            initAnimations();
            if (valid) {
                startAnimation(fadeInAnimation);
                setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDragExit(DragSource source, DropTarget target, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
        setImageDrawable(normalDrawable);
        pulsing = false;
        handler.removeCallbacks(pulseRunnable);
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                              DragView dragView, Object dragInfo) {
        // Hovering is used only for the pulse; this target never reports a drop as accepted.
        return false;
    }

    @Override
    public boolean completeDrop(DragSource source, Object dragInfo) {
        return false;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                       DragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
                            DragView dragView, Object dragInfo) {
        setImageDrawable(pulseDrawable);
        pulsing = true;
        // The pulse task runs 600 ms after entry unless onDragExit removes it first.
        handler.postDelayed(pulseRunnable, 600);
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
    }

    void setLauncher(LauncherActivity launcher) {
        this.launcher = launcher;
    }

    void setValid(boolean valid) {
        this.valid = valid;
        // Outside a drag only the flag is stored; the next onDragStart applies it.
        if (visible) {
            if (this.valid) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
    }

}
