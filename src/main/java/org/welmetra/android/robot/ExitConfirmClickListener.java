/*
 * Forwards a press of the exit dialog's positive button to the controller, which dismisses the
 * dialog, resets the sequence and leaves for the main screen.
 */
package org.welmetra.android.robot;

import android.content.DialogInterface;

class ExitConfirmClickListener implements DialogInterface.OnClickListener {
  final ExitDialogController controller;

  ExitConfirmClickListener(ExitDialogController controller) {
    this.controller = controller;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    controller.onExitConfirmed();
  }
}
