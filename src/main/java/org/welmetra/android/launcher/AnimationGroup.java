package org.welmetra.android.launcher;

import android.view.animation.AnimationSet;

/**
 * Animation set whose children share its interpolator and which, like
 * {@link BoundlessTranslateAnimation}, does not report a change of the view's bounds.
 */
class AnimationGroup extends AnimationSet {

    AnimationGroup() {
        super(true);
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }
}
