/*
 * Builds the cancelable exit dialog for the naming activity and handles its outcomes. The three
 * listeners created in createExitDialog all call back into this controller. Both outcomes close
 * dialog id 0 and reset the app state's sequence to 0, and only confirming also calls goToMain.
 */
package org.welmetra.android.robot;

import android.app.Dialog;

import org.welmetra.android.launcher.R;
import org.welmetra.android.widget.ChoiceDialogBuilder;

class ExitDialogController {
  final RobotNamingActivity activity;

  ExitDialogController(RobotNamingActivity activity) {
    this.activity = activity;
  }

  final void onExitConfirmed() {
    // dismissDialog throws IllegalArgumentException when no dialog with id 0 was shown through
    // showDialog, so the exception is ignored and the state reset below still runs.
    try {
      this.activity.dismissDialog(0);
    } catch (IllegalArgumentException e) {

    }
    this.activity.appState.setSequence(0);
    this.activity.goToMain();
  }

  final void onExitCancelled() {
    try {
      this.activity.dismissDialog(0);
    } catch (IllegalArgumentException e) {

    }
    this.activity.appState.setSequence(0);
  }

  Dialog createExitDialog() {
    ChoiceDialogBuilder builder = new ChoiceDialogBuilder(this.activity);
    builder.setTitle(R.string.app_name);
    builder.setMessage(R.string.exit_message);
    builder.setStyle(2);
    builder.setCancelable(true);
    builder.setPositiveButton(R.string.button_exit, new ExitConfirmClickListener(this));
    builder.setNegativeButton(R.string.button_cancel, new ExitCancelClickListener(this));
    // Cancelling with the back key goes to onExitCancelled, the same path as the cancel button.
    builder.setOnCancelListener(new ExitCancelListener(this));
    return builder.create();
  }
}
