package kr.dalbevio.physical.albert.bt;

/**
 * Provides Packet parse result.
 */
public interface PacketListener 
{
	/**
	 * Called once per complete packet. The buffer is reused after the call returns.
	 */
	void onPacket(int type, byte[] buffer, int length, long when);
}
