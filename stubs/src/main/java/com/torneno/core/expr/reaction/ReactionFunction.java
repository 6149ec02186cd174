// Stand-in for the platform: a side-effecting call the platform runs by key (on a button press,
// a process step ...), with the evaluated arguments.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

@SuppressWarnings("rawtypes")
public interface ReactionFunction {
  String getKey();

  Value activate(Value[] args);

  default Supplier<Optional<String>> getDisplayNameSupplier(Locale locale) {
    return Optional::empty;
  }
}
