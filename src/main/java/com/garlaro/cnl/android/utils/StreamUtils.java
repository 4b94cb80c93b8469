package com.garlaro.cnl.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils
{
   private static final int BUFFER_SIZE = 8192;

   /** Copies everything left in the input to the output; neither stream is closed. */
   public static void streamCopy(InputStream is, OutputStream os) throws IOException
   {
      byte[] buffer = new byte[BUFFER_SIZE];
      int read;
      // read returns -1 only at end of stream. Only the bytes read are written, because the rest
      // of the buffer still holds the previous chunk.
      while ((read = is.read(buffer)) != -1)
         os.write(buffer, 0, read);
      // Flushes so that buffered output is passed on before returning. The stream itself stays
      // open.
      os.flush();
   }
}
