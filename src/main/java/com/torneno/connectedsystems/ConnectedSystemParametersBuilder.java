/*
 * Assembles a connected system's shared parameters as a dictionary, one chained call per setting,
 * and returns it from buildSharedParameters. Every setter writes fixed keys into one
 * FluentDictionary, so calling a second setter for the same key replaces the first value; the auth
 * setters all write authType, and most also write authDetails. Calls can come in any order, but a
 * setter that writes only authType leaves whatever authDetails an earlier call stored. The
 * cstfAuthType setter instead writes a configurationDescriptor built from nested dictionaries.
 */
package com.torneno.connectedsystems;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.OutboundIntegrationAuthBasicConstants;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suiteapi.knowledge.Document;
import com.google.common.collect.ImmutableList;

public class ConnectedSystemParametersBuilder {
  /**
   * Key order matches the value array built in oAuthAuthClientCredType: client id, client secret,
   * scope, token url.
   */
  private static final String[] OAUTH_BASE_KEYS = new String[]{"clientId", "clientSecret", "scope", "tokenUrl"};

  private final FluentDictionary sharedParameters;

  public ConnectedSystemParametersBuilder() {
    sharedParameters = new FluentDictionary();
  }

  public ConnectedSystemParametersBuilder url(String url) {
    sharedParameters.put("url", Type.STRING.valueOf(url));
    return this;
  }

  public ConnectedSystemParametersBuilder baseUrl(String baseUrl) {
    sharedParameters.put("baseUrl", Type.STRING.valueOf(baseUrl));
    return this;
  }

  public ConnectedSystemParametersBuilder swaggerDoc(Document swaggerTestFile) {
    // Stores the document as a document-typed value built from its id converted with intValue; a
    // document with a null id fails with NullPointerException.
    sharedParameters.put("definitionDocument", Type.DOCUMENT.valueOf(swaggerTestFile.getId().intValue()));
    return this;
  }

  public ConnectedSystemParametersBuilder noneAuthType() {
    sharedParameters.put("authType", Type.STRING.valueOf("None"));
    // An empty string replaces any earlier authDetails, so details from a previous auth call do
    // not remain.
    sharedParameters.put("authDetails", Type.STRING.valueOf(""));
    return this;
  }

  public ConnectedSystemParametersBuilder basicAuthType(Value<?> username, Value<?> password) {
    Type<Object> basicAuthType = Type.getType(OutboundIntegrationAuthBasicConstants.QNAME);
    // The record holds the username, the password and a third field left null, in the field order
    // of the basic auth type looked up by its qualified name.
    com.torneno.core.data.Record basicAuthRecord = new com.torneno.core.data.Record(basicAuthType,
        new Object[]{username, password, null});
    sharedParameters.put("authDetails", basicAuthType.valueOf(basicAuthRecord));
    sharedParameters.put("authType", Type.STRING.valueOf("Basic"));
    return this;
  }

  public ConnectedSystemParametersBuilder oAuthAuthType() {
    sharedParameters.put("authType", Type.STRING.valueOf("OAuth 2.0"));
    // Uses fixed literal values for every OAuth field; the five-argument overload takes them from
    // the caller instead.
    String[] keys = {"authUrl", "clientId", "clientSecret", "scope", "tokenUrl"};
    String[] values = {"http://authUrl", "clientId", "clientSecret", "scope", "http://tokenUrl"};
    Dictionary authDetails = new Dictionary(keys, values);
    sharedParameters.put("authDetails", Type.DICTIONARY.valueOf(authDetails));
    return this;
  }

  /**
   * Writes only authType; authDetails keeps any value set before, or stays absent.
   */
  public ConnectedSystemParametersBuilder openIdConnectType() {
    sharedParameters.put("authType", Type.STRING.valueOf("OpenID Connect"));
    return this;
  }

