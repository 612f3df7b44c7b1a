/*
 * Client that wraps a new AlphaRoboid and reports the same category string AlphaHandler uses.
 */
package kr.dalbevio.physical.alpha;

import org.welmetra.android.robot.RobotServiceClient;

public final class AlphaRobot extends RobotServiceClient {

    public AlphaRobot() {
        super(new AlphaRoboid());
    }

    @Override
    public String getCategory() {
        return "kr.dalbevio.physical.alpha";
    }

}
