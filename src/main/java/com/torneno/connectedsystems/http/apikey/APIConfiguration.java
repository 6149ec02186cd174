/*
 * Holds an API key name, its value and a flag for sending it as a header. Values are set only
 * through the nested builder and read through getters; there are no setters. Unset builder fields
 * yield null names or values and a false flag.
 */
package com.torneno.connectedsystems.http.apikey;

public final class APIConfiguration {
  private String apiKeyName;
  private String apiKeyValue;
  private boolean sendAsHeader;

  private APIConfiguration(String apiKeyName, String apiKeyValue, boolean sendAsHeader) {
    this.apiKeyName = apiKeyName;
    this.apiKeyValue = apiKeyValue;
    this.sendAsHeader = sendAsHeader;
  }

  public static APIConfigurationBuilder builder() {
    return new APIConfigurationBuilder();
  }

  public String getApiKeyName() {
    return apiKeyName;
  }

  public String getApiKeyValue() {
    return apiKeyValue;
  }

  public boolean isSendAsHeader() {
    return sendAsHeader;
  }

  public static class APIConfigurationBuilder {
    private String apiKeyName;
    private String apiKeyValue;
    private boolean sendAsHeader;

    /**
     * Copies the builder's current fields into a new instance, so build can be called repeatedly
     * and later builder changes leave earlier instances untouched.
     */
    public APIConfiguration build() {
      return new APIConfiguration(apiKeyName, apiKeyValue, sendAsHeader);
    }

    public APIConfigurationBuilder apiKeyName(String apiKeyName) {
      this.apiKeyName = apiKeyName;
      return this;
    }

    public APIConfigurationBuilder apiKeyValue(String apiKeyValue) {
      this.apiKeyValue = apiKeyValue;
      return this;
    }

    public APIConfigurationBuilder sendAsHeader(boolean header) {
      this.sendAsHeader = header;
      return this;
    }
  }
}
