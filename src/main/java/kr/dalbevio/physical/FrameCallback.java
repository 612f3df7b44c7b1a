package kr.dalbevio.physical;

/**
 * Callback of frame packet.
 */
public interface FrameCallback {
  /**
   * Same shape as FramePacketListener.onPacket.
   */
  void onPacket(int type, byte[] buffer, int length, long timestamp);
}
