/*
 * Turns one length-prefixed packet into a frame in the shared frameBuffer of the
 * AlbertSchoolHandler it was built with. The packet holds two flag bytes and then only the fields
 * those flags mark; decode copies each present field in a fixed order and writes default bytes for
 * absent ones. Both buffers live on the handler, so the returned array is overwritten by the next
 * decode through that handler and must be consumed first.
 */
package kr.dalbevio.physical.albert.frame;

import java.io.DataInputStream;
import java.io.IOException;

import org.welmetra.android.clip.ClipDecoder;

class AlbertDecoder implements ClipDecoder{
	final AlbertSchoolHandler state;
	AlbertDecoder(AlbertSchoolHandler s) {
		this.state = s;
	}	
	
	@Override
	public byte[] decode(DataInputStream stream) {
		byte[] frame = null;
		if (stream != null) {
			try {
				byte flag_l = 0;
				byte flag_r = 0;
				int rawIndex = 3;
				int frameIndex = 3;
				
				// Lengths below 2 would leave no room for the two flag bytes; a stream that ends
				// early makes readInt or readFully throw, which ends in the null return below.
				int length = stream.readInt();
				if (length < 2 || length > 990) return null;
				if (state.rawBuffer == null || state.rawBuffer.length != length) state.rawBuffer = new byte[length];
				byte[] r = state.rawBuffer;
				stream.readFully(r,0,length);
				
				byte[] f = state.frameBuffer;
				frame = f;
				
				// frame header
				f[0] = (byte)0xbf;
				f[1] = (byte)0xc0;
				f[2] = 0;
				
				// r[0] is the first flag byte and must have its top bit set; the header is already
				// written at this point, and r[2] is never read because field data starts at index
				// 3.
				if( (r[rawIndex-3] & 0x80)==0 ) return null;
				
				// the first two raw bytes flag which optional fields follow
				flag_l = r[0];
				flag_r = r[1];
				
				int fields = payloadLength(flag_l, flag_r);
				// The bound is skipped when no field is flagged, so a two-byte flags-only packet
				// passes. Example: flag_l 0xA0 and flag_r 0 give fields 2, so length must be at
				// least 5; the frame gets r[3] and r[4], then 14 zero bytes, ending at index 19.
				if (fields > 0 && rawIndex + fields > length) return null;
				
				// When absent, the 960-byte block leaves no placeholder, so every later slot
				// shifts; bit 0x40 of f[0] tells consumers which layout they got.
				if((flag_l & 0x40)!=0){
					f[0] |= (byte)0x40;
					
					for(int i=0; i<960; i++){
						f[frameIndex++] = r[rawIndex++];
					}
				}
				
				if((flag_l & 0x20)==0)
				{
					f[frameIndex++] = 0; 
					f[frameIndex++] = 100;
				} else {
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;

					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
				}
				
				if((flag_l & 0x10)==0)
				{
					f[frameIndex++] = 0;
				} else {
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
				}
				
				if((flag_l & 0x08)==0)
				{
					f[frameIndex++] = 0;
				} else {
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
				}
				
				if((flag_l & 0x04)==0)
				{
					f[frameIndex++] = 0;
				} else {
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
				}
				
				if((flag_l & 0x02)==0)
				{
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
				} else {
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;

					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
					
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
				}
				
				if((flag_l & 0x01)==0)
				{
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
				} else {
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;

					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
					
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
				}
				
				if((flag_r & 0x80)==0)
				{
					f[frameIndex++] = 0;
				} else {
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
				}
				
				if((flag_r & 0x40)==0)
				{
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
				} else {
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;

					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
				}
				
				// This field and the next write a single zero when absent but 2 or 8 bytes when
				// present, so bits 0x20 and 0x10 of f[1] mark the wider form.
				if((flag_r & 0x20)==0)
				{
					f[frameIndex++] = 0;
				} else {
					f[1] |= 0x20;
					
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
					
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
				}
				
				if((flag_r & 0x10)==0)
				{
					f[frameIndex++] = 0;
				} else {
					f[1] |= 0x10;

					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;

					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
					
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
					
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
					
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
					
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
					
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;
					
					f[frameIndex] = r[rawIndex];
					frameIndex++;
					rawIndex++;

				}

			}catch(IOException e){
				return null;
			}
		}

		return frame;
	}
	
	/**
	 * Counts raw bytes for each flagged field with the same widths decode copies, so both must
	 * change together; bit 0x80 of flag_l is the packet marker and counts nothing.
	 */
	private static int payloadLength(byte flagL, byte flagR) {
		int n = 0;
		if ((flagL & 0x40) != 0) n += 960;
		if ((flagL & 0x20) != 0) n += 2;
		if ((flagL & 0x10) != 0) n += 1;
		if ((flagL & 0x08) != 0) n += 1;
		if ((flagL & 0x04) != 0) n += 1;
		if ((flagL & 0x02) != 0) n += 3;
		if ((flagL & 0x01) != 0) n += 3;
		if ((flagR & 0x80) != 0) n += 1;
		if ((flagR & 0x40) != 0) n += 2;
		if ((flagR & 0x20) != 0) n += 2;
		if ((flagR & 0x10) != 0) n += 8;
		return n;
	}
}
