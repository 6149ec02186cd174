// Stand-in for the platform's JSON conversion library: encodes objects as Transit JSON with the given
// write handlers (and decodes such text back into tag and representation).
package com.torneno.fromjson.json;

import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TaggedValue;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class TransitEncoder implements Encoder {
  private final Map<Class, WriteHandler<?, ?>> handlers;

  public TransitEncoder(Map<Class, WriteHandler<?, ?>> handlers) {
    this.handlers = handlers;
  }

  @Override
  public String encode(Object value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Writer<Object> writer = TransitFactory.writer(TransitFactory.Format.JSON, out, handlers);
    writer.write(value);
    return out.toString(StandardCharsets.UTF_8);
  }

  /** The tagged value that Transit text written by an encoder stands for. */
  public static TaggedValue<?> decodeTagged(String encoded) {
    Reader reader = TransitFactory.reader(TransitFactory.Format.JSON,
        new ByteArrayInputStream(encoded.getBytes(StandardCharsets.UTF_8)), Collections.<String, ReadHandler<?, ?>>emptyMap(),
        TransitFactory::taggedValue);
    return (TaggedValue<?>) reader.read();
  }
}
