/*
 * ByteArrayOutputStream that can hand its written bytes over as an input stream.
 */
package com.jalvaren.help911.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ByteArrayInputOutputStream extends ByteArrayOutputStream {

  public ByteArrayInputOutputStream() {
    super();
  }

  public ByteArrayInputOutputStream(int size) {
    super(size);
  }

  public ByteArrayInputStream getInputStream() {
    // Wraps the internal buffer directly, limited to size(), then drops this object's reference to
    // it, so call this once, after writing is done.
    ByteArrayInputStream in = new ByteArrayInputStream(buf, 0, size());
    buf = null;
    return in;
  }

}
