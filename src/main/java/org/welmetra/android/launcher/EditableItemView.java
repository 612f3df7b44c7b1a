/*
 * Launcher item view that, in edit mode, shows a remove badge for removable items and wobbles its
 * icon; its tag must be an ItemInfo, and launcher must be set before edit mode is switched on,
 * since both are read then.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class EditableItemView extends LinearLayout
{
	private boolean editMode;
	ImageView badgeView;
	View contentView;
	ImageView iconView;
	BitmapIconDrawable iconFilter;
	LauncherActivity launcher;
	ImageView removeBadge;
	private AnimationSet wobbleAnimation;
	TextView titleView;

	public EditableItemView(Context context, AttributeSet attrset)
	{
		super(context, attrset);
	}

	/**
	 * The badge shows only when edit mode is on and the tagged item is removable; the wobble is
	 * then started or cleared to match.
	 */
	void setEditMode(boolean flag)
	{
		editMode = flag;
		ItemInfo info = (ItemInfo)getTag();
		if(flag && info.isRemovable())
			removeBadge.setVisibility(View.VISIBLE);
		else
			removeBadge.setVisibility(View.GONE);
		updateAnimation();
	}

	void refreshBadge()
	{
		ItemInfo info = (ItemInfo)getTag();
		if(editMode && info.isRemovable())
			removeBadge.setVisibility(View.VISIBLE);
		else
			removeBadge.setVisibility(View.GONE);
	}

	void updateAnimation()
	{
		if(editMode)
		{
			// Built once and reused: a 200 ms circle motion plus a rock between -5° and 5° about
			// the icon centre, both repeating forever, the rotation reversing each cycle, sharing
			// one linear interpolator.
			if(wobbleAnimation == null)
			{
				wobbleAnimation = new AnimationSet(true);
				CircleAnimation circle = new CircleAnimation(1.0F);
				circle.setDuration(200L);
				circle.setRepeatCount(Animation.INFINITE);
				wobbleAnimation.addAnimation(circle);
				RotateAnimation rotate = new RotateAnimation(-5F, 5F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
				rotate.setDuration(200L);
				rotate.setRepeatCount(Animation.INFINITE);
				rotate.setRepeatMode(Animation.REVERSE);
				wobbleAnimation.addAnimation(rotate);
				wobbleAnimation.setInterpolator(launcher, android.R.anim.linear_interpolator);
			}
			iconView.startAnimation(wobbleAnimation);
		} else
		{
			iconView.clearAnimation();
		}
	}
}
