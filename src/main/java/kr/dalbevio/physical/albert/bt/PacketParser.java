/*
 * Reassembles packets from a byte stream with a state machine that expects 0xAA 0x55, a length
 * byte, a type byte, the payload, and then 0x0D 0x0A. Each complete packet goes to the listener in
 * the shared 1024-byte buffer, valid only until the next packet overwrites it. State carries
 * across onData calls, so a packet may span several chunks; each packet is stamped with the time
 * of the chunk that completed it.
 */
package kr.dalbevio.physical.albert.bt;

import kr.dalbevio.physical.StreamReceiver;

/**
 * 패킷 파싱 분석 클래스.
 */
public final class PacketParser extends StreamReceiver
{

	private int index;
	private int state;
	private int length;
	private int type;
	private long timestamp;
	
	private final byte[] buffer = new byte[1024];
	
	
	private PacketListener listener;
	
	/** Create PacketParser */
	public PacketParser(PacketListener listener) {
		this.listener = listener;
	} // PacketParser()
	
	/** 바이트가 하나씩 그때 그때 들어옴 */
	private void parseByte(byte value) {
		switch (state) {

			case 0: {
				if (value == (byte)0xaa) {
					state = 1;
				}
				break;
			}
			case 1: {
				if (value == (byte)0x55) {
					state = 2;
				} else {
					state = 0;
				}
				break;
			}
			case 2: {
				// The byte counts 4 beyond the payload, so 0x14 (20) means 16 payload bytes.
				// Because it is signed, values of 0x80 and above give a negative length.
				length = value - 4;
				state = 3;
				break;
			}
			case 3: {
				type = value;
				state = 4;
				index = 0;
				break;
			}
			case 4: {
				// Once more than 120 bytes are stored, the next byte aborts the packet and resumes
				// the search for 0xAA, which keeps writes far inside the buffer.
				if (index > 120) {
					index = 0;
					state = 0;
				} else if (index < length) {
					buffer[index++] = value;
				} else if (value == 0x0d) {
					buffer[index++] = value;
					state = 5;
				} else {
					index = 0;
					state = 0;
				}
				break;
			}
			case 5: {
				if (value == 0x0a) {
					// Both terminators are stored, but the reported length counts only the
					// payload.
					buffer[index] = value;
					index = 0;
					state = 0;
					listener.onPacket(type, buffer, length, timestamp);
					
				} else {
					index = 0;
					state = 0;
				}
				break;
			}
			default: {
				index = 0;
				state = 0;
				break;
			}
		}
	} // parseByte(byte)
	
	/**
	 * 파서 초기화
	 */
	public void reset() {
		index = 0;
		state = 0;
		length = 0;
		type = 0;
	} // reset()

	@Override 
	public void onData(byte[] buffer, int size, long when) {
		timestamp = when;
		for (int n = 0; n < size; ++n) {
			parseByte(buffer[n]);
		}
	} // onData(byte[], int, long)
} // class PacketParser
