// Stand-in for the platform's AWS Signature V4 library: the signing service.
package com.torneno.aws4auth.service;

import com.torneno.aws4auth.model.AWSSigV4AuthConfig;
import com.torneno.aws4auth.model.AWSSigV4Request;

import java.security.MessageDigest;

public abstract class AWSSigV4Service {
  public abstract void sign(AWSSigV4Request request, AWSSigV4AuthConfig authConfig);

  public abstract MessageDigest getMessageDigestInstance();
}
