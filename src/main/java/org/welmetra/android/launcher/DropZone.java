/*
 * Shows this bar while an item is being dragged and hides it again when the drag ends. On drag
 * start it asks the launcher to fill the preview layout, slides and fades itself in, and fades out
 * each view registered through addChild. On drag end it clears the previews and plays the reverse
 * animations. The animations are built once, on the first drag, and the direction attribute picks
 * a horizontal or vertical slide. setLauncher must be called, and the layout must contain the
 * preview view found in onFinishInflate, before any drag begins.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class DropZone extends LinearLayout implements DragListener {
    /**
     * Views that fade out while the zone is shown and fade back in when it hides; the list is raw,
     * so entries are cast back to View when used.
     */
    private ArrayList children = new ArrayList();

    private AnimationSet showAnimationSet;
    private AnimationSet hideAnimationSet;
    private Animation childShowAnimation;
    private Animation childHideAnimation;
    private boolean shown;
    private LauncherActivity launcher;
    private int direction;
    private LinearLayout preview;

    public DropZone(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropZone, 0, 0);
        // When the attribute is absent, 1 is used, which picks the horizontal slide in
        // initAnimations.
        direction = a.getInt(R.styleable.DropZone_direction, 1);
        a.recycle();
    }

    /**
     * Each animation is created on the first call and reused for later drags, so later calls only
     * run the null checks.
     */
    private void initAnimations() {
        if (showAnimationSet == null) {
            AnimationSet animationSet = showAnimationSet =
                    new AnimationGroup();
            animationSet.setInterpolator(new AccelerateInterpolator());
            animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
            // With direction 1 the zone starts one own width to the right and slides left into
            // place; any other value starts one own height below and slides up, both over 200 ms
            // on an accelerating curve.
            if (direction == 1) {
                animationSet.addAnimation(new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f));
            } else {
                animationSet.addAnimation(new TranslateAnimation(
                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f));
            }
            animationSet.setDuration(200);
        }
        if (childShowAnimation == null) {
            childShowAnimation = new AlphaAnimation(0.0f, 1.0f);
            childShowAnimation.setDuration(200);
        }
        if (hideAnimationSet == null) {
            AnimationSet animationSet = hideAnimationSet =
                    new AnimationGroup();
            animationSet.setInterpolator(new AccelerateInterpolator());
            animationSet.addAnimation(new AlphaAnimation(1.0f, 0.0f));
            if (direction == 1) {
                animationSet.addAnimation(new BoundlessTranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f));
            } else {
                animationSet.addAnimation(new BoundlessTranslateAnimation(
                        TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f));
            }
            animationSet.setDuration(200);
        }
        if (childHideAnimation == null) {
            childHideAnimation = new AlphaAnimation(1.0f, 0.0f);
            // Fill-after keeps the children transparent once the fade ends, because their
            // visibility is never changed; the child show animation later replaces it and makes
            // them opaque again.
            childHideAnimation.setFillAfter(true);
            childHideAnimation.setDuration(200);
        }
    }

    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        ItemInfo item = (ItemInfo) info;
        // A null drag info skips everything, so shown stays false and the matching onDragEnd does
        // nothing.
        if (item != null) {
            shown = true;
            initAnimations();
            // The second argument is true exactly when the zone uses the vertical slide.
            launcher.buildPreviews(preview, direction != 1);
            startAnimation(showAnimationSet);
            for (Object aChildren : children) {
                View v = (View) aChildren;
                v.startAnimation(childHideAnimation);
            }
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDragEnd() {
        // shown becomes true only in onDragStart, after initAnimations has run, so the hide
        // animations exist whenever this block runs.
        if (shown) {
            shown = false;
            launcher.clearPreviews(preview);
            startAnimation(hideAnimationSet);
            for (Object aChildren : children) {
                View v = (View) aChildren;
                v.startAnimation(childShowAnimation);
            }
            setVisibility(View.GONE);
        }
    }

    void setLauncher(LauncherActivity launcher) {
        this.launcher = launcher;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        preview = (LinearLayout) findViewById(R.id.preview);
    }

    public void addChild(View child) {
        children.add(child);
    }
}
