/*
 * Binds AppInfo items to folder rows, reusing inflated rows through a FolderViewHolder stored as
 * the row tag. Each row gets the item icon in a BitmapIconDrawable, its title, GONE when the item
 * is hidden, and, while shaking is on, a visible remove button and a looping shake on the icon.
 * setShaking only flips the flag; rows change the next time getView binds them.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

final class FolderAdapter extends ArrayAdapter {
	private boolean shaking;
	private final LayoutInflater inflater;
	private AnimationSet shakeAnimation;

	/**
	 * Constructor
	 */
	public FolderAdapter(Context context, List items) {
		// Resource 0 goes unused because getView inflates its own layout.
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * apply shake
	 */
	private void applyShake(View view) {
		if (shaking) {
			// Built once and shared by every icon: a one-pixel half-circle shift every 200 ms plus
			// a rotation between -5 and 5 degrees about the centre that reverses, both repeating
			// forever.
			if (shakeAnimation == null) {
				shakeAnimation = new AnimationSet(true);

				final Animation t = new CircleAnimation(1.0f);
				t.setDuration(200);
				t.setRepeatCount(Animation.INFINITE);
				shakeAnimation.addAnimation(t);

				final Animation r = new RotateAnimation(-5.0f, 5.0f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				r.setDuration(200);
				r.setRepeatCount(Animation.INFINITE);
				r.setRepeatMode(Animation.REVERSE);

				shakeAnimation.addAnimation(r);
				shakeAnimation.setInterpolator(getContext(),
						android.R.anim.linear_interpolator);
			}

			view.startAnimation(shakeAnimation);
		} else {
			// Clears any shake a recycled row still carries.
			view.clearAnimation();
		}
	}

	void setShaking(boolean shaking) {
		this.shaking = shaking;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		final AppInfo item = (AppInfo)getItem(position);
		FolderViewHolder holder;

		if (convertView == null) {
			view = inflater.inflate(R.layout.app_item_in_folder, parent, false);
			holder = new FolderViewHolder(this);
			holder.icon = (ImageView)view.findViewById(R.id.icon);
			holder.removeButton = (ImageView)view.findViewById(R.id.remove);
			holder.title = (TextView)view.findViewById(R.id.title);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (FolderViewHolder)view.getTag();
		}

		if (item.icon != null) {
			holder.icon.setImageDrawable(new BitmapIconDrawable(item.icon));
		} else {
			holder.icon.setImageDrawable(null);
		}

		if (shaking) {
			holder.removeButton.setVisibility(View.VISIBLE);
		} else {
			holder.removeButton.setVisibility(View.GONE);
		}

		holder.title.setText(item.title);

		if (item.visible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
		applyShake(holder.icon);
		return view;
	}
}
