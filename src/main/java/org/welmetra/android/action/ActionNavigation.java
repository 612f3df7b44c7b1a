/*
 * Drives a two-motor robot along a path of waypoints with a state machine advanced by playNext.
 * parseSettings reads optional start position, target position, path, target angle, speed preset
 * and mode, and records each in dirtyFlags; encodeSettings echoes the flagged fields back.
 * configure binds sensor and motor channels by robot category, and onStart resets everything and
 * enters state 1. Each tick reads position and heading, asks TurnController for left and right
 * motor values, and moves on when it returns null: 1 initial turn, 2 curve through waypoints, 3
 * final approach, 4 turn to the target angle, then stop and complete(); modes 2 and 3 instead
 * pivot in states 5 and 6 and then go to 4.
 */
package org.welmetra.android.action;

import java.util.ArrayList;

import org.robot.device.DeviceSession;
import org.robot.device.MotorChannel;

public final class ActionNavigation extends RobotActionService {
	private final int[] startPos = new int[2];
	private final int[] targetPos = new int[2];
	private final int[] targetAngle = new int[1];
	private final int[] speedLevel = { 3 };
	private final int[] mode = new int[1];
	private int[] path;
	private int dirtyFlags;
	private boolean hasStartPos;
	private boolean hasTargetPos;
	private boolean hasHeadingTarget;
	private byte[] buffer;
	private MotorChannel positionSensor;
	private MotorChannel headingSensor;
	private MotorChannel leftMotor;
	private MotorChannel rightMotor;
	private MotorChannel gyro;
	/**
	 * Coordinates built from path pairs; replaced whole by each accepted path.
	 */
	private final ArrayList waypoints = new ArrayList();

	private int waypointIndex;
	private boolean headingSet;
	private int currentX = -1;
	private int currentY = -1;
	private int heading;
	private double initialBearing;
	/**
	 * 0 is idle; 1 to 6 are the steps run in playNext.
	 */
	private int state;
	private final TurnController planner = new TurnController();

	/**
	 * Stops the motors, returns to idle and forgets the position so the next run starts from fresh
	 * sensor readings.
	 */
	private void resetState() {
		if ((leftMotor != null) && (rightMotor != null)) {
			leftMotor.write(0);
			rightMotor.write(0);
		}

		headingSet = false;
		state = 0;
		currentX = -1;
		currentY = -1;
		waypointIndex = 0;

		planner.reset();
	}

	@Override
	public void configure(DeviceSession session) {
		// Each known category maps to its own channel ids; for any other category the fields keep
		// their earlier values, null if never set, and playNext then returns at once when the
		// sensors are null.
		String packageName = session.getCategory();
		if ("kr.dalbevio.physical.alpha".equals(packageName)) {
			gyro = session.getChannel(1048584);
			leftMotor = session.getChannel(1048579);
			rightMotor = session.getChannel(1048580);
			positionSensor = session.getChannel(1048588);
			headingSensor = session.getChannel(1048589);
		} else if (("kr.dalbevio.physical.albert".equals(packageName))) {
			gyro = session.getChannel(2097160);
			leftMotor = session.getChannel(2097155);
			rightMotor = session.getChannel(2097156);
			positionSensor = session.getChannel(2097164);
			headingSensor = session.getChannel(2097165);
		}
	}