  public ConnectedSystemParametersBuilder apiAuthType(Value<?> apiKeyValue) {
    sharedParameters.put("authType", Type.STRING.valueOf("API Key"));
    String[] keys = {"apiKeyName", "sendAsHeader"};
    // sendAsHeader is stored as the string T, not as a boolean value.
    String[] values = {"apiName", "T"};
    Dictionary authDetails = new Dictionary(keys, values);
    // The key value is added only when given, and the result of set is reassigned, so a null
    // argument yields details holding just the name and the header flag.
    if (apiKeyValue != null) {
      authDetails = authDetails.set("apiKeyValue", apiKeyValue);
    }
    sharedParameters.put("authDetails", Type.DICTIONARY.valueOf(authDetails));
    return this;
  }

  public ConnectedSystemParametersBuilder oAuthAuthType(
      String scope,
      String authUrl,
      String tokenUrl,
      String clientId,
      String clientSecret
  ) {
    sharedParameters.put("authType", Type.STRING.valueOf("OAuth 2.0"));
    String[] keys = new String[]{"authUrl", "clientId", "clientSecret", "scope", "tokenUrl"};
    // keys and values are parallel arrays, so each value must sit at the index of its key; here
    // authUrl comes first, matching the keys array, even though scope is the first parameter.
    String[] values = new String[]{authUrl, clientId, clientSecret, scope, tokenUrl};
    Dictionary authDetails = new Dictionary(keys, values);
    sharedParameters.put("authDetails", Type.DICTIONARY.valueOf(authDetails));
    return this;
  }

  public ConnectedSystemParametersBuilder oAuthAuthSamlGrantType(
      String scope,
      String tokenUrl,
      String clientId,
      String clientSecret,
      String refreshTokenUrl
  ) {
    sharedParameters.put("authType", Type.STRING.valueOf("OAuth 2.0: SAML Bearer Assertion as Authorization Grant"));
    // Values are listed before keys but in the same order, client id through refresh token url.
    String[] values = new String[]{clientId, clientSecret, scope, tokenUrl, refreshTokenUrl};
    String[] keys = new String[]{"clientId", "clientSecret", "scope", "tokenUrl", "refreshTokenUrl"};
    Dictionary authDetails = new Dictionary(keys, values);
    sharedParameters.put("authDetails", Type.DICTIONARY.valueOf(authDetails));
    return this;
  }

  public ConnectedSystemParametersBuilder oAuthAuthClientCredType(
      String scope,
      String tokenUrl,
      String clientId,
      String clientSecret
  ) {
    sharedParameters.put("authType", Type.STRING.valueOf("OAuth Client Credentials Grant"));
    String[] values = new String[]{clientId, clientSecret, scope, tokenUrl};
    Dictionary authDetails = new Dictionary(OAUTH_BASE_KEYS, values);
    sharedParameters.put("authDetails", Type.DICTIONARY.valueOf(authDetails));
    return this;
  }

  public ConnectedSystemParametersBuilder oAuthGSAType(
      String scope,
      String privateKey,
      String privateKeyId,
      String clientId,
      String clientEmail,
      String tokenUrl,
      String projectId,
      String userEmail) {
    sharedParameters.put("authType", Type.STRING.valueOf("Google Service Account"));
    // The tokenUrl argument is stored under tokenUri, and values follow the keys order rather than
    // the parameter order.
    String[] keys = {"scope", "privateKey", "clientEmail", "clientId", "tokenUri", "privateKeyId", "projectId", "userEmail"};
    String[] values = {scope, privateKey, clientEmail, clientId, tokenUrl, privateKeyId, projectId, userEmail};
    Dictionary authDetails = new Dictionary(keys, values);
    sharedParameters.put("authDetails", Type.DICTIONARY.valueOf(authDetails));
    return this;
  }

  public ConnectedSystemParametersBuilder gsaDefinitionDoc(Long docId) {
    // A null docId fails with NullPointerException; the id is narrowed with intValue before
    // becoming a document value.
    Value<Integer> docValue = Type.DOCUMENT.valueOf(docId.intValue());
    sharedParameters.put("gsaDefinitionDocument", docValue);
    return this;
  }

