/*
 * Keeps the launcher's list of known robots together with the current and selected robot, persists
 * the list as XML-like text in shared preferences and answers robot broadcasts. saveRobots writes
 * one Robot element per entry and a final Current element. loadRobots parses that text back,
 * resolves Current against the entries already read, and then notifies list listeners. Changing
 * the current robot pushes it to the peripheral manager and to change listeners. As a
 * BroadcastReceiver it records the last robot state and peripheral array and includes them in
 * replies to robot requests.
 */
package org.welmetra.android.robot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.registry.RobotRegistry;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class RobotManager extends BroadcastReceiver {
  private final ArrayList<RobotEntry> robots = new ArrayList<RobotEntry>();
  private final ArrayList<RobotListListener> robotListListeners = new ArrayList<RobotListListener>();
  private final ArrayList<RobotChangeListener> robotChangeListeners = new ArrayList<RobotChangeListener>();
  /**
   * Raw current robot: getCurrentRobot exposes it only when it is complete, but saveRobots writes
   * it as it is.
   */
  private RobotEntry currentRobot;
  private RobotEntry selectedRobot;
  private String requestPackage;
  private final SmartApplication application;
  private final RobotRegistry robotStore;
  private final PeripheralManager robotSettings;
  /**
   * Last state from a ROBOT_STATE broadcast other than 5; starts at 0.
   */
  private int robotState;
  /**
   * Last peripheral array from PERIPHERALS_CHANGE, sent along in request replies; may be null.
   */
  private int[] peripherals;

  public RobotManager(SmartApplication application) {
    this.application = application;
    robotStore = application.getRobotRegistry();
    robotSettings = application.getPeripheralManager();
  }

  /**
   * Matches on package name, name and address together, where two null addresses count as equal.
   * It does not lock the list itself; addRobot and loadRobots call it while holding the robots
   * lock.
   */
  private RobotEntry findRobot(String packageName, String name, String address) {
    if (packageName == null || name == null) {
      return null;
    }
    for (final RobotEntry robot : robots) {
      if (packageName.equals(robot.getPackageName()) && name.equals(robot.getName())) {
        String s = robot.getAddress();
        if ((address == null && s == null) || (address != null && address.equals(s))) {
          return robot;
        }
      }
    }
    return null;
  }

  public void reset() {
    this.currentRobot = null;
    this.selectedRobot = null;
    this.requestPackage = null;
  }

  public void setRequestPackage(String requestPackage) {
    this.requestPackage = requestPackage;
  }

  public void addRobotChangeListener(RobotChangeListener listener) {
    if (listener != null) {
      synchronized (robotChangeListeners) {
        if (!robotChangeListeners.contains(listener)) {
          robotChangeListeners.add(listener);
        }
      }
    }
  }

  public void addRobotListListener(RobotListListener listener) {
    if (listener != null) {
      synchronized (robotListListeners) {
        if (!robotListListeners.contains(listener)) {
          robotListListeners.add(listener);
        }
      }
    }
  }

  void setCurrentRobot(RobotEntry robot) {
    this.currentRobot = robot;
    // The peripheral manager gets the robot before the listeners run, including when it is null.
    robotSettings.setRobotInfo(robot);
    synchronized (robotChangeListeners) {
      for (final RobotChangeListener robotChangeListener : robotChangeListeners) {
        robotChangeListener.onCurrentRobotChanged(robot);
      }
    }
    if (robot != null) {
      EasyTracker.b().a("robot", "set_current_robot", robot.getPackageName(), null);
    }
  }

  ArrayList<RobotEntry> getRobots() {
    synchronized (robots) {
      // Returns a copy, so callers can iterate without holding the lock.
      return new ArrayList<RobotEntry>(robots);
    }
  }

  public RobotEntry getRobotById(String packageName) {
    if (packageName == null) {
      return null;
    }
    synchronized (robots) {
      for (final RobotEntry robot : robots) {
        if (packageName.equals(robot.getPackageName())) {
          return robot;
        }
      }
    }
    return null;
  }

  public void removeRobotChangeListener(RobotChangeListener listener) {
    if (listener != null) {
      synchronized (robotChangeListeners) {
        robotChangeListeners.remove(listener);
      }
    }
  }

  public void removeRobotListListener(RobotListListener listener) {
    if (listener != null) {
      synchronized (robotListListeners) {
        robotListListeners.remove(listener);
      }
    }
  }

  public void setSelectedRobot(RobotEntry robot) {
    this.selectedRobot = robot;
  }

  public RobotEntry getCurrentRobot() {
    // Null unless the current robot has a name, a launch intent and an address, so an entry loaded
    // without an address is never reported as current.
    return currentRobot != null && currentRobot.getName() != null && currentRobot.createLaunchIntent() != null
        && currentRobot.getAddress() != null ? currentRobot : null;
  }

  public RobotEntry getRobotByAddress(String address) {
    if (address == null) {
      return null;
    }
    synchronized (robots) {
      for (final RobotEntry robot : robots) {
        if (address.equals(robot.getAddress())) {
          return robot;
        }
      }
    }
    return null;
  }

  boolean addRobot(RobotEntry robot) {
    if (robot == null) {
      return false;
    }
    synchronized (robots) {
      // A robot with the same package, name and address is not added twice; the return value tells
      // whether it was added.
      if (findRobot(robot.getPackageName(), robot.getName(), robot.getAddress()) == null) {
        robots.add(robot);
        return true;
      }
    }
    return false;
  }

  int removeRobot(RobotEntry robot) {
    if (robot == null) {
      return -1;
    }
    String address = robot.getAddress();
    // Before removal, the address is recorded as true in the robot's own preferences file; a robot
    // without an address skips this step.
    if (address != null) {
      SharedPreferences preferences = application.getSharedPreferences(robot.getPreferencesName(), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean(address, true);
      editor.commit();
    }
    synchronized (robots) {
      robots.remove(robot);
      // Returns the remaining count, or -1 above for a null robot.
      return robots.size();
    }
  }

  public RobotEntry getSelectedRobot() {
    return selectedRobot;
  }

  public RobotEntry getRobotByName(String name) {
    if (name == null) {
      return null;
    }
    synchronized (robots) {
      for (final RobotEntry robot : robots) {
        if (name.equals(robot.getName())) {
          return robot;
        }
      }
    }
    return null;
  }

  public String getRequestPackage() {
    return requestPackage;
  }

  public void loadRobots() {
    SharedPreferences preferences = application.getSharedPreferences("org.welmetra.android.launcher_preferences_robot",
        Context.MODE_PRIVATE);
    String s = preferences.getString("preferences_robot_list", null);
    // With no stored list, nothing is cleared and no listener is notified.
    if (s != null) {
      synchronized (robots) {
        // The list is replaced, not merged.
        robots.clear();
        try {
          XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
          factory.setNamespaceAware(true);
          XmlPullParser parser = factory.newPullParser();
          parser.setInput(new StringReader(s));
          int event = parser.getEventType();
          while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
            case XmlPullParser.START_TAG:
              String tag = parser.getName();
              if (tag.equals("Robot")) {
                String id = parser.getAttributeValue(null, "id");
                String name = parser.getAttributeValue(null, "name");
                String a = parser.getAttributeValue(null, "address");
                // Robot elements without an id are skipped; a missing name or address is passed on
                // as null.
                if (id != null) {
                  robots.add(RobotEntry.createFromName(robotStore, id, name, a));
                }
              } else if (tag.equals("Current")) {
                String id = parser.getAttributeValue(null, "id");
                String name = parser.getAttributeValue(null, "name");
                String a = parser.getAttributeValue(null, "address");
                // Current only finds entries read before it, which holds because saveRobots writes
                // it last; when none matches, the current robot becomes null. Change listeners
                // then run while the robots lock is held.
                setCurrentRobot(findRobot(id, name, a));
              }
              break;
            }
            event = parser.next();
          }
        } catch (XmlPullParserException e) {

        } catch (IOException e) {

        }
      }
      // Reached even after a parse or read error stops the loop, with whatever entries were read
      // before it.
      synchronized (robotListListeners) {
        for (final RobotListListener robotListener : robotListListeners) {
          robotListener.onRobotListLoaded();
        }
      }
    }
  }

  private static String escapeXml(String value) {
    // The & is replaced first so the entities added by the later replacements are not escaped
    // again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". Callers pass only non-null values.
    return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public void saveRobots() {
    StringBuilder builder = new StringBuilder("");
    synchronized (robots) {
      for (final RobotEntry robot : robots) {
        // XML format
        builder.append("<Robot ");

        // id
        String id = robot.getPackageName();
        // Attributes with null values are left out, and an entry written without an id is skipped
        // by loadRobots.
        if (id != null) {
          builder.append("id=\"");
          builder.append(escapeXml(id));
          builder.append("\" ");
        }

        // name
        String name = robot.getName();
        if (name != null) {
          builder.append("name=\"");
          builder.append(escapeXml(name));
          builder.append("\" ");
        }

        // address
        String a = robot.getAddress();
        if (a != null) {
          builder.append("address=\"");
          builder.append(escapeXml(a));
          builder.append("\" ");
        }

        builder.append("/>\r\n");
      }
    }
    // Uses the field directly, so an incomplete current robot is still saved.
    if (currentRobot != null) {
      // XML format
      builder.append("<Current ");
      // id
      String id = currentRobot.getPackageName();
      if (id != null) {
        builder.append("id=\"");
        builder.append(escapeXml(id));
        builder.append("\" ");
      }
      // name
      String name = currentRobot.getName();
      if (name != null) {
        builder.append("name=\"");
        builder.append(escapeXml(name));
        builder.append("\" ");
      }
      // address
      String a = currentRobot.getAddress();
      if (a != null) {
        builder.append("address=\"");
        builder.append(escapeXml(a));
        builder.append("\" ");
      }
      builder.append(" />");
    }
    SharedPreferences preferences = application.getSharedPreferences("org.welmetra.android.launcher_preferences_robot",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    // Clearing first removes every other key in this preferences file, leaving only the list.
    editor.clear();
    editor.putString("preferences_robot_list", builder.toString());
    editor.commit();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Replies only when a complete current robot exists; the requester's package is echoed back
    // when one was given.
    if ("roboid.intent.action.ROBOT_REQ".equals(action)) {
      RobotEntry current;
      current = getCurrentRobot();
      if (current != null) {
        String packageName = intent.getStringExtra("roboid.intent.extra.PACKAGE_NAME");
        Intent ack = new Intent("roboid.intent.action.ROBOT_ACK");
        ack.putExtra("roboid.intent.extra.ROBOT_ID", current.getLabel());
        ack.putExtra("roboid.intent.extra.ROBOT_COMPONENT", current.getPackageName());
        ack.putExtra("roboid.intent.extra.ROBOT_NAME", current.getName());
        ack.putExtra("roboid.intent.extra.ROBOT_STATE", robotState);
        if (packageName != null) {
          ack.putExtra("roboid.intent.extra.PACKAGE_NAME", packageName);
        }
        if (peripherals != null) {
          ack.putExtra("roboid.intent.extra.PERIPHERALS", peripherals);
        }
        this.application.sendBroadcast(ack);
      }
    } else if ("roboid.intent.action.ROBOT_STATE".equals(action)) {
      int state = intent.getIntExtra("roboid.intent.extra.ROBOT_STATE", 0);
      // State 5 is not stored, but any other value, including the default 0 for a missing extra,
      // replaces robotState; state 2 also starts monitoring.
      if (state != 5) {
        robotState = state;
      }
      if (state == 2) {
        robotSettings.startMonitoring();
      }
    } else if ("roboid.intent.action.PERIPHERALS_CHANGE".equals(action)) {
      // Replaces the cached array, or resets it to null when the extra is absent.
      peripherals = intent.getIntArrayExtra("roboid.intent.extra.PERIPHERALS");
    }
  }
}
