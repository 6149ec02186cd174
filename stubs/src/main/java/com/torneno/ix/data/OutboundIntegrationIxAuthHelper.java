// Stand-in for the platform: moves one basic-auth field (username or password) of an outbound
// integration's shared parameters between the object and the import customization file: writes
// it out on export (encrypted values only when sensitive data is included) and takes it from the
// file on import (encrypting a password), failing when the file does not give it.
package com.torneno.ix.data;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.ix.ParameterizedExportProperties;
import com.torneno.ix.ParameterizedImportProperties;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.encryption.EncryptionService;

import java.util.Objects;
import java.util.Optional;

@SuppressWarnings({"rawtypes", "unchecked"})
public class OutboundIntegrationIxAuthHelper {
  /** Control-mask bit: the value of an encrypted property is written to the file. */
  public static final int EXPORT_ENCRYPTED_VALUE = 2;

  private final String friendlyPath;
  private final String[] fullPath;
  private final String authDetailsFieldToValidate;
  private final InternalEncryptionService encryptionService;
  private final EncryptionService usernameEncryptionService;
  private final ServiceContext serviceContext;
  private final ErrorCode errorCode;
  private final int controlMask;

  OutboundIntegrationIxAuthHelper(String friendlyPath, String[] fullPath, String authDetailsFieldToValidate,
      InternalEncryptionService encryptionService, EncryptionService usernameEncryptionService, ServiceContext serviceContext,
      ErrorCode errorCode, int controlMask) {
    this.friendlyPath = friendlyPath;
    this.fullPath = fullPath;
    this.authDetailsFieldToValidate = authDetailsFieldToValidate;
    this.encryptionService = encryptionService;
    this.usernameEncryptionService = usernameEncryptionService;
    this.serviceContext = serviceContext;
    this.errorCode = errorCode;
    this.controlMask = controlMask;
  }

  /** Basic auth: the shared parameters hold authDetails with a username, and authType is not "None". */
  public static boolean isAuthTypeBasic(Value sharedConfigParameters) {
    if (sharedConfigParameters == null || !(sharedConfigParameters.getValue() instanceof Dictionary)) {
      return false;
    }
    Dictionary shared = (Dictionary) sharedConfigParameters.getValue();
    if ("None".equals(shared.getAtKey("authType"))) {
      return false;
    }
    Value authDetails = shared.getDevariantValue("authDetails");
    return authDetails != null && authDetails.getValue() instanceof Dictionary
        && ((Dictionary) authDetails.getValue()).containsKey("username");
  }

  public static int getEncryptedPropertyControlMaskForExport(IncludeSensitiveDataInIcf includeSensitiveDataInIcf) {
    return includeSensitiveDataInIcf == IncludeSensitiveDataInIcf.YES ? EXPORT_ENCRYPTED_VALUE : 0;
  }

  /** Adds this field to the export grouping; an encrypted value left out is also stripped from the returned parameters. */
  public Value addExportPropertyAndUpdateParameters(Value sharedConfigParameters, ParameterizedExportProperties.ExportPropertyGrouping grouping) {
    Value stored = get(sharedConfigParameters, 0);
    boolean encrypted = stored != null && stored.getType() == Type.ENCRYPTED_TEXT;
    String exported;
    if (stored == null || stored.getValue() == null) {
      exported = null;
    } else if (encrypted) {
      exported = (controlMask & EXPORT_ENCRYPTED_VALUE) != 0 ? decrypt((String) stored.getValue()) : null;
    } else {
      exported = String.valueOf(stored.getValue());
    }
    grouping.addExportProperty(new ParameterizedExportProperties.ExportProperty(friendlyPath, exported));
    if (encrypted && exported == null) {
      return set(sharedConfigParameters, 0, Type.ENCRYPTED_TEXT.valueOf(null));
    }
    return sharedConfigParameters;
  }

  /** The file's value for this field, put in the parameters of the object being created. */
  public Value validateForCreate(ParameterizedImportProperties importProperties, Value sharedConfigParameters, String uuid) {
    Optional<Object> imported = importProperties.get(friendlyPath);
    if (!imported.isPresent()) {
      throw new TalsatraRuntimeException(errorCode, friendlyPath, uuid);
    }
    return set(sharedConfigParameters, 0, toStored(String.valueOf(imported.get())));
  }

  /**
   * On update, the file's value wins; without one, the exported value must be the one the
   * existing object holds, whose stored value is then kept.
   */
  public Value validateOiForUpdate(ParameterizedImportProperties importProperties, Value sharedConfigParameters,
      String connectedSystemUuid, Value targetSharedConfigParameters) {
    Optional<Object> imported = importProperties.get(friendlyPath);
    if (imported.isPresent()) {
      return set(sharedConfigParameters, 0, toStored(String.valueOf(imported.get())));
    }
    Value target = get(targetSharedConfigParameters, 0);
    Value exported = get(sharedConfigParameters, 0);
    if (exported != null && exported.getValue() != null && target != null
        && !Objects.equals(plain(exported), plain(target))) {
      throw new TalsatraRuntimeException(errorCode, friendlyPath, authDetailsFieldToValidate);
    }
    return target == null ? sharedConfigParameters : set(sharedConfigParameters, 0, target);
  }

  private Value toStored(String plain) {
    return encryptionService != null ? Type.ENCRYPTED_TEXT.valueOf(encryptionService.encryptToString(plain)) : Type.STRING.valueOf(plain);
  }

  private String plain(Value value) {
    return value.getType() == Type.ENCRYPTED_TEXT ? decrypt((String) value.getValue()) : String.valueOf(value.getValue());
  }

  private String decrypt(String cipherText) {
    return encryptionService != null ? encryptionService.decryptFromString(cipherText) : usernameEncryptionService.decryptFromString(cipherText);
  }

  private Value get(Value parent, int depth) {
    if (parent == null || !(parent.getValue() instanceof Dictionary)) {
      return null;
    }
    Value child = ((Dictionary) parent.getValue()).getDevariantValue(fullPath[depth]);
    return depth == fullPath.length - 1 ? child : get(child, depth + 1);
  }

  private Value set(Value parent, int depth, Value leaf) {
    Dictionary dictionary = parent != null && parent.getValue() instanceof Dictionary ? (Dictionary) parent.getValue() : new Dictionary();
    Value child = depth == fullPath.length - 1 ? leaf : set(dictionary.getDevariantValue(fullPath[depth]), depth + 1, leaf);
    return Type.DICTIONARY.valueOf(dictionary.set(fullPath[depth], child));
  }
}
