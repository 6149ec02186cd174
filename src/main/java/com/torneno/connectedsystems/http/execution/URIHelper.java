package com.torneno.connectedsystems.http.execution;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

/**
 * Utility class that accepts an endpoint (URI string), and retrieves either (a) just the URI 
 * without query params (stripEndpointQueryParameters method), or (b) just the base URL 
 * (scheme, hostname and port number /buildBaseEndpoint).
 */
public class URIHelper {  
  private final static Logger LOG = Logger.getLogger(URIHelper.class); 
  
  /**
   * Static-only utility; the constructor always throws, so neither this class nor a subclass can
   * be instantiated.
   */
  protected URIHelper() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Accepts an endpoint from request, and returns its scheme, hostname, port number 
   * and path, dropping any query params. 
   * 
   * If an invalid string is passed in, or the scheme or hostname is missing, the original 
   * string is returned unchanged; an invalid string also causes DEBUG level logging.
   * 
   * @param endpoint 
   * @return String with the scheme, host, port and path, without query params
   */
	public static String stripEndpointQueryParameters(String endpoint) {
    URI uri;

    try {
      uri = new URI(endpoint);

      if (areSchemeOrHostnameNull(uri)) {
        return endpoint;
      }
      
      return buildBaseEndpoint(endpoint) + uri.getRawPath();
      
    } catch (URISyntaxException e) {
      LOG.debug(e.getLocalizedMessage());
      return endpoint;
    }
    
  }
  
	
  /**
   * Accepts an endpoint like http://www.example.example:8080/suite/data/query 
   * and retrieves the portion 'http://www.example.example:8080'.
   * 
   * If an invalid string is passed in, or the scheme or hostname is missing, the original 
   * string is returned unchanged; an invalid string also causes DEBUG level logging.
   * 
   * @param endpoint string URI. 
   * @return String with just the scheme, host, and port endpoint
   */
	public static String buildBaseEndpoint(String endpoint) {
    URI uri;

    try {
      uri = new URI(endpoint);

      if (areSchemeOrHostnameNull(uri)) {
        return endpoint;
      }
      
      // add scheme, host name and port (if any) - assumes not null
      StringBuilder endpointBuilder = new StringBuilder();
      endpointBuilder.append(uri.getScheme()).append("://").append(uri.getHost());
      // getPort is -1 when the string names no port, so a default port is never added.
      if (uri.getPort() != -1) {
        endpointBuilder.append(":").append(uri.getPort());
      }

      return endpointBuilder.toString();

    } catch (URISyntaxException e) {
      LOG.debug(e.getLocalizedMessage());
      return endpoint;
    }
    
  }
  
  private static boolean areSchemeOrHostnameNull(URI uri) {
    // Relative references and URIs such as "mailto:x" have no host and therefore come back
    // unchanged.
    return uri.getScheme() == null || uri.getHost() == null;
  }
  
	
	/*
	 * Appends a relative path to a baseUrl, avoiding a doubled slash when the baseUrl ends with "/"
	 * and the relative path starts with "/".
	 */
	public static String appendPathToBaseUrl(String baseUrl, String relativePath) {
	  if(baseUrl.endsWith("/") && relativePath.startsWith("/")) {
      return baseUrl+relativePath.substring(1);
	  }
	  return baseUrl+relativePath;
	}
}
