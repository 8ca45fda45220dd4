/*
 * Changes the bulk read of a pushback stream so that bytes already pushed back are returned on
 * their own, without being topped up from the underlying stream in the same call.
 */
package org.apache.crimson.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class XPPushbackInputStream extends PushbackInputStream {
   public XPPushbackInputStream(InputStream in, int size) {
      super(in, size);
   }

   public XPPushbackInputStream(InputStream in) {
      super(in);
   }

   private void ensureOpen() throws IOException {
      // The in field is null once the stream has been closed.
      if(this.in == null) {
         throw new IOException("Stream closed");
      }
   }

   public int read(byte[] b, int off, int len) throws IOException {
      this.ensureOpen();
      // The last test catches int overflow: with off 10 and len Integer.MAX_VALUE the sum wraps
      // negative.
      if(off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
         throw new IndexOutOfBoundsException();
      } else if(len == 0) {
         return 0;
      } else {
         // Pushed-back bytes are returned on their own, without reading further from the stream.
         int avail = this.buf.length - this.pos;
         // For example, with a pushback buffer of 4 and pos 1, three bytes are waiting; if len is
         // 2, it copies 2, moves pos to 3 and returns 2.
         if(avail > 0) {
            if(len < avail) {
               avail = len;
            }

            System.arraycopy(this.buf, this.pos, b, off, avail);
            this.pos += avail;
            off += avail;
         } else {
            return super.read(b, off, len);
         }

         return avail;
      }
   }
}
