/*
 * Decodes a length-prefixed packet into the handler's shared frame buffer with the same
 * two-flag-byte scheme, but field data begins right after the flags and flag_r selects only two
 * fields. Absent fields get default bytes and fixed zero bytes sit between groups, so the frame
 * layout depends only on which flags are set.
 */
package kr.dalbevio.physical.albert.frame;

import java.io.DataInputStream;
import java.io.IOException;

import org.welmetra.android.clip.ClipDecoder;

/**
 * Same flag scheme as AlbertDecoder but with fewer flag_r fields. Output goes into the shared
 * state.frameBuffer.
 */
class AlbertPopDecoder implements ClipDecoder{
	final AlbertSchoolHandler state;
	AlbertPopDecoder(AlbertSchoolHandler s) {
		this.state = s;
	}	
	@Override
	public byte[] decode(DataInputStream stream) {
		byte[] frame = null;
		if (stream != null) {
			try {
				byte flag_l=0;
				byte flag_r=0;
				int rawIndex=2;
				int frameIndex=3;
				
				int length = stream.readInt();
				// 977 is exactly the largest packet: 2 flag bytes, 960 for the block, 11 for the
				// other flag_l fields and 2 for each flag_r field.
				if (length < 2 || length > 977) return null;
				if (state.rawBuffer == null || state.rawBuffer.length != length) state.rawBuffer = new byte[length];
				byte[] r = state.rawBuffer;
				stream.readFully(r,0,length);
				byte[] f = state.frameBuffer;
				frame = f;
				// frame header
				f[0] = (byte)0xbf;
				f[1] = (byte)0xc0;
				f[2] = 0;

				if( (r[0] & 0x80)==0 ) return null;
				// the first two raw bytes flag which optional fields follow
				flag_l = r[0];
				flag_r = r[1];
				
				int fields = payloadLength(flag_l, flag_r);
				// With no field flagged nothing past the flags is read, so the bound is skipped; a
				// two-byte packet yields a frame of defaults only.
				if (fields > 0 && rawIndex + fields > length) return null;
				
				if((flag_l & 0x40)!=0) {
					f[0] |= (byte)0x40;
					
					for(int k=0;k<960;k++) {
						f[frameIndex++] = r[rawIndex++];
					}
				}
				
				if((flag_l & 0x20)==0)
				{
					f[frameIndex++] = 0; 
					f[frameIndex++] = 100;
				}else{
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
				}
				
				if((flag_l & 0x10)==0) f[frameIndex++] = 0;
				else {
					f[frameIndex++] = r[rawIndex++];
				}
				
				if((flag_l & 0x08)==0) f[frameIndex++] = 0;
				else {
					f[frameIndex++] = r[rawIndex++];
				}
				
				if((flag_l & 0x04)==0) f[frameIndex++] = 0;
				else {
					f[frameIndex++] = r[rawIndex++];
				}
				
				if((flag_l & 0x02)==0)
				{
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
				}else{
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
				}
				
				if((flag_l & 0x01)==0)
				{
					
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
				}else{
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
				}
				
				// This zero byte is written whatever the flags, unlike the slots around it.
				f[frameIndex++] = 0;
				
				if((flag_r & 0x80)==0)
				{
					f[frameIndex++] = 0;
					f[frameIndex++] = 0;
				}else{
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
				}
				
				// Present, this field writes two bytes and sets bit 0x20 of f[1]; absent, it
				// writes one zero, so that bit tells the consumer the width.
				if((flag_r & 0x40)==0)
				{
					f[frameIndex++] = 0;
				}else{
					f[1] |= 0x20;
					
					f[frameIndex++] = r[rawIndex++];
					f[frameIndex++] = r[rawIndex++];
				}
				
				f[frameIndex++] = 0;
				

			}catch(IOException e){
				return null;
			}
		}

		return frame;
	}
	
	/**
	 * Must list the same fields and widths decode copies; here flag_r 0x80 counts 2 bytes, where
	 * AlbertDecoder counts 1.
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
		if ((flagR & 0x80) != 0) n += 2;
		if ((flagR & 0x40) != 0) n += 2;
		return n;
	}

}
