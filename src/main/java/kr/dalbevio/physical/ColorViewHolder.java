/*
 * Caches a grid cell's icon so recycled cells skip the view lookup.
 */
package kr.dalbevio.physical;

import android.widget.ImageView;

class ColorViewHolder {
  final ColorAdapter adapter;
  ImageView icon;

  ColorViewHolder(ColorAdapter colorAdapter) {
      adapter = colorAdapter;
  }
}
