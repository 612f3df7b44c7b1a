/*
 * Notified with the new entry, possibly null, whenever the manager sets the current robot.
 */
package org.welmetra.android.robot;

public interface RobotChangeListener {
  public void onCurrentRobotChanged(RobotEntry entry);
}
