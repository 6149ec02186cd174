package com.torneno.connectedsystems.http.converter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.JsonStringTruncationListener;
import com.torneno.streamingjson.JsonType;

import org.junit.jupiter.api.Test;

class JsonStringTruncationListenerTest {
  @Test
  void aStringDeliveredInChunksUnderTheLimitIsTruncatedOnceItsLengthPassesIt() {
    JsonStringTruncationListener listener = new JsonStringTruncationListener(10, null);
    listener.startValue(new String[] {"text"}, JsonType.STRING);
    for (int chunk = 0; chunk < 3; chunk++) {
      listener.stringPartialValue("abcdef".toCharArray(), 6);
    }
    listener.endValue(new String[] {"text"}, JsonType.STRING);
    assertTrue(listener.wasTruncated());
  }
}
