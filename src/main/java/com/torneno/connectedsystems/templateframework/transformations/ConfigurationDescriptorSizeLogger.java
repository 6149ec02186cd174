/*
 * Measures the UTF-8 byte size of a serialized descriptor without keeping the encoded bytes: the
 * string is encoded in chunks into a stream that counts and discards them, and the count goes to
 * the optional metrics logger.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import static java.lang.Math.min;

import com.torneno.connectedsystems.templateframework.metrics.CstfProductMetricsLogger;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;

public class ConfigurationDescriptorSizeLogger {
  /**
   * Chunk length in chars; a 20000-char string is written as 8192, 8192 and 3616 chars.
   */
  public static final int BUFFER_SIZE = 8192;

  private CstfProductMetricsLogger cstfProductMetricsLogger;

  public ConfigurationDescriptorSizeLogger(CstfProductMetricsLogger cstfProductMetricsLogger) {
    this.cstfProductMetricsLogger = cstfProductMetricsLogger;
  }

  public void logConfigurationDescriptorSize(String configurationDescriptor) {
    // A null configurationDescriptor throws NullPointerException at length(), which the
    // IOException catch does not cover.
    try (CountingOutputStream countingOutputStream = new CountingOutputStream(NullOutputStream.NULL_OUTPUT_STREAM);
         Writer writer = new OutputStreamWriter(countingOutputStream, Charsets.UTF_8)) {

      int length = configurationDescriptor.length();
      for (int i = 0; i < length; i += BUFFER_SIZE) {
        int end = min(length, i + BUFFER_SIZE);
        writer.write(configurationDescriptor, i, end - i);
      }

      // The encoder buffers bytes, so without the flush the count would be read before all bytes
      // reach the counting stream and would come out low.
      writer.flush();

      logConfigurationDescriptorSize(countingOutputStream.getByteCount());
    }
    catch (IOException e) {
      // Ignore
    }
  }

  private void logConfigurationDescriptorSize(Long size) {
    // The metrics logger is an optional bean, so with none present the size is computed and
    // dropped.
    if (cstfProductMetricsLogger != null) {
      cstfProductMetricsLogger.logConfigurationDescriptorSize(size);
    }
  }
}
