/*
 * Supplies the cells of the color picker grid: each item is an HSV triple from the dialog's table,
 * drawn as the background of an icon in an inflated item layout. A recycled view brings back the
 * holder stored in its tag, so the icon lookup runs only when a cell is first created.
 */
package kr.dalbevio.physical;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import org.welmetra.android.launcher.R;

class ColorAdapter extends ArrayAdapter {
  final ColorPickerDialog dialog;
  private final LayoutInflater inflater;

  ColorAdapter(ColorPickerDialog colorPickerDialog, Context context, float[][] colors) {
      super(context, 0, colors);
      dialog = colorPickerDialog;
      inflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      ColorViewHolder holder;
      if (convertView == null) {
          view = inflater.inflate(R.layout.color_picker_item, parent, false);
          holder = new ColorViewHolder(this);
          holder.icon = (ImageView) view.findViewById(R.id.icon);
          view.setTag(holder);
      } else {
          view = convertView;
          holder = (ColorViewHolder) convertView.getTag();
      }
      float colors[] = (float[]) getItem(position);
      // HSVToColor takes hue in degrees and saturation and value in 0..1, and gives an opaque
      // color.
      holder.icon.setBackgroundColor(Color.HSVToColor(colors));
      return view;
  }
}
