package org.welmetra.android.robot;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.registry.RobotRegistry;

/**
 * Test helper: keeps a robot the way the naming flow does (RobotNamingAdapter.saveRobotName adds
 * it, makes it the current robot and saves the list).
 */
public final class NamedRobots {

    public static RobotEntry store(SmartApplication app, String targetPackage, String name) {
        RobotRegistry registry = app.getRobotRegistry();
        RobotManager robots = app.getRobotRequestReceiver();
        RobotEntry robot = RobotEntry.create(registry, registry.findRobotByTarget(targetPackage), name, "00:11:22:33:44:55");
        robots.addRobot(robot);
        robots.setCurrentRobot(robot);
        robots.saveRobots();
        return robot;
    }
}