	@Override
	protected void parseSettings(byte[] packet) {
		if ((packet == null) || (packet.length < 3))
			return;
		if ((packet[1] & 0x80) != 0) {
			// The payload starts at offset 3; byte 2 is not read.
			int offset = 3;
			int mask = 0;

			if ((packet[1] & 0x40) != 0) {
				offset = ByteCodec.readInts(packet, offset, startPos);
				hasStartPos = true;
				mask |= 1073741824;
			}

			if ((packet[1] & 0x20) != 0) {
				offset = ByteCodec.readInts(packet, offset, targetPos);
				hasTargetPos = true;
				mask |= 536870912;
			}

			if ((packet[1] & 0x10) != 0) {
				// The count is a number of int values, not of points.
				int count = ByteCodec.readInt(packet, offset);
				offset += 4;

				// the path holds x/y pairs, 4 bytes per value, within the packet
				if ((count < 0) || ((count & 1) != 0)
						|| (count > (packet.length - offset) / 4)) {
					// A bad count keeps the bits of fields already read, skips every later field
					// and leaves the previous path and waypoints in place.
					dirtyFlags |= mask;
					return;
				}

				path = new int[count];
				offset = ByteCodec.readInts(packet, offset, path);

				waypoints.clear();
				// Example: count 4 with values 1,2,3,4 gives waypoints (1,2) and (3,4).
				for (int i = 0; i < path.length; i += 2) {
					waypoints
							.add(new Coordinate(path[i], path[(i + 1)]));
				}
				mask |= 268435456;
			}

			if ((packet[1] & 0x8) != 0) {
				offset = ByteCodec
						.readShorts(packet, offset, targetAngle);
				// Clamps to -179..180 degrees.
				if (targetAngle[0] < -179) {
					targetAngle[0] = -179;
				} else if (targetAngle[0] > 180) {
					targetAngle[0] = 180;
				}
				hasHeadingTarget = true;
				mask |= 134217728;
			}

			if ((packet[1] & 0x4) != 0) {
				offset = ByteCodec.readUnsignedBytes(packet, offset,
						speedLevel);
				// An out-of-range level falls back to 3, the default, before the preset is
				// applied.
				if ((speedLevel[0] < 0) || (speedLevel[0] > 5)) {
					speedLevel[0] = 3;
				}

				planner.applyPreset(speedLevel[0]);
				mask |= 67108864;
			}

			if ((packet[1] & 0x2) != 0) {
				offset = ByteCodec.readUnsignedBytes(packet, offset, mode);
				if ((mode[0] < 0) || (mode[0] > 3)) {
					mode[0] = 0;
				}

				// Mode also picks the path taken in playNext: 2 and 3 pivot instead of following
				// waypoints.
				planner.setMirrored(mode[0]);
				mask |= 33554432;
			}

			dirtyFlags |= mask;
		}
	}

	@Override
	protected String getActionId() {
		return "org.welmetra.android.action.navigation";
	}

	@Override
	protected byte[] encodeSettings() {
		byte[] packet = buffer;
		int mask = dirtyFlags;

		// fixed fields take 23 bytes; the path adds its count and 4 bytes per value
		int bufferSize = 23;
		// Example: a path of 6 values needs 23 + 24 + 4 = 51 bytes.
		if (((mask & 0x10000000) != 0) && (path != null)) {
			bufferSize += 4 * path.length + 4;
		}

		// The buffer only grows; a smaller packet reuses the larger array.
		if ((packet == null) || (bufferSize > packet.length)) {
			buffer = new byte[bufferSize];
			packet = buffer;
		}
		packet[0] = 1;
		packet[1] = 0;
		packet[2] = 0;

		int offset = 3;
		if ((mask & 0x40000000) != 0) {
			// Each OR sets the high bit plus the same flag bit parseSettings tests, e.g. 160 is
			// 0x80 | 0x20.
			packet[1] |= 192;
			offset = ByteCodec.writeInts(packet, offset, startPos);
		}

		if ((mask & 0x20000000) != 0) {
			packet[1] |= 160;
			offset = ByteCodec.writeInts(packet, offset, targetPos);
		}

		if (((mask & 0x10000000) != 0) && (path != null)) {
			packet[1] |= 144;
			offset = ByteCodec.writeInts(packet,
					ByteCodec.writeInt(packet, offset, path.length), path);
		}

		if ((mask & 0x8000000) != 0) {
			packet[1] |= 136;
			offset = ByteCodec.writeShorts(packet, offset, targetAngle);
		}

		if ((mask & 0x4000000) != 0) {
			packet[1] |= 132;
			offset = ByteCodec.writeBytes(packet, offset, speedLevel);
		}

		if ((mask & 0x2000000) != 0) {
			packet[1] |= 130;
			offset = ByteCodec.writeBytes(packet, offset, mode);
		}

		return packet;
	}

	@Override
	protected void reset() {
		dirtyFlags = 0;
	}

	@Override
	protected boolean onStart() {
		resetState();
		state = 1;
		return true;
	}

	@Override
	protected boolean onStop() {
		resetState();
		return true;
	}

