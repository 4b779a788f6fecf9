/*
 * readToString decodes with the platform default charset and ends every line with '\n', the last
 * line included, then closes the stream. copy moves bytes in chunks of up to 256 bytes and closes
 * neither stream.
 */
package com.squareup.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class Streams {

  private Streams() {
  }

  public static String readToString(InputStream stream) throws IOException {
    StringBuilder builder = new StringBuilder();
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    String line;
    while ((line = reader.readLine()) != null) {
      builder.append(line).append('\n');
    }
    reader.close();
    return builder.toString();
  }

  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[256];
    while (true) {
      int n = in.read(buffer);
      if (n == -1) {
        break;
      }
      out.write(buffer, 0, n);
    }
  }
}
