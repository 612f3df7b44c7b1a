/*
 * Shows a title-less dialog with a grid of preset colors and reports the tapped color as an HSV
 * float triple. onCreate builds the grid with a ColorAdapter over the color table and wires both
 * the close button and cancelling to dismiss the dialog. onItemClick hands the chosen entry to the
 * listener given through setListener, then dismisses. If no listener is set, a tap just closes the
 * dialog.
 */
package kr.dalbevio.physical;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import org.welmetra.android.launcher.R;

public class ColorPickerDialog extends Dialog implements AdapterView.OnItemClickListener {

  private ColorAdapter adapter;
  private FloatArrayListener listener;
  /**
   * Ninety entries: eighteen hues from 0 to 340 degrees in steps of 20, each at saturation 1.0
   * down to 0.2 in steps of 0.2, all at full value. They are listed hue by hue, so grid position p
   * has hue 20*(p/5).
   */
  private final float[][] colors = {
	  {0f, 1f, 1f},
	  {0f, 0.8F, 1F},
	  {0F, 0.6F, 1.0F},
	  {0F, 0.4F, 1.0F},
	  {0F, 0.2F, 1.0F},
	  {20F, 1F, 1F},
	  {20.0F, 0.8F, 1.0F},
	  {20.0F, 0.6F, 1.0F},
	  {20.0F, 0.4F, 1.0F},
	  {20.0F, 0.2F, 1.0F},
	  {40.0F, 1.0F, 1.0F},
	  {40.0F, 0.8F, 1.0F},
	  {40.0F, 0.6F, 1.0F},
	  {40.0F, 0.4F, 1.0F},
	  {40.0F, 0.2F, 1.0F},
	  {60.0F, 1.0F, 1.0F},
	  {60.0F, 0.8F, 1.0F},
	  {60.0F, 0.6F, 1.0F},
	  {60.0F, 0.4F, 1.0F},
	  {60.0F, 0.2F, 1.0F},
	  {80.0F, 1.0F, 1.0F},
	  {80.0F, 0.8F, 1.0F},
	  {80.0F, 0.6F, 1.0F},
	  {80.0F, 0.4F, 1.0F},
	  {80.0F, 0.2F, 1.0F},
	  {100.0F, 1.0F, 1.0F},
	  {100.0F, 0.8F, 1.0F},
	  {100.0F, 0.6F, 1.0F},
	  {100.0F, 0.4F, 1.0F},
	  {100.0F, 0.2F, 1.0F},
	  {120.0F, 1.0F, 1.0F},
	  {120.0F, 0.8F, 1.0F},
	  {120.0F, 0.6F, 1.0F},
	  {120.0F, 0.4F, 1.0F},
	  {120.0F, 0.2F, 1.0F},
	  {140.0F, 1.0F, 1.0F},
	  {140.0F, 0.8F, 1.0F},
	  {140.0F, 0.6F, 1.0F},
	  {140.0F, 0.4F, 1.0F},
	  {140.0F, 0.2F, 1.0F},
	  {160.0F, 1.0F, 1.0F},
	  {160.0F, 0.8F, 1.0F},
	  {160.0F, 0.6F, 1.0F},
	  {160.0F, 0.4F, 1.0F},
	  {160.0F, 0.2F, 1.0F},
	  {180.0F, 1.0F, 1.0F},
	  {180.0F, 0.8F, 1.0F},
	  {180.0F, 0.6F, 1.0F},
	  {180.0F, 0.4F, 1.0F},
	  {180.0F, 0.2F, 1.0F},
	  {200.0F, 1.0F, 1.0F},
	  {200.0F, 0.8F, 1.0F},
	  {200.0F, 0.6F, 1.0F},
	  {200.0F, 0.4F, 1.0F},
	  {200.0F, 0.2F, 1.0F},
	  {220.0F, 1.0F, 1.0F},
	  {220.0F, 0.8F, 1.0F},
	  {220.0F, 0.6F, 1.0F},
	  {220.0F, 0.4F, 1.0F},
	  {220.0F, 0.2F, 1.0F},
	  {240.0F, 1.0F, 1.0F},
	  {240.0F, 0.8F, 1.0F},
	  {240.0F, 0.6F, 1.0F},
	  {240.0F, 0.4F, 1.0F},
	  {240.0F, 0.2F, 1.0F},
	  {260.0F, 1.0F, 1.0F},
	  {260.0F, 0.8F, 1.0F},
	  {260.0F, 0.6F, 1.0F},
	  {260.0F, 0.4F, 1.0F},
	  {260.0F, 0.2F, 1.0F},
	  {280.0F, 1.0F, 1.0F},
	  {280.0F, 0.8F, 1.0F},
	  {280.0F, 0.6F, 1.0F},
	  {280.0F, 0.4F, 1.0F},
	  {280.0F, 0.2F, 1.0F},
	  {300.0F, 1.0F, 1.0F},
	  {300.0F, 0.8F, 1.0F},
	  {300.0F, 0.6F, 1.0F},
	  {300.0F, 0.4F, 1.0F},
	  {300.0F, 0.2F, 1.0F},
	  {320.0F, 1.0F, 1.0F},
	  {320.0F, 0.8F, 1.0F},
	  {320.0F, 0.6F, 1.0F},
	  {320.0F, 0.4F, 1.0F},
	  {320.0F, 0.2F, 1.0F},
	  {340.0F, 1.0F, 1.0F},
	  {340.0F, 0.8F, 1.0F},
	  {340.0F, 0.6F, 1.0F},
	  {340.0F, 0.4F, 1.0F},
	  {340.0F, 0.2F, 1.0F},
  };

  public ColorPickerDialog(final Context context) {
      super(context, R.style.Theme_Dialog);
  }

  public void setListener(FloatArrayListener l) {
      this.listener = l;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The no-title feature must be requested before setContentView adds content, or the window
      // throws.
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.color_picker_page);
      GridView grid = (GridView) findViewById(R.id.content);
      grid.setOnItemClickListener(this);
      adapter = new ColorAdapter(this, getContext(), colors);
      grid.setAdapter(adapter);
      ImageButton close = (ImageButton) findViewById(R.id.close);
      close.setOnClickListener(new CloseClickListener(this));
      // Cancelling, such as with the back key, then goes through CancelClickListener, which
      // dismisses the dialog.
      setCancelable(true);
      setOnCancelListener(new CancelClickListener(this));
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      if (listener != null) {
          // Position indexes the same color table the adapter was built on, so position 7 yields
          // {20, 0.6, 1}.
          listener.onValues((float[])adapter.getItem(position));
      }
      dismiss();
  }

  @Override
  public void show() {
      super.show();
  }
}
