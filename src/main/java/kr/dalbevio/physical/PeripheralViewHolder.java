package kr.dalbevio.physical;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row views cached in the row's tag so getView avoids repeated findViewById calls.
 */
class PeripheralViewHolder {
  final PeripheralAdapter adapter;
  ImageView iconView;
  TextView nameView;
  TextView productView;
  ImageButton deleteButton;
  
  PeripheralViewHolder(PeripheralAdapter adapter) {
    this.adapter = adapter;
  }
}