  public ConnectedSystemParametersBuilder isCstOAuth(boolean isCstOAuth) {
    // Stored as the shared boolean constants rather than as a newly built value.
    sharedParameters.put("isCstOAuth", isCstOAuth ? Value.TRUE : Value.FALSE);
    return this;
  }

  public ConnectedSystemParametersBuilder cstfAuthType(
      Value<?> usernameInSystem,
      Value<?> passwordInSystem,
      Value<?> regionInSystem,
      String integrationType
  ) {
    // Only authType and configurationDescriptor are written; authDetails from an earlier call
    // remains.
    sharedParameters.put("authType", Type.STRING.valueOf("CSTF Auth"));
    // The state's #t entry names the TestConfiguration entry defined under types below, and its
    // three fields match that type's three property keys.
    Value<Dictionary> state = FluentDictionary.create()
        .put("#t", stringValue("#/types/TestConfiguration"))
        .put("accessKey", usernameInSystem)
        .put("secretAccessKey", passwordInSystem)
        .put("region", regionInSystem)
        .toValue();
    // Declares one type with three properties: accessKey as a string, secretAccessKey as an
    // encrypted value and region as a string limited to two choices, all marked
    // import-customizable. List arguments are built as immutable lists and copied into Dictionary
    // arrays.
    Value<Dictionary> types = FluentDictionary.create()
        .put("TestConfiguration",
             FluentDictionary.create()
                 .put("name", Type.STRING.valueOf("TestConfiguration"))
                 .put("properties",
                      Type.LIST_OF_DICTIONARY.valueOf(
                          ImmutableList.of(
                              FluentDictionary.create()
                                  .put("key", Type.STRING.valueOf("accessKey"))
                                  .put("type", Type.STRING.valueOf(SystemType.STRING.toString()))
                                  .put("isImportCustomizable", Type.getBooleanValue(true))
                                  .toDictionary(),
                              FluentDictionary.create()
                                  .put("key", Type.STRING.valueOf("secretAccessKey"))
                                  .put("type", Type.STRING.valueOf(SystemType.ENCRYPTED.toString()))
                                  .put("isImportCustomizable", Type.getBooleanValue(true))
                                  .toDictionary(),
                              FluentDictionary.create()
                                  .put("key", Type.STRING.valueOf("region"))
                                  .put("type", Type.STRING.valueOf(SystemType.STRING.toString()))
                                  .put("isImportCustomizable", Type.getBooleanValue(true))
                                  .put("choices",
                                       Type.LIST_OF_DICTIONARY.valueOf(
                                           ImmutableList.of(FluentDictionary.create()
                                                                .put("name", Type.STRING.valueOf("us-east-1"))
                                                                .put("value", Type.STRING.valueOf("us-east-1"))
                                                                .toDictionary(),
                                                            FluentDictionary.create()
                                                                .put("name", Type.STRING.valueOf("eu-west-1"))
                                                                .put("value", Type.STRING.valueOf("eu-west-1"))
                                                                .toDictionary()).toArray(new Dictionary[0])
                                       ))
                                  .toDictionary()).toArray(new Dictionary[0])
                      )).toValue())
        .toValue();
    // Wraps types and state with version 1 and the caller's integration type as the template key.
    Value<Dictionary> configurationDescriptor = FluentDictionary.create()
        .put("version", Type.INTEGER.valueOf(1))
        .put("types", types)
        .put("state", state)
        .put("connectedSystemTemplateKey", Type.STRING.valueOf(integrationType))
        .toValue();
    sharedParameters.put("configurationDescriptor", configurationDescriptor);
    return this;
  }

  private Value<String> stringValue(String s) {
    return Type.STRING.valueOf(s);
  }

  public Dictionary buildSharedParameters() {
    // Converts the fluent dictionary to a Value and unwraps the Dictionary; later setter calls
    // change what a subsequent call here returns.
    return (Dictionary) sharedParameters.toValue().getValue();
  }

}
