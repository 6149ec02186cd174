// Stand-in for the platform's streaming JSON library: reads JSON with Jackson's streaming parser and
// sends events to the listeners (one JSON value per input).
package com.torneno.streamingjson;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

public class StreamingJsonParser {
  private static final JsonFactory FACTORY = new JsonFactory();
  private static final int CHUNK = 8192;

  private final JsonListenerNotifier notifier = new JsonListenerNotifier();
  private int diagnosticsSize = 100;

  public static StreamingJsonParser getParser() {
    return new StreamingJsonParser();
  }

  public StreamingJsonParser setDiagnosticsSize(int diagnosticsSize) {
    this.diagnosticsSize = diagnosticsSize;
    return this;
  }

  public StreamingJsonParser addListener(JsonListener listener) {
    notifier.addListener(listener);
    return this;
  }

  public void parse(Reader input) {
    TailReader reader = new TailReader(input, diagnosticsSize);
    notifier.init();
    try (JsonParser parser = FACTORY.createParser(reader)) {
      JsonToken first = parser.nextToken();
      if (first == null) {
        throw new JsonParseException("No JSON content", reader.tail(), null);
      }
      readValue(parser, first, new String[] {"."});
      if (parser.nextToken() != null) {
        throw new JsonParseException("Unexpected content after the JSON value", reader.tail(), null);
      }
    } catch (JsonProcessingException e) {
      throw new JsonParseException(e.getOriginalMessage(), reader.tail(), e);
    } catch (IOException e) {
      throw new JsonParseException(e.getMessage(), reader.tail(), e);
    }
    notifier.cleanup();
  }

  private void readValue(JsonParser parser, JsonToken token, String[] path) throws IOException {
    switch (token) {
      case START_OBJECT:
        notifier.startValue(path, JsonType.OBJECT);
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
          String[] childPath = append(path, parser.getCurrentName());
          readValue(parser, parser.nextToken(), childPath);
        }
        notifier.endValue(path, JsonType.OBJECT);
        break;
      case START_ARRAY:
        notifier.startValue(path, JsonType.ARRAY);
        JsonToken next;
        while ((next = parser.nextToken()) != JsonToken.END_ARRAY) {
          if (next == null) {
            throw new IOException("Unexpected end of input in array");
          }
          readValue(parser, next, path);
        }
        notifier.endValue(path, JsonType.ARRAY);
        break;
      case VALUE_STRING:
        notifier.startValue(path, JsonType.STRING);
        char[] chars = parser.getTextCharacters();
        int offset = parser.getTextOffset();
        int length = parser.getTextLength();
        for (int start = 0; start < length; start += CHUNK) {
          int len = Math.min(CHUNK, length - start);
          char[] part = new char[len];
          System.arraycopy(chars, offset + start, part, 0, len);
          notifier.stringPartialValue(part, len);
        }
        notifier.endValue(path, JsonType.STRING);
        break;
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
        notifier.startValue(path, JsonType.NUMBER);
        notifier.numberValue(parser.getDecimalValue());
        notifier.endValue(path, JsonType.NUMBER);
        break;
      case VALUE_TRUE:
      case VALUE_FALSE:
        notifier.startValue(path, JsonType.BOOLEAN);
        notifier.booleanValue(token == JsonToken.VALUE_TRUE);
        notifier.endValue(path, JsonType.BOOLEAN);
        break;
      case VALUE_NULL:
        notifier.startValue(path, JsonType.NULL);
        notifier.nullValue();
        notifier.endValue(path, JsonType.NULL);
        break;
      default:
        throw new IOException("Unexpected token " + token);
    }
  }

  private static String[] append(String[] path, String name) {
    String[] result = new String[path.length + 1];
    System.arraycopy(path, 0, result, 0, path.length);
    result[path.length] = name;
    return result;
  }

  /** Keeps the last characters read, to show where the input went wrong. */
  private static final class TailReader extends FilterReader {
    private final int size;
    private final Deque<Character> tail = new ArrayDeque<>();

    TailReader(Reader in, int size) {
      super(in);
      this.size = Math.max(size, 0);
    }

    @Override
    public int read() throws IOException {
      int c = super.read();
      if (c >= 0) {
        keep((char) c);
      }
      return c;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
      int n = super.read(cbuf, off, len);
      for (int i = 0; i < n; i++) {
        keep(cbuf[off + i]);
      }
      return n;
    }

    private void keep(char c) {
      if (size == 0) {
        return;
      }
      if (tail.size() == size) {
        tail.removeFirst();
      }
      tail.addLast(c);
    }

    String tail() {
      StringBuilder sb = new StringBuilder(tail.size());
      tail.forEach(sb::append);
      return sb.toString();
    }
  }
}
