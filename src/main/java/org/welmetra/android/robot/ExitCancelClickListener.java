/*
 * Forwards a press of the exit dialog's negative button to the controller, which dismisses the
 * dialog and resets the sequence.
 */
package org.welmetra.android.robot;

import android.content.DialogInterface;

class ExitCancelClickListener implements DialogInterface.OnClickListener {
  final ExitDialogController controller;

  ExitCancelClickListener(ExitDialogController controller) {
    this.controller = controller;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    controller.onExitCancelled();
  }
}
