package com.torneno.connectedsystems.http.converter.bodyparsing.streams;

import com.torneno.connectedsystems.http.constants.HttpCommunicationDirection;
import com.torneno.connectedsystems.http.exception.HttpBodySizeThresholdExceededException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Byte sink that keeps at most displayLimit bytes for display but counts every byte passed in. It
 * throws once the adjusted count would pass overallLimit plus buffer.
 */
public class DiagnosticsOutputStream extends OutputStream {

  private final int displayLimit;
  private final int overallLimit;
  private ByteArrayOutputStream outputStream;
  private int buffer;

  private long totalWritten; // total number of bytes passed to this stream, used against the display limit
  private long adjustedWritten; // total number of bytes written, minus bytes removed via decreaseByteCount

  public DiagnosticsOutputStream(int displayLimit, int overallLimit, int buffer) {
    this.displayLimit = displayLimit;
    this.overallLimit = overallLimit;
    this.totalWritten = 0;
    this.buffer = buffer;
    this.outputStream = new ByteArrayOutputStream();
  }

  @Override
  public void write(int b) {
    long remainingBytes = checkThreshold(1);
    if (remainingBytes > 0) {
      this.outputStream.write(b);
    }
    totalWritten += 1;
    adjustedWritten += 1;
  }

  @Override
  public void write(byte[] b) {
    long remainingBytes = checkThreshold(b.length);
    if (remainingBytes > 0) {
      // Only the part under the display limit is kept, but the counters below still advance by the
      // full length. E.g. displayLimit 10241 with 10000 already written keeps 241 bytes of a
      // 1000-byte write.
      this.outputStream.write(b, 0, Math.min((int) remainingBytes, b.length));
    }
    totalWritten += b.length;
    adjustedWritten += b.length;
  }

  @Override
  public void write(byte[] b, int off, int len) {
    long remainingBytes = checkThreshold(len);
    if (remainingBytes > 0) {
      this.outputStream.write(b, off, Math.min((int) remainingBytes, len));
    }
    totalWritten += len;
    adjustedWritten += len;
  }

  @Override
  public void close() {
    // Close applies the strict overall limit, without the buffer slack allowed during writes.
    if (adjustedWritten > overallLimit) {
      thresholdReached();
    }
  }

  /**
   * Checks if the current number of bytes written ({@link #adjustedWritten}) plus the number of additional bytes
   * that may be written {@code bytesToAdd} exceeds the overall limit plus the allowed buffer.
   * If so, it calls {@link #thresholdReached()} and returns 0.
   * Otherwise, it returns the number of available bytes
   * left in the display buffer ({@link #displayLimit} minus {@link #totalWritten}).
   *
   * @param bytesToAdd The number of bytes in the requested write operation.
   * @return 0 if the stream should stop processing (limit exceeded), or the number of bytes
   * remaining in the display limit otherwise. Guaranteed to be {@code >= 0}.
   */
  protected long checkThreshold(int bytesToAdd) {
    // Long arithmetic keeps overallLimit plus buffer from overflowing when overallLimit is
    // Integer.MAX_VALUE.
    if (adjustedWritten + bytesToAdd > (long) overallLimit + buffer) {
      thresholdReached();
      return 0;
    }
    // This is zero once totalWritten reaches displayLimit. decreaseByteCount does not lower
    // totalWritten, so removed bytes never reopen display space.
    return Math.max(0, (long) displayLimit - totalWritten);
  }

  public void decreaseByteCount(int byteCount) {
    // Bytes removed here no longer count against the overall limit
    adjustedWritten -= byteCount;
  }

  protected void thresholdReached() {
    throw new HttpBodySizeThresholdExceededException(HttpCommunicationDirection.RESPONSE);
  }

  public String toString(Charset charset) throws UnsupportedEncodingException {
    return this.outputStream.toString(charset.name());
  }

  public ByteArrayOutputStream getOutputStream() {
    return this.outputStream;
  }

  public long getAdjustedWritten() {
    return adjustedWritten;
  }
}
