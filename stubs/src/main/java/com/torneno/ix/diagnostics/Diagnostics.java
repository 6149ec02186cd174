// Stand-in for the platform: the messages an import collects for one design object.
package com.torneno.ix.diagnostics;

import java.util.ArrayList;
import java.util.List;

public class Diagnostics {
  private final List<String> messages = new ArrayList<>();

  public void add(String message) {
    messages.add(message);
  }

  public List<String> getMessages() {
    return messages;
  }
}
