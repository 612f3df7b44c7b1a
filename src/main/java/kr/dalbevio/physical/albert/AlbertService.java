/*
 * Builds the controller for a robot id: each of three exact ids gets its own handler class, and
 * any other id yields null.
 */
package kr.dalbevio.physical.albert;

import android.content.Context;

import kr.dalbevio.physical.albert.bt.AlbertBtHandler;
import kr.dalbevio.physical.albert.frame.AlbertSchoolHandler;

import org.welmetra.android.clip.RobotController;
import org.welmetra.android.clip.RobotService;

public final class AlbertService extends RobotService {
	@Override
	protected RobotController createController(Context context, String robotId) {
		// Calling equals on the constant means a null robotId falls through to null instead of
		// throwing.
		if("kr.dalbevio.physical.albert".equals(robotId)) {
			return new AlbertHandler(context, robotId);
		} else if("kr.dalbevio.physical.albert.bt".equals(robotId)) {
			return new AlbertBtHandler(context, robotId);
		} else if("kr.dalbevio.physical.albert.school".equals(robotId)) {
			return new AlbertSchoolHandler(context, robotId);
		}
		return null;
	}
}
