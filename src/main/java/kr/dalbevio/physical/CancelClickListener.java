/*
 * Dismisses the color picker dialog it was built with whenever that dialog reports a cancel.
 */
package kr.dalbevio.physical;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnCancelListener {
  final ColorPickerDialog dialog;

  CancelClickListener(ColorPickerDialog colorPickerDialog) {
      dialog = colorPickerDialog;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
      dialog.dismiss();
  }
}
