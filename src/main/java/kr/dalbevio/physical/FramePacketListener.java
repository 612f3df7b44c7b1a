package kr.dalbevio.physical;

/**
 * Listener for frame packet.
 */
public interface FramePacketListener {
  /**
   * buffer is reused for the next frame; only the first length bytes are payload.
   */
  void onPacket(int type, byte[] buffer, int length, long timestamp);
}
