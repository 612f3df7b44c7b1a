/*
 * Callbacks that FrameAnimator and FrameTicker drive: one at the start, one per frame with the new
 * and previous progress, and one at the end.
 */
package org.welmetra.android.launcher;

interface AnimationListener {
    void onAnimationStart();

    void onAnimationUpdate(float currentProgress, float oldProgress);

    void onAnimationEnd();
}
