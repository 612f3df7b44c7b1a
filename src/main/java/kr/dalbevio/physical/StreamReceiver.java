package kr.dalbevio.physical;

/**
 * Base class for receiving data stream.
 */
public abstract class StreamReceiver {
  /**
   * Only the first length bytes of buffer are valid. The timestamp applies to the whole chunk.
   */
  public abstract void onData(byte[] buffer, int length, long timestamp);
}
