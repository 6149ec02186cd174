// Stand-in for the platform's migration framework: one upgrade step of a stored design object.
package com.torneno.migration;

import com.torneno.suiteapi.content.Content;

public interface Migration {
  void migrate(Content content);

  String getName();

  /** Whether the step also runs on objects being imported. */
  default boolean isEnabledForIx() {
    return true;
  }
}
