/*
 * Robot service client built on an AlbertRoboid that reports its package name as its category.
 */
package kr.dalbevio.physical.albert;

import org.welmetra.android.robot.RobotServiceClient;

public final class AlbertRobot extends RobotServiceClient {
	
	public AlbertRobot() {
		super(new AlbertRoboid());
	}

	@Override
	public String getCategory() {
		return "kr.dalbevio.physical.albert";
	}
	
}