	@Override
	public void playNext() {
		if ((positionSensor == null) || (headingSensor == null))
			return;

		// Negative readings are ignored, so the last known position is kept.
		int newX = positionSensor.read(0);
		int newY = positionSensor.read(1);
		if (newX >= 0) {
			currentX = newX;
		}
		if (newY >= 0) {
			currentY = newY;
		}

		heading = headingSensor.read();
		switch (state) {
		case 1:
			// An empty path goes idle without calling complete().
			if (waypoints.isEmpty()) {
				state = 0;
			} else {
				double originHeading = Math.toRadians(heading);
				// Once the heading is set, the bearing from the earlier tick is reused.
				double bearing = initialBearing;

				if (!headingSet) {
					// Runs on every tick until a bearing is fixed, including ticks that return
					// early while spinning.
					if ((hasStartPos) && (gyro != null)) {
						gyro.write(startPos);
					}

					Coordinate target = (Coordinate) waypoints.get(0);
					if (hasTargetPos) {
						// With a target position, the bearing runs from it to the first waypoint:
						// target (0,0) and waypoint (10,10) give atan2(10, 10) = pi/4.
						bearing = Math
								.atan2(target.posY - targetPos[1],
										target.posX - targetPos[0]);
						headingSet = true;
					} else {
						if ((currentX < 0) || (currentY < 0)) {
							// position unknown yet: spin in place until the sensor reports one
							if ((leftMotor != null) && (rightMotor != null)) {
								leftMotor.write(20);
								rightMotor.write(-20);
							}
							return;
						}

						bearing = Math.atan2(target.posY - currentY,
								target.posX - currentX);
						headingSet = true;
					}
				}

				initialBearing = bearing;

				int modeValue = mode[0];
				if (modeValue == 2) {
					state = 5;
				} else if (modeValue == 3) {
					state = 6;
				} else {
					// Null means the turn is done, so the next tick starts following the curve.
					int[] output = planner.turnWithHysteresis(originHeading,
							bearing);
					if (output == null) {
						state = 2;
					} else {
						if ((leftMotor != null) && (rightMotor != null)) {
							leftMotor.write(output[0]);
							rightMotor.write(output[1]);
						}
					}
				}
			}
			break;
		case 2:
			Coordinate curvePoint = (Coordinate) waypoints.get(waypointIndex);
			int[] output = planner.approachPointCurve(currentX, currentY,
					Math.toRadians(heading), curvePoint.posX, curvePoint.posY);
			if (output == null) {
				// When the index reaches the number of waypoints, the last one is approached
				// directly.
				if (++waypointIndex == waypoints.size()) {
					state = 3;
				}
			} else {
				if ((leftMotor != null) && (rightMotor != null)) {
					leftMotor.write(output[0]);
					rightMotor.write(output[1]);
				}
			}
			break;
		case 3:
			// The index equals the list size here, so index - 1 is the last waypoint.
			Coordinate target = (Coordinate) waypoints.get(waypointIndex - 1);
			output = planner.approachPoint(currentX, currentY,
					Math.toRadians(heading), target.posX, target.posY);
			if (output == null) {
				// With a target angle the robot turns to it first; otherwise it stops and
				// completes now.
				if (hasHeadingTarget) {
					state = 4;
				} else {
					if ((leftMotor != null) && (rightMotor != null)) {
						leftMotor.write(0);
						rightMotor.write(0);
					}
					state = 0;
					complete();
				}
			} else {
				if ((leftMotor != null) && (rightMotor != null)) {
					leftMotor.write(output[0]);
					rightMotor.write(output[1]);
				}
			}
			break;
		case 4:
			double current = Math.toRadians(heading);
			double targetAngleValue = Math.toRadians(targetAngle[0]);
			output = planner.turnTowardHeading(current, targetAngleValue);
			if (output == null) {
				if ((leftMotor != null) && (rightMotor != null)) {
					leftMotor.write(0);
					rightMotor.write(0);
				}
				state = 0;
				complete();
			} else {
				if ((leftMotor != null) && (rightMotor != null)) {
					leftMotor.write(output[0]);
					rightMotor.write(output[1]);
				}
			}
			break;
		case 5:
			// true for mode 2, false for mode 3; both skip the waypoints and finish by aligning to
			// the target angle.
			output = planner.pivotTurn(Math.toRadians(heading),
					Math.toRadians(targetAngle[0]), true);
			if (output == null) {
				state = 4;
			} else {
				if ((leftMotor != null) && (rightMotor != null)) {
					leftMotor.write(output[0]);
					rightMotor.write(output[1]);
				}
			}
			break;
		case 6:
			output = planner.pivotTurn(Math.toRadians(heading),
					Math.toRadians(targetAngle[0]), false);
			if (output == null) {
				state = 4;
			} else {
				if ((leftMotor != null) && (rightMotor != null)) {
					leftMotor.write(output[0]);
					rightMotor.write(output[1]);
				}
			}
			break;
		}
	}
}
