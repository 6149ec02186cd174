package com.torneno.connectedsystems.http.converter;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.TalsatraBindings;

/**
 * A class for converting a rule input {@link Dictionary} to Expression Engine {@link TalsatraBindings}.
 * Each value is read with {@link Dictionary#getDevariantValue(String)} and bound as a rule input.
 */
public final class RuleInputDictionaryConverter {

  private RuleInputDictionaryConverter() {}

  /**
   * A null dictionary gives empty bindings. Each key is bound as a rule input, so for example the
   * key "url" becomes ri!url.
   */
  public static TalsatraBindings convertRuleInputDictionaryToBindings(
      final Dictionary ruleInputDictionary
  ) {
    final TalsatraBindings bindings = new TalsatraBindings();

    if (ruleInputDictionary != null) {
      // Populate the bindings from the rule input dictionary.
      final String[] keys = ruleInputDictionary.getKeys();
      for (final String key : keys) {
        bindings.set(new Id(Domain.RI, key), ruleInputDictionary.getDevariantValue(key));
      }
    }

    return bindings;
  }
}
