/*
 * Adapts the activity's robot list to the ExpandableListView: each group is a RobotEntry and each
 * child one of its peripherals. Rows are recycled through view holders kept as view tags. The
 * current robot's row shows the connected animation and a remove button, and it expands only while
 * the monitor state is 2. Other rows are selectable, get a plain delete button and stop the
 * animation. A peripheral row spins its icon while the peripheral is flagged as animating.
 */
package org.welmetra.android.robot;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.welmetra.android.launcher.R;

class RobotListAdapter extends BaseExpandableListAdapter {

	final RobotListActivity activity;
	/**
	 * This is the same ArrayList as activity.robots and is read live on every call, so changes go
	 * through that list followed by notifyDataSetChanged.
	 */
	private final ArrayList groups;
	private final LayoutInflater inflater;

	public RobotListAdapter(RobotListActivity activity, Context context, ArrayList robots) {
		this.activity = activity;
		this.groups = robots;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((RobotEntry) groups.get(groupPosition)).getPeripherals().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		PeripheralViewHolder viewHolder = null;
		// The views are looked up once per inflated row; reused rows get their holder back from
		// the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.robot_list_peripheral_item, parent, false);
			viewHolder = new PeripheralViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.title = (TextView) convertView.findViewById(R.id.name);
			viewHolder.subtitle = (TextView) convertView.findViewById(R.id.product);
			viewHolder.button = (ImageButton) convertView.findViewById(R.id.delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PeripheralViewHolder) convertView.getTag();
		}
		PeripheralDescriptor peripheral = (PeripheralDescriptor) getChild(groupPosition, childPosition);
		if (peripheral != null) {
			// The icon's tag records which peripheral the row last showed. When a recycled row now
			// shows a different peripheral, its old rotation is cancelled so it does not carry
			// over.
			if (viewHolder.icon.getTag() != peripheral) {
				Animation anim = viewHolder.icon.getAnimation();
				if (anim != null) {
					anim.cancel();
					viewHolder.icon.setAnimation(null);
				}
			}
			viewHolder.icon.setImageResource(peripheral.getIconResource());
			viewHolder.icon.setTag(peripheral);
			viewHolder.title.setText(peripheral.getTitle());
			// The subtitle is the formatted product string followed directly by the peripheral id.
			viewHolder.subtitle.setText(activity.getString(R.string.hw_peripheral_product, activity.getString(peripheral.getProductNameResource())) + peripheral.getId());
			// A fresh listener is set on each bind because a recycled row may now show a different
			// peripheral.
			viewHolder.button.setOnClickListener(new PeripheralDeleteClickListener(this, peripheral));
			if (peripheral.isAnimating()) {
				// A rotation starts only when none is running, so refreshes during a spin do not
				// restart it.
				if (viewHolder.icon.getAnimation() == null) {
					// Rotates 0 to 360 degrees about the icon's centre over 1000 ms;
					// PeripheralAnimationListener clears the flag when it ends.
					RotateAnimation rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					rotate.setDuration(1000);
					rotate.setAnimationListener(new PeripheralAnimationListener(this, peripheral, viewHolder));
					viewHolder.icon.startAnimation(rotate);
				}
			} else {
				// When the flag is off, any running spin is stopped and detached.
				Animation anim = viewHolder.icon.getAnimation();
				if (anim != null) {
					anim.cancel();
					viewHolder.icon.setAnimation(null);
				}
			}
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((RobotEntry) groups.get(groupPosition)).getPeripherals().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.robot_list_item, parent, false);
			viewHolder = new GroupViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.address = (TextView) convertView.findViewById(R.id.address);
			viewHolder.connected = (ImageView) convertView.findViewById(R.id.connected);
			viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete);
			viewHolder.modifyButton = (ImageButton) convertView.findViewById(R.id.modify);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		RobotEntry robot = (RobotEntry) getGroup(groupPosition);
		if (robot != null) {
			viewHolder.icon.setImageResource(robot.getAccessLevel());
			viewHolder.name.setText(robot.getName());
			viewHolder.address.setText(robot.getAddress());
			// This is an identity check: only the exact object returned as the current robot
			// counts.
			if (robot == activity.robotStore.getCurrentRobot()) {
				// A holder with expanded set starts the drawable at once. A fresh holder posts
				// StartAnimationTask instead, and that task sets expanded.
				if (viewHolder.expanded) {
					AnimationDrawable anim = (AnimationDrawable) viewHolder.connected.getDrawable();
					anim.start();
				} else {
					activity.handler.post(new StartAnimationTask(this, viewHolder));
				}
				viewHolder.connected.setVisibility(View.VISIBLE);
				viewHolder.deleteButton.setOnClickListener(new RemoveRobotClickListener(this, robot));
				// Binding the current row resets the expansion of every group, expanding it only
				// when connected.
				toggleGroupExpansion(groupPosition);
				// The current row is made unclickable and its touches are consumed, so tapping it
				// neither reselects it nor toggles its expansion.
				convertView.setOnClickListener(null);
				convertView.setClickable(false);
				convertView.setOnTouchListener(new ConsumeTouchListener(this));
			} else {
				// This marks the holder so that if it is later reused for the current robot, the
				// animation starts directly.
				viewHolder.expanded = true;
				AnimationDrawable anim = (AnimationDrawable) viewHolder.connected.getDrawable();
				anim.stop();
				viewHolder.connected.setVisibility(View.INVISIBLE);
				// Non-current rows delete without reconnecting; only the current row uses
				// RemoveRobotClickListener.
				viewHolder.deleteButton.setOnClickListener(new DeleteRobotClickListener(this, robot));
				convertView.setOnClickListener(new SelectRobotClickListener(this, robot));
				convertView.setClickable(true);
				convertView.setOnTouchListener(null);
			}
			viewHolder.modifyButton.setOnClickListener(new ModifyRobotClickListener(this, robot));
		}
		return convertView;
	}

	// expands only the given group while connected, collapses all others
	private void toggleGroupExpansion(int groupPosition) {
		// Only a monitor state of 2 lets the current group expand.
		boolean connected = activity.connectionMonitor.getState() == 2;
		int nRobots = groups.size();
		for (int i = 0; i < nRobots; i++) {
			if (i == groupPosition) if (connected) activity.list.expandGroup(i);
			else activity.list.collapseGroup(i);
			else activity.list.collapseGroup(i);
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * SelectRobotClickListener calls this before notifying, so the redraw of the new current row
	 * decides which group opens.
	 */
	final void collapseAll() {
		int nRobots = groups.size();
		for (int i = 0; i < nRobots; i++) {
			activity.list.collapseGroup(i);
		}
	}
}
