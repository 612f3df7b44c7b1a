/*
 * Pairs a RobotDescriptor from the registry with a user-visible name and a connection address,
 * derives a preferences file name from the target package, and owns the mutable list of peripheral
 * descriptors that the peripheral update tasks refill. Most getters forward to the descriptor
 * under names that differ from the descriptor method they call, so check each body for what it
 * actually returns.
 */
package org.welmetra.android.robot;

import android.content.Intent;

import java.util.ArrayList;

import org.welmetra.android.registry.RobotDescriptor;
import org.welmetra.android.registry.RobotRegistry;

public final class RobotEntry
{
	private final RobotRegistry registry;
	private final RobotDescriptor info;
	private String name;
	private final String address;
	private final String preferencesName;
	private final ArrayList peripherals = new ArrayList();

	private RobotEntry(RobotRegistry manager, RobotDescriptor robotinfo, String robotName, String robotAddress)
	{
		registry = manager;
		info = robotinfo;
		name = robotName;
		address = robotAddress;
		// Example: target package "a.b" gives "a.b_preferences"; the name is fixed at
		// construction.
		preferencesName = (new StringBuilder()).append(robotinfo.getTargetPackage()).append("_preferences").toString();
	}

	static RobotEntry createFromName(RobotRegistry manager, String pkg, String robotName, String robotAddress)
	{
		// Unlike create, this looks the descriptor up by target package; any null argument returns
		// null.
		if(manager != null && pkg != null && robotName != null && robotAddress != null) {
		    RobotDescriptor info = manager.findRobotByTarget(pkg);
		    return new RobotEntry(manager, info, robotName, robotAddress);
		}
		
		return null;
	}

	public static RobotEntry create(RobotRegistry manager, RobotDescriptor info, String robotName, String robotAddress)
	{
		if(manager == null || info == null || robotName == null || robotAddress == null) 
			return null;
		return new RobotEntry(manager, info, robotName, robotAddress);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		// Null is ignored, so the name stays non-null once created.
		if(value != null) 
			name = value;
	}

	public boolean hasCapability(int type)
	{
		return info.supportsConnection(type);
	}

	public String getAddress()
	{
		return address;
	}

	public String getPreferencesName()
	{
		return preferencesName;
	}

	public String getLabel()
	{
		// Returns the descriptor's base package, not the target package that getPackageName
		// returns.
		return info.getBasePackage();
	}

	public String getPackageName()
	{
		return info.getTargetPackage();
	}

	public int getKind()
	{
		return info.getNameResId();
	}

	public int getFlags()
	{
		return info.getMakerResId();
	}

	public int getStatus()
	{
		return info.getVendorResId();
	}

	public int getRank()
	{
		// Returns the descriptor's connection type.
		return info.getConnectionType();
	}

	public String getDeviceName()
	{
		return info.getDisplayName();
	}

	public int getAccessLevel()
	{
		return info.getIconResId();
	}

	public int getVersion()
	{
		return info.getSplashResId();
	}

	public int getMode()
	{
		return info.getPreferencesResId();
	}

	public Intent createLaunchIntent()
	{
		// The descriptor's intent is copied before extras are added, so the stored intent is left
		// unchanged.
		Intent intent = new Intent(info.getIntent());
		intent.putExtra("roboid.intent.extra.ROBOT_DEVICE", getDeviceName());
		intent.putExtra("roboid.intent.extra.ROBOT_ADDRESS", getAddress());
		return intent;
	}

	public int getPriority()
	{
		return info.getPriority();
	}

	public ArrayList getPeripherals()
	{
		// Returns the live list, not a copy; fillPeripherals clears and refills it in place, so
		// any holder sees each update.
		return peripherals;
	}
}
