/*
 * Turns raw packets into readings for a six-channel peripheral and passes them to a DataListener.
 * The constructor registers the channels and keeps each one's value array. isValid runs the native
 * n1 on a packet under inputLock and stores its result in optionalFlags. onReceived then reports
 * the fixed channels plus whichever optional ones those flags allow.
 */
package kr.dalbevio.peripheral;

import org.robot.device.DataListener;
import org.robot.device.MotorChannel;
import org.welmetra.android.robot.RoboidPeripheral;

public final class DiceRoboid extends RoboidPeripheral {
  private final int[][] sensorBuffers;
  // Bit 1: fall data present, bit 0: value data present in the last packet.
  private int optionalFlags;

  static {
    System.loadLibrary("dice");
  }

  public DiceRoboid(int roboid) {
    super(6);
    sensorBuffers = new int[][] { null, null, null, null, null, null };
    super.type = 2;
    super.id = roboid;
    // Base id for this device: for roboid 1 it is 0x80201000, and the six channels below get ids
    // 0x80201000 through 0x80201005.
    int oid = 0x80200000 | (roboid << 12);
    setBaseId(oid);
    int[][] bufs = sensorBuffers;
    bufs[0] = (int[]) getValues(addChannel(0, 0, oid | 0x0000, "Signal", 4, 1, Integer.valueOf(0)));
    bufs[1] = (int[]) getValues(addChannel(1, 0, oid | 0x0001, "Temperature", 4, 1, Integer.valueOf(0)));
    bufs[2] = (int[]) getValues(addChannel(2, 0, oid | 0x0002, "Battery", 4, 1, Integer.valueOf(0)));
    bufs[3] = (int[]) getValues(addChannel(3, 0, oid | 0x0003, "Acceleration", 4, 3, Integer.valueOf(0)));
    bufs[4] = (int[]) getValues(addChannel(4, 3, oid | 0x0004, "Fall", 4, 1, Integer.valueOf(-1)));
    bufs[5] = (int[]) getValues(addChannel(5, 3, oid | 0x0005, "Value", 4, 1, Integer.valueOf(0)));
  }

  private native int n1(byte[] payload,
                        int[] signal,
                        int[] temperature,
                        int[] battery,
                        int[] acceleration,
                        int[] fall,
                        int[] value);

  @Override
  protected void onReceived(DataListener handler, long now) {
    MotorChannel[] in = channels;
    int[][] data = sensorBuffers;
    int index = 0;
    // Channels 0 to 3 are reported on every call. Before any packet has been accepted,
    // optionalFlags is 0, so only these four go out.
    do {
      handler.onDataReceived(in[index], data[index], now);
    } while (++index < 4);
    if ((optionalFlags & 2) != 0) {
      handler.onDataReceived(in[4], data[4], now);
    }
    if ((optionalFlags & 1) != 0) {
      handler.onDataReceived(in[5], data[5], now);
    }
  }

  @Override
  protected boolean isValid(byte[] data) {
    // Null input or input under 19 bytes is rejected before the native call, leaving the buffers
    // and flags as they were.
    if (data == null || data.length < 19) {
      return false;
    }
    synchronized (inputLock) {
      int[][] bufs = sensorBuffers;
      optionalFlags = n1(data, bufs[0], bufs[1], bufs[2], bufs[3], bufs[4], bufs[5]);
    }
    int index = 0;
    do {
      markChanged(index);
    } while (++index < 4);
    if ((optionalFlags & 2) != 0) {
      markChanged(4);
    }
    if ((optionalFlags & 1) != 0) {
      markChanged(5);
    }
    return true;
  }
}
