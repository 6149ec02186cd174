/*
 * Adapts the signing library to the AWSSigV4Service type by holding one AWSSigV4ServiceImpl and
 * forwarding both signing and digest lookup to it unchanged.
 */
package com.torneno.connectedsystems.http.aws4auth;

import com.torneno.aws4auth.model.AWSSigV4AuthConfig;
import com.torneno.aws4auth.model.AWSSigV4Request;
import com.torneno.aws4auth.service.AWSSigV4Service;
import com.torneno.aws4auth.service.AWSSigV4ServiceImpl;

import java.security.MessageDigest;

/**
 * <p>Wraps an instance of {@link AWSSigV4ServiceImpl} and delegates all calls to it</p>
 */
public class AwsSignatureV4ServiceWrapper extends AWSSigV4Service {
  /**
   * Assigned once in the constructor; both overrides read it and add no logic of their own.
   */
  private AWSSigV4ServiceImpl serviceImpl;

  public AwsSignatureV4ServiceWrapper() {
    this.serviceImpl = new AWSSigV4ServiceImpl();
  }

  @Override
  public void sign(AWSSigV4Request request, AWSSigV4AuthConfig authConfig) {
    this.serviceImpl.sign(request, authConfig);
  }

  @Override
  public MessageDigest getMessageDigestInstance() {
    return this.serviceImpl.getMessageDigestInstance();
  }
}
