/*
 * Decodes one size-prefixed block into the handler's shared buffers. It reads a size, reads that
 * many bytes into the handler's scratch array, encodes them into the handler's packet buffer and
 * returns that buffer. A null stream, a size outside 0 to 977 or an I/O failure yields null.
 */
package kr.dalbevio.physical.albert;

import java.io.DataInputStream;
import java.io.IOException;

import org.welmetra.android.clip.ClipDecoder;

class AlbertPopReader implements ClipDecoder {

   final AlbertHandler handler;

   AlbertPopReader(AlbertHandler handler) {
      this.handler = handler;
   }

   @Override
   public byte[] decode(DataInputStream dataInputStream) {
      if(dataInputStream != null) {
         try {
            // readInt consumes four big-endian bytes as the size prefix.
            int dataSize = dataInputStream.readInt();
            // Payloads larger than the block limit are rejected
            if(dataSize < 0 || dataSize > 977) {
               return null;
            } else {
               // Scratch is kept between calls and reallocated only when its length differs from
               // the size.
               if(handler.scratch == null || handler.scratch.length != dataSize) {
                  this.handler.scratch = new byte[dataSize];
               }

               dataInputStream.readFully(this.handler.scratch, 0, dataSize);
               AlbertHandler.encodeAlphaPayload(this.handler, this.handler.packetBuf, this.handler.scratch);
               // Returns the handler's buffer reference itself, not a copy.
               return this.handler.packetBuf;
            }
         } catch (IOException e) {
            return null;
         }
      } else {
         return null;
      }
   }
}
