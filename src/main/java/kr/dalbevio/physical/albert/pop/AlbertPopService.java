/*
 * Robot service that builds one AlbertPopHandler for each context and address it is asked to
 * control.
 */
package kr.dalbevio.physical.albert.pop;

import android.content.Context;

import org.welmetra.android.clip.RobotController;
import org.welmetra.android.clip.RobotService;

public final class AlbertPopService extends RobotService {

    @Override
    protected RobotController createController(Context context, String address) {
        return new AlbertPopHandler(context, address);
    }
}
