/*
 * Holds the credentials, host and local type map for one SOAP call, and works out the endpoint
 * once in the constructor from the host and the published process or object URL. All fields are
 * final and are handed back by getters as they were given or derived.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;

import java.util.Map;

public final class SoapRequestContext {

  public static final String WEBSERVICE_TEMPLATE = "%s/ws/";

  private final String userName;
  private final String password;
  private final String hostUrl;
  private final String webserviceUrl;
  private final String processOrObjectName;
  private final Map<String, LocalTypeDescriptor> types;

  public SoapRequestContext(
      String userName,
      String password,
      String host,
      String processOrObjectUrl,
      Map<String, LocalTypeDescriptor> types
  ) {
    this.userName = userName;
    this.password = password;
    this.hostUrl = host;
    this.webserviceUrl = formatWebservice(host);
    this.processOrObjectName = getProcessName(processOrObjectUrl);
    this.types = types;
  }

  public String getHostUrl() {
    return hostUrl;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getEndpoint() {
    return webserviceUrl + processOrObjectName;
  }

  public String getProcessOrObjectName() {
    return processOrObjectName;
  }

  public Map<String, LocalTypeDescriptor> getTypes() {
    return types;
  }

  /**
   * Returns the part of the URL between the last slash and the last question mark,
   * e.g. ".../ws/NameOfProcess?wsdl" gives "NameOfProcess".
   *
   * @param processUrl the URL of the published process or object
   */
  private static String getProcessName(String processUrl) {
    final int indexOfLastQuestionMark = processUrl.lastIndexOf('?');
    final int indexOfLastSlash = processUrl.lastIndexOf('/');
    // The URL must contain a '?' after its last slash, or substring throws.
    return processUrl.substring(indexOfLastSlash + 1, indexOfLastQuestionMark);
  }

  private static String formatWebservice(String host) {
    // Only runs when the host ends in a slash; the regex then strips every trailing slash, so
    // "h//" becomes "h" before "/ws/" is appended.
    if (host.lastIndexOf('/') == host.length() - 1) {
      host = host.replaceAll("/+$", "");
    }
    return String.format(WEBSERVICE_TEMPLATE, host);
  }
}
