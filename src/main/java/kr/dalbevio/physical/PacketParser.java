/*
 * Finds frames in a byte stream with a state machine whose fields persist between onData calls, so
 * a frame may span several chunks. A finished frame goes to the listener with its payload length
 * and the timestamp of the chunk that ended it. A byte that breaks the format drops the partial
 * frame.
 */
package kr.dalbevio.physical;

/**
 * Parser to get packet from stream.
 */
public final class PacketParser extends StreamReceiver {
  private final FramePacketListener listener;
  private final byte[] buffer = new byte[1024];
  
  private long timestamp;
  private int state;
  private int length;
  private int type;
  private int count;
  
  public PacketParser(FramePacketListener listener) {
    this.listener = listener;
  }
  
  // Frame: 0xAA 0x55, length, type, payload, '\r' '\n'.
  private void parseByte(byte value) {
    switch (state) {
      case 0:
        if (value == -86) {
          state = 1;
        }
        break;
      case 1:
        if (value == 85) {
          state = 2;
        } else {
          state = 0;
        }
        break;
      case 2:
        // Payload size is the byte minus 4, so 10 gives 6 bytes. A value under 4 gives none, so
        // '\r' must come next.
        length = value - 4;
        state = 3;
        break;
      case 3:
        type = value;
        state = 4;
        count = 0;
        break;
      case 4:
        // Limits payloads to 120 bytes: at length 121 the count reaches 121, and the next byte
        // resets the parser.
        if (count > 120) {
          count = 0;
          state = 0;
        } else if (count < length) {
          buffer[count++] = value;
        } else if (value == 13) {
          buffer[count++] = value;
          state = 5;
        } else {
          count = 0;
          state = 0;
        }
        break;
      case 5:
        if (value == 10) {
          buffer[count] = value;
          count = 0;
          state = 0;
          listener.onPacket(type, buffer, length, timestamp);
        } else {
          count = 0;
          state = 0;
        }
        break;
      default:
        count = 0;
        state = 0;
    }
  }
  /**
   * Reset the decoder's state.
   */
  public void reset() {
    state = 0;
    count = 0;
    length = 0;
    type = 0;
  }
  
  @Override
  public void onData(byte[] data, int length, long timestamp) {
    this.timestamp = timestamp;
    for (int i = 0; i < length; i++) {
      parseByte(data[i]);
    }
  }
}
