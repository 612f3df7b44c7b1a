/*
 * Binds each peripheral descriptor to a recycled list row showing its icon, title, product line
 * and a delete button. While the descriptor reports animating, the row's icon spins once over one
 * second, and SpinAnimationListener clears that flag when the spin ends. The icon's tag records
 * which descriptor the row last showed, so a spin left over from recycling is cancelled.
 */
package kr.dalbevio.physical;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.PeripheralDescriptor;

class PeripheralAdapter extends ArrayAdapter {
  final PeripheralSettingActivity activity;
  private final LayoutInflater inflater;
  
  /**
   * The activity supplies the strings and the peripheral manager that the delete listener reaches;
   * the plain context backs the ArrayAdapter and the inflater. Resource 0 is passed because
   * getView inflates its own layout.
   */
  public PeripheralAdapter(PeripheralSettingActivity context, Context context2, List objects) {
    super(context2, 0, objects);
    activity = context;
    inflater = LayoutInflater.from(context2);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    PeripheralViewHolder holder;
    if (convertView == null) {
      view = inflater.inflate(R.layout.peripheral_setting_item, parent, false);
      holder = new PeripheralViewHolder(this);
      holder.iconView = (ImageView)view.findViewById(R.id.icon);
      holder.nameView = (TextView)view.findViewById(R.id.name);
      holder.productView = (TextView)view.findViewById(R.id.product);
      holder.deleteButton = (ImageButton)view.findViewById(R.id.delete);
      view.setTag(holder);
    } else {
      holder = (PeripheralViewHolder)view.getTag();
    }
    
    PeripheralDescriptor peripheral = (PeripheralDescriptor)getItem(position);
    if (peripheral != null) {
      // A recycled row that now shows a different descriptor must not keep the previous
      // peripheral's spin.
      if (holder.iconView.getTag() != peripheral) {
        Animation animation = holder.iconView.getAnimation();
        if (animation != null) {
          animation.cancel();
          holder.iconView.setAnimation(null);
        }
      }
      
      holder.iconView.setImageResource(peripheral.getIconResource());
      holder.iconView.setTag(peripheral);
      holder.nameView.setText(activity.getString(peripheral.getTitle()));
      
      // The product line is the formatted product string followed directly by the descriptor id.
      holder.productView.setText(new StringBuilder(String.valueOf(activity.getString(R.string.hw_peripheral_product, 
                                                                 activity.getString(peripheral.getProductNameResource())))).
                                 append(peripheral.getId()).toString());
      holder.deleteButton.setOnClickListener(new DeleteClickListener(this, peripheral));
      if (peripheral.isAnimating()) {
        // A spin starts only when none is attached, so a refresh during a spin does not restart
        // it.
        if (holder.iconView.getAnimation() == null) {
          Animation animation = new RotateAnimation(0.0F, 360.0F, 
                                                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
          animation.setDuration(1000);
          animation.setAnimationListener(new SpinAnimationListener(this, peripheral, holder));
          holder.iconView.startAnimation(animation);
        }
      } else {
        Animation animation = holder.iconView.getAnimation();
        if (animation != null) {
          animation.cancel();
          holder.iconView.setAnimation(null);
        }
      }
    }
    return view;
  }
}
