// Stand-in for the platform's AWS Signature V4 library: the credentials, region and service to sign for.
package com.torneno.aws4auth.model;

public class AWSSigV4AuthConfig {
  private final String accessKey;
  private final String secretKey;
  private final String securityToken;
  private final String region;
  private final String serviceName;

  private AWSSigV4AuthConfig(Builder b) {
    this.accessKey = b.accessKey;
    this.secretKey = b.secretKey;
    this.securityToken = b.securityToken;
    this.region = b.region;
    this.serviceName = b.serviceName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getSecurityToken() {
    return securityToken;
  }

  public String getRegion() {
    return region;
  }

  public String getServiceName() {
    return serviceName;
  }

  public static class Builder {
    private String accessKey;
    private String secretKey;
    private String securityToken;
    private String region;
    private String serviceName;

    public Builder accessKey(String v) { this.accessKey = v; return this; }
    public Builder secretKey(String v) { this.secretKey = v; return this; }
    public Builder securityToken(String v) { this.securityToken = v; return this; }
    public Builder region(String v) { this.region = v; return this; }
    public Builder serviceName(String v) { this.serviceName = v; return this; }

    public AWSSigV4AuthConfig build() {
      return new AWSSigV4AuthConfig(this);
    }
  }
}
