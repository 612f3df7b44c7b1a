/*
 * Dismisses the color picker dialog it was given when the attached view, the dialog's close
 * button, is clicked.
 */
package kr.dalbevio.physical;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
  final ColorPickerDialog dialog;

  CloseClickListener(ColorPickerDialog colorPickerDialog) {
      dialog = colorPickerDialog;
  }

  @Override
  public void onClick(View view) {
      dialog.dismiss();
  }
}
