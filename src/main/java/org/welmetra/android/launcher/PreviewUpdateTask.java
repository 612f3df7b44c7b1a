/*
 * Snaps the launcher's workspace to the preview's page when run.
 */
package org.welmetra.android.launcher;

class PreviewUpdateTask implements Runnable {

    final Preview preview;

    PreviewUpdateTask(Preview preview) {
        this.preview = preview;
    }

    public void run() {
        this.preview.launcher.getWorkspace().snapToScreen(this.preview.page);
    }
}
