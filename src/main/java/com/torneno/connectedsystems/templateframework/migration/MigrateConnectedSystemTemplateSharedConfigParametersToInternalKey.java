/*
 * Re-encrypts every encrypted-text value in a connected system's shared config parameters, walking
 * nested dictionaries, and writes the rebuilt parameters back onto the same ConnectedSystemData.
 * The configurationDescriptor entry is taken out before the walk and put back afterward unchanged,
 * so only the other parameters pass through re-encryption. Each encrypted value goes to
 * MigrationReencryptionService together with its entry key and the connected system's uuid. The
 * migration reports itself enabled unconditionally and not enabled for Ix.
 */
package com.torneno.connectedsystems.templateframework.migration;

import com.torneno.connectedsystems.contracts.CstfConnectedSystemMigration;
import com.torneno.connectedsystems.contracts.MigrationReencryptionService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.util.Map;

public class MigrateConnectedSystemTemplateSharedConfigParametersToInternalKey implements CstfConnectedSystemMigration {
  public static final String MIGRATION_NAME = "MigrateConnectedSystemTemplateSharedConfigParametersToInternalKey";

  public static final String CONFIGURATION_DESCRIPTOR_KEY = "configurationDescriptor";
  /**
   * Set once by the constructor; buildNewDictionary calls it once for each encrypted entry, at any
   * depth.
   */
  private MigrationReencryptionService migrationReencryptionService;

  public MigrateConnectedSystemTemplateSharedConfigParametersToInternalKey(MigrationReencryptionService migrationReencryptionService) {
    this.migrationReencryptionService = migrationReencryptionService;
  }
  @Override
  public ConnectedSystemData migrate(ConnectedSystemData connectedSystemData) {
    Value migratedSharedConfigParametersValue = getMigratedSharedConfigParametersValue(connectedSystemData);
    connectedSystemData.setSharedConfigParameters(migratedSharedConfigParametersValue);
    return connectedSystemData;
  }

  /**
   * Given a connectedSystemData object, get a new shared config parameters Value object;the Values
   * in the Dictionary that started encrypted may be re-encrypted with new keys
   */
  private Value getMigratedSharedConfigParametersValue(ConnectedSystemData connectedSystemData) {
    Value sharedParameters = connectedSystemData.getSharedConfigParameters();
    Dictionary sharedParametersDictionary = (Dictionary) sharedParameters.getValue();
    Dictionary configurationDescriptor = (Dictionary) sharedParametersDictionary.getValue(CONFIGURATION_DESCRIPTOR_KEY).getValue();
    // Taking the descriptor out first keeps its contents away from re-encryption; the dictionary
    // returned by delete is reassigned here, and the descriptor is put back under the same key
    // below.
    sharedParametersDictionary = sharedParametersDictionary.delete(CONFIGURATION_DESCRIPTOR_KEY);
    Value newSharedParameters = buildNewDictionary(sharedParametersDictionary, connectedSystemData.getUuid());
    Dictionary newSharedParametersDictionary = (Dictionary) newSharedParameters.getValue();
    // The original descriptor is rewrapped as a dictionary value, so the result has the same
    // top-level keys as the input.
    newSharedParametersDictionary = newSharedParametersDictionary
        .set(CONFIGURATION_DESCRIPTOR_KEY, Type.DICTIONARY.valueOf(configurationDescriptor));
    newSharedParameters = Type.DICTIONARY.valueOf(newSharedParametersDictionary);
    return newSharedParameters;
  }

  /**
   * Given a Dictionary, iterates over it, and devariants the values contained within it to build a
   * new Dictionary with values, and re-encrypt encrypted values with new key
   */
  private Value buildNewDictionary(Dictionary dictionary, String uuid) {
    FluentDictionary fluentDictionary = FluentDictionary.create();
    for (Map.Entry<String, Variant> entry : dictionary.entrySet()) {
      Value value = entry.getValue();
      // Each value is passed through Devariant.devariant before its type is checked, so the
      // rebuilt dictionary stores that result for every entry, encrypted or not.
      Value devariantValue = Devariant.devariant(value);
      String key = entry.getKey();
      if (Type.ENCRYPTED_TEXT.equals(devariantValue.getType())) {
        // Only the entry's own key is passed, so a value nested two levels down is re-encrypted
        // with its innermost key, not with the path of keys leading to it.
        devariantValue = migrationReencryptionService.reencryptValue(key, devariantValue, uuid);
      } else if (Type.DICTIONARY.equals(devariantValue.getType())) {
        // Recursion handles nested dictionaries to any depth; each level is rebuilt into a fresh
        // dictionary and uses the same uuid.
        devariantValue = buildNewDictionary((Dictionary) devariantValue.getValue(), uuid);
      }
      fluentDictionary.put(key, devariantValue);
    }
    return fluentDictionary.toValue();

  }

  @Override
  public String getName() {
    return MIGRATION_NAME;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean isEnabledForIx() {
    return false;
  }

}
