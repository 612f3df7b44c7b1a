/*
 * Treats cancelling the exit dialog, such as with the back key, like the cancel button: the dialog
 * is dismissed and the sequence is reset.
 */
package org.welmetra.android.robot;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnCancelListener {
  final ExitDialogController controller;

  ExitCancelListener(ExitDialogController controller) {
    this.controller = controller;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    controller.onExitCancelled();
  }
}
