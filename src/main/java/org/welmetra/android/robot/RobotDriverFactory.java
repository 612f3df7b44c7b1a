/*
 * Picks a robot driver by target package name: the alpha, albert and albert.pop packages each get
 * their own driver class, and any other name yields null. A created driver has the context set
 * before it is returned.
 */
package org.welmetra.android.robot;

import android.content.Context;

import kr.dalbevio.physical.albert.AlbertRobot;
import kr.dalbevio.physical.albert.pop.AlbertPopRobot;
import kr.dalbevio.physical.alpha.AlphaRobot;

public final class RobotDriverFactory
{

    public static RobotServiceClient createDriver(Context context, String targetPackage)
    {
        RobotServiceClient driver = null;
        
        // Calling equals on the constant lets a null package fall through to the null result
        // without throwing.
        if("kr.dalbevio.physical.alpha".equals(targetPackage))
            driver = new AlphaRobot();
        else if("kr.dalbevio.physical.albert".equals(targetPackage))
            driver = new AlbertRobot();
        else if("kr.dalbevio.physical.albert.pop".equals(targetPackage))
            driver = new AlbertPopRobot();

        if(driver != null)
            driver.setContext(context);
        
        return driver;
    }
}
