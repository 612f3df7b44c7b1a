/*
 * Decodes a length-prefixed packet into the handler's shared frameBuffer, keyed by two leading
 * flag bytes whose set bits mark which optional fields follow. Field data starts at raw index 3,
 * leaving r[2] unread; each flagged field is copied in fixed order and each unflagged one replaced
 * by default bytes, with fixed zero bytes before each flag_r field. The returned array is that
 * shared buffer, so the next decode through the same handler overwrites it.
 */
package kr.dalbevio.physical.albert.frame;

import java.io.DataInputStream;
import java.io.IOException;

import org.welmetra.android.clip.ClipDecoder;

class AlphaDecoder implements ClipDecoder{
	final AlbertSchoolHandler state;
	AlphaDecoder(AlbertSchoolHandler s) {
		this. state = s;
	}	
	
	@Override
	public byte[] decode(DataInputStream stream) {
		byte[] frame = null;
		if (stream != null) {
			try {
				byte flag_l=0;
				byte flag_r=0;
				int rawIndex=3;
				int frameIndex=3;
				
				int length = stream.readInt();
				if (length < 2 || length > 985) return null;
				if (state.rawBuffer == null || state.rawBuffer.length != length) state.rawBuffer = new byte[length];
				byte[] r = state.rawBuffer;
				stream.readFully(r,0,length);
				
				byte[] f = state.frameBuffer;
				frame = f;
				// frame header
				f[0] = (byte)0xbf;
				f[1] = (byte)0xc0;
				f[2] = 0;
				// r[rawIndex-3] is r[0], the first flag byte; a clear top bit rejects the packet
				// after the header has already been written.
				if( (r[rawIndex-3] & 0x80)==0 ) return null;
				
				// the first two raw bytes flag which optional fields follow
				flag_l = r[0];
				flag_r = r[1];
				
				int fields = payloadLength(flag_l, flag_r);
				// Example: flag_l 0x80 with flag_r 0x40 needs 8 bytes, so length must be at least
				// 11; the frame then holds 0, 100, nine zeros, a zero, 0, 0, a zero and r[3] to
				// r[10], ending at index 26.
				if (fields > 0 && rawIndex + fields > length) return null;
				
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
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
				}
				
				if((flag_l & 0x10)==0)
				{
					f[frameIndex++] = 0;
				} else {
					f[frameIndex++] = r[rawIndex++];
				}
				
				if((flag_l & 0x08)==0)
				{
					f[frameIndex++] = 0;
				} else {
					f[frameIndex++] = r[rawIndex++];
				}
				
				if((flag_l & 0x04)==0)
				{
					f[frameIndex++] = 0;
				} else {
					f[frameIndex++] = r[rawIndex++];
				}
				
				if((flag_l & 0x02)==0)
				{
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
				} else {
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
				}
				
				if((flag_l & 0x01)==0)
				{
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
				} else {
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
				}
				f[frameIndex++] = 0;
				if((flag_r & 0x80)==0)
				{
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
				} else {
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
				}
				f[frameIndex++] = 0;
				if((flag_r & 0x40)==0){
					f[frameIndex++] = 0;
				}else{
					// The eight-byte field writes one zero when absent, so bit 0x10 of f[1] marks
					// the wider form.
					f[1] |= 0x10;

					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
				}
			}catch(IOException e){
				return null;
			}
		}
		return frame;
	}
	
	private static int payloadLength(byte flagL, byte flagR) {
		int n = 0;
		if ((flagL & 0x40) != 0) n += 960;
		if ((flagL & 0x20) != 0) n += 2;
		if ((flagL & 0x10) != 0) n += 1;
		if ((flagL & 0x08) != 0) n += 1;
		if ((flagL & 0x04) != 0) n += 1;
		if ((flagL & 0x02) != 0) n += 3;
		if ((flagL & 0x01) != 0) n += 3;
		if ((flagR & 0x80) != 0) n += 2;
		if ((flagR & 0x40) != 0) n += 8;
		return n;
	}
}
