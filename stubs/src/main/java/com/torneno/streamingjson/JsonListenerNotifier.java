// Stand-in for the platform's streaming JSON library: relays each event to its listeners in order.
package com.torneno.streamingjson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class JsonListenerNotifier implements JsonListener {
  private final List<JsonListener> listeners = new ArrayList<>();

  public void addListener(JsonListener listener) {
    listeners.add(listener);
  }

  @Override
  public void init() {
    listeners.forEach(JsonListener::init);
  }

  @Override
  public void startValue(String[] path, JsonType type) {
    listeners.forEach(l -> l.startValue(path, type));
  }

  @Override
  public void endValue(String[] path, JsonType type) {
    listeners.forEach(l -> l.endValue(path, type));
  }

  @Override
  public void stringPartialValue(char[] chars, int len) {
    listeners.forEach(l -> l.stringPartialValue(chars, len));
  }

  @Override
  public void numberValue(BigDecimal value) {
    listeners.forEach(l -> l.numberValue(value));
  }

  @Override
  public void booleanValue(boolean value) {
    listeners.forEach(l -> l.booleanValue(value));
  }

  @Override
  public void nullValue() {
    listeners.forEach(JsonListener::nullValue);
  }

  @Override
  public void customValue(Object value) {
    listeners.forEach(l -> l.customValue(value));
  }

  @Override
  public void cleanup() {
    listeners.forEach(JsonListener::cleanup);
  }
}
