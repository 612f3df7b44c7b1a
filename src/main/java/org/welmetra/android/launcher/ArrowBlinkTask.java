/*
 * Each run scrolls the workspace one step, left when the arrow's direction is 0 and right for any
 * other value. While the arrow's pulsing flag stays set, it then reposts the arrow's pulseRunnable
 * 600 ms later.
 */
package org.welmetra.android.launcher;

class ArrowBlinkTask implements Runnable {

    final PageArrow arrow;

    ArrowBlinkTask(PageArrow arrow) {
        this.arrow = arrow;
    }

    public void run() {
        if (this.arrow.direction == 0) {
            this.arrow.launcher.getWorkspace().scrollLeft();
        } else {
            this.arrow.launcher.getWorkspace().scrollRight();
        }

        if (this.arrow.pulsing)
            this.arrow.handler.postDelayed(this.arrow.pulseRunnable, 600L);
    }
}
