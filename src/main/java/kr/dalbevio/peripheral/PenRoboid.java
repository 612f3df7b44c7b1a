/*
 * Turns raw packets into readings for a four-channel peripheral. Channels are registered in the
 * constructor, and isValid runs the native n1 under inputLock and stores its result in
 * optionalFlags. onReceived reports channels 0 and 1 on every call, and channels 2 and 3 only when
 * their flag bit is set.
 */
package kr.dalbevio.peripheral;

import org.robot.device.DataListener;
import org.robot.device.MotorChannel;
import org.welmetra.android.robot.RoboidPeripheral;

public final class PenRoboid extends RoboidPeripheral {
  private final int[][] sensorBuffers;
  private final int[] oidDefaults;
  // Bit 1: OID data present, bit 0: button data present in the last packet.
  private int optionalFlags;

  static {
    System.loadLibrary("pen");
  }

  public PenRoboid(int roboid) {
    super(4);
    sensorBuffers = new int[][] { null, null, null, null };
    // Created once with both entries -2 and passed to every native call alongside the channel
    // buffers.
    oidDefaults = new int[] { -2, -2 };
    super.type = 1;
    super.id = roboid;
    // For roboid 1 this is 0x80101000, giving channel ids 0x80101000 to 0x80101003.
    int oid = 0x80100000 | (roboid << 12);
    setBaseId(oid);
    int[][] bufs = sensorBuffers;
    bufs[0] = (int[]) getValues(addChannel(0, 0, oid | 0x0000, "Signal", 4, 1, Integer.valueOf(0)));
    bufs[1] = (int[]) getValues(addChannel(1, 0, oid | 0x0001, "Battery", 4, 1, Integer.valueOf(0)));
    bufs[2] = (int[]) getValues(addChannel(2, 3, oid | 0x0002, "OID", 4, 1, Integer.valueOf(-1)));
    bufs[3] = (int[]) getValues(addChannel(3, 3, oid | 0x0003, "Button", 4, 1, Integer.valueOf(0)));
  }

  private native int n1(byte[] payload, int[] signal, int[] battery, int[] oid, int[] button, int[] oidDefaults);

  @Override
  protected void onReceived(DataListener handler, long now) {
    MotorChannel[] in = channels;
    int[][] data = sensorBuffers;
    handler.onDataReceived(in[0], data[0], now);
    handler.onDataReceived(in[1], data[1], now);
    if ((optionalFlags & 2) != 0) {
      handler.onDataReceived(in[2], data[2], now);
    }
    if ((optionalFlags & 1) != 0) {
      handler.onDataReceived(in[3], data[3], now);
    }
  }

  @Override
  protected boolean isValid(byte[] data) {
    // The minimum here is 15 bytes; shorter or null input returns false without touching the flags
    // or buffers.
    if (data == null || data.length < 15) {
      return false;
    }
    synchronized (inputLock) {
      int[][] bufs = sensorBuffers;
      optionalFlags = n1(data, bufs[0], bufs[1], bufs[2], bufs[3], oidDefaults);
    }
    markChanged(0);
    markChanged(1);
    if ((optionalFlags & 2) != 0) {
      markChanged(2);
    }
    if ((optionalFlags & 1) != 0) {
      markChanged(3);
    }
    return true;
  }
}
