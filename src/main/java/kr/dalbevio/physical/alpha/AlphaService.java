/*
 * Service whose controller factory builds a new AlphaHandler on each call, passing the context and
 * the address string as its flag.
 */
package kr.dalbevio.physical.alpha;

import android.content.Context;

import org.welmetra.android.clip.RobotController;
import org.welmetra.android.clip.RobotService;

public final class AlphaService extends RobotService {


    @Override
    protected RobotController createController(Context context, String address) {
        return new AlphaHandler(context, address);
    }

}
