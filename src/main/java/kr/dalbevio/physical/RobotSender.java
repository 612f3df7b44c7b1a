/*
 * Writes command frames to a Bluetooth socket for the robot service. onExtendedEvent has the
 * service encode a command into a shared buffer and writes it at once. onData copies incoming
 * frames into a 30-slot ring buffer, and sendNext drains it one frame per call; the queue indices
 * and count are guarded by queueLock. The output stream is opened on the first write. cancel
 * detaches this sender from the channel manager, and sendFinal sends a power-off or reset
 * sequence, then waits 100 ms.
 */
package kr.dalbevio.physical;

import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.OutputStream;

import org.welmetra.android.util.ChannelManager;
import org.welmetra.android.util.FrameListener;

final class RobotSender implements FrameListener {
  private final ChannelManager connection;
  private final BluetoothSocket socket;
  final BluetoothRobotService service;
  private final byte[] sendBuffer;
  private final byte[] commandBuffer;
  // ring buffer of frames waiting to be sent
  private byte[][] queue;
  private int readIndex;
  private int writeIndex;
  /**
   * Number of filled slots, 0..30; it tells full from empty when readIndex equals writeIndex.
   */
  private int queuedCount;
  private final Object queueLock;
  private OutputStream outputStream;

  
  RobotSender(BluetoothRobotService service, final BluetoothSocket socket)
  {
	super();
    this.service = service;
    this.sendBuffer = new byte[10];
    this.commandBuffer = new byte[20];
    this.queueLock = new Object();

    this.socket = socket;
    this.connection = service.getChannelManager();
    // Registering here means frames can reach onData before any sendNext call; they wait in the
    // queue.
    this.connection.setListener(this);
    this.queue = new byte[30][];
  }

  void cancel()
  {
    connection.setListener(null);
    Log.v("WelmeTra","[RobotService: Sender] cancel");
  }

  @Override
  public void onExtendedEvent(int type, int arg1, int arg2, int arg3, Object arg4)
  {
    // Each case has the service fill the buffer and return a byte count; writeBytes skips counts
    // of zero or less. Unlisted types, such as 5, send nothing.
    byte[] buffer = commandBuffer;
    switch (type) {
    case 4:
      writeBytes(buffer, this.service.readValue(buffer, arg1), true);
      break;
    case 3:
      writeBytes(buffer, this.service.writeData(buffer, arg1), true);
      break;
    case 1:
      writeBytes(buffer, this.service.parseFrameRange(buffer, arg1, arg2), true);
      break;
    case 2:
      writeBytes(buffer, this.service.parseFrame(buffer, arg1), true);
      break;
    case 6:
      writeBytes(buffer, this.service.readMotorData(buffer), true);
      break;
    case 7:
      writeBytes(buffer, this.service.readBoardData(buffer), true);
      break;
    case 8:
      writeBytes(buffer, this.service.writeData(buffer, arg1, arg2), true);
      break;
    case 9:
      writeBytes(buffer, this.service.parseFrameSegment(buffer, arg1, arg2, arg3), true);
      break;
    case 10:
    	writeBytes(buffer, this.service.parseMessage(buffer), true);
    	break;
    case 11:
    	writeBytes(buffer, this.service.readSensorData(buffer), true);
        break;
    }
  }

  void sendFinal(boolean forceReset)
  {
  	Log.v("WelmeTra","[RobotService: Sender] FUNCTION sendFinal start");
    byte[] buffer = sendBuffer;
    boolean powerOff = PreferenceManager.getDefaultSharedPreferences(service.getContext()).getBoolean("preferences_poweroff", true);

    // Power-off is sent when the service supports it and either the preference (default true) or
    // forceReset asks for it; otherwise an optional stop frame (type 1, zeros) precedes a reset
    // message.
    if (service.hasPowerOffPacket() && (powerOff || forceReset)) {
	    writeBytes(buffer, this.service.readStatus(buffer), true);
        Log.v("WelmeTra","[RobotService: Sender] send power off");
    }    	
    else {
	    if (service.needsStopPacket()) {
	        onExtendedEvent(1, 0, 0, 0, null);
	    }
	    Log.v("WelmeTra","[RobotService: Sender] send reset 1");
	    writeBytes(buffer, this.service.parseMessage(buffer), true);    	
	    Log.v("WelmeTra","[RobotService: Sender] send reset 2");
    }

    try {
      // Blocks the calling thread for 100 ms after the final writes; an interrupt ends the wait
      // early and is swallowed.
      Thread.sleep(100L);
    } catch (InterruptedException localInterruptedException) {
    }
    Log.v("WelmeTra","[RobotService: Sender] FUNCTION sendFinal end");
  }

  @Override
  public void onData(byte[] data, int length)
  {
    if (data == null)
      return;
    synchronized (this.queueLock)
    {
      // With 30 frames waiting, new frames are dropped without notice.
      if (this.queuedCount >= 30)
      {
    	return;
      }
      byte[] buffer = this.queue[this.writeIndex];
      if ((buffer == null) || (buffer.length != length))
      {
        buffer = new byte[length];
        this.queue[this.writeIndex] = buffer;
      }
      // The frame is copied, so the caller may reuse data after returning; length must not exceed
      // data.length or arraycopy throws.
      System.arraycopy(data, 0, buffer, 0, length);
      this.writeIndex = ((this.writeIndex + 1) % 30);
      this.queuedCount += 1;
    }
  }
  
  public void writeBytes(byte[] buffer, int size, boolean isFinal) {
      if ((buffer != null) && (size > 0) && (this.socket != null)) {
          // If fetching the stream fails, this frame is dropped and the next write tries again.
          if (this.outputStream == null)
            try {
              this.outputStream = this.socket.getOutputStream();
            } catch (Exception ex) {
              Log.v("WelmeTra","[RobotService: Sender] error in getting output stream: " + ex.getMessage());
              return;
            }
          try {
            this.outputStream.write(buffer, 0, size);  // send
            // Only command writes flush; frames sent by sendNext are written without flushing.
            if (isFinal)
              this.outputStream.flush();
          }
          catch (Exception ex)
          {
        	  Log.v("WelmeTra","[RobotService: Sender] error in writing: " + ex.getMessage());
          }
        }
  }

  void sendNext()
  {
    byte[] buffer = null;
    synchronized (this.queueLock)
    {
      if (this.queuedCount <= 0) {
    	return;
      }
      buffer = this.queue[this.readIndex];
      this.queue[this.readIndex] = null;
      this.readIndex = ((this.readIndex + 1) % 30);
      this.queuedCount -= 1;
    }
    // Writing outside the lock keeps a slow socket from blocking onData.
    writeBytes(buffer, buffer.length, false);
  }
}
