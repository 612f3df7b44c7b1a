/*
 * Robot client built around a new AlbertPopRoboid, reporting the handler's category string.
 */
package kr.dalbevio.physical.albert.pop;

import org.welmetra.android.robot.RobotServiceClient;

public final class AlbertPopRobot extends RobotServiceClient {
    public AlbertPopRobot() {
        super(new AlbertPopRoboid());
    }

    @Override
    public String getCategory() {
        return "kr.dalbevio.physical.albert.pop";
    }
}
