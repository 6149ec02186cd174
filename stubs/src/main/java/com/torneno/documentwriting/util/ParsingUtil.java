// Stand-in for the platform's document-writing library: reads a text body, stopping a little past
// the largest body a caller accepts (5 MB), so that an oversized body can still be recognised as such.
package com.torneno.documentwriting.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

public final class ParsingUtil {
  static final long MAX_READ_BYTES = 5_242_881L + 1;

  private ParsingUtil() {
  }

  public static String extractStringWithSizeLimit(InputStream inputStream, Charset charset) throws IOException {
    InputStream bounded = BoundedInputStream.builder().setInputStream(inputStream).setMaxCount(MAX_READ_BYTES)
        .setPropagateClose(false).get();
    return new String(IOUtils.toByteArray(bounded), charset);
  }
}
