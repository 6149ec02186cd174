// Stand-in for the platform: builds the import/export helper of one basic-auth field.
package com.torneno.ix.data;

import com.torneno.encryption.InternalEncryptionService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.encryption.EncryptionService;

public class OutboundIntegrationIxAuthHelperBuilder {
  private String friendlyPath;
  private String[] fullPath;
  private String authDetailsFieldToValidate;
  private InternalEncryptionService encryptionService;
  private EncryptionService usernameEncryptionService;
  private ServiceContext serviceContext;
  private ErrorCode errorCode;
  private int controlMask;

  public OutboundIntegrationIxAuthHelperBuilder friendlyPath(String friendlyPath) {
    this.friendlyPath = friendlyPath;
    return this;
  }

  public OutboundIntegrationIxAuthHelperBuilder fullPath(String[] fullPath) {
    this.fullPath = fullPath;
    return this;
  }

  public OutboundIntegrationIxAuthHelperBuilder authDetailsFieldToValidate(String authDetailsFieldToValidate) {
    this.authDetailsFieldToValidate = authDetailsFieldToValidate;
    return this;
  }

  public OutboundIntegrationIxAuthHelperBuilder encryptionService(InternalEncryptionService encryptionService) {
    this.encryptionService = encryptionService;
    return this;
  }

  public OutboundIntegrationIxAuthHelperBuilder usernameEncryptionService(EncryptionService usernameEncryptionService) {
    this.usernameEncryptionService = usernameEncryptionService;
    return this;
  }

  public OutboundIntegrationIxAuthHelperBuilder serviceContext(ServiceContext serviceContext) {
    this.serviceContext = serviceContext;
    return this;
  }

  public OutboundIntegrationIxAuthHelperBuilder errorCode(ErrorCode errorCode) {
    this.errorCode = errorCode;
    return this;
  }

  public OutboundIntegrationIxAuthHelperBuilder controlMask(int controlMask) {
    this.controlMask = controlMask;
    return this;
  }

  public OutboundIntegrationIxAuthHelper build() {
    return new OutboundIntegrationIxAuthHelper(friendlyPath, fullPath, authDetailsFieldToValidate, encryptionService,
        usernameEncryptionService, serviceContext, errorCode, controlMask);
  }
}
