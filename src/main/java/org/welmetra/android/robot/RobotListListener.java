/*
 * Notified after loadRobots has rebuilt the robot list from stored preferences.
 */
package org.welmetra.android.robot;

public interface RobotListListener {
  public void onRobotListLoaded();
}
