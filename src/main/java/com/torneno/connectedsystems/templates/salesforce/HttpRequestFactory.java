package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicHeader;

public class HttpRequestFactory {
  public static final String QUERY_PARAMETER_KEY = "q";
  public static final String NONBINARY_KEY = "nonBinaryData";
  /**
   * The same multipart boundary is used for every request built with documents.
   */
  public static final String BOUNDARY = "--sETDBZlVSXOYssDZbdGQW8z43X2F7oO8CTfk01";

  /**
   * Builds the Http DELETE request.
   * @param executionContext is the context for the integration template, given Salesforce access and token information
   * @param endpoint is the endpoint of the Salesforce resource to delete
   * @return the HttpDelete request
   * @throws URISyntaxException if there is a problem building the URI
   */
  public HttpDelete buildHttpDelete(ExecutionContext executionContext, String endpoint)
      throws URISyntaxException {
    // URIBuilder parses the endpoint as it stands, so it must already be a valid URI; unlike
    // buildURI, illegal characters are not escaped here.
    final URIBuilder builder = new URIBuilder(endpoint);
    final HttpDelete httpDelete = new HttpDelete(builder.build());

    setAuthHeader(httpDelete, executionContext);
    return httpDelete;
  }

  /**
   * Builds the Http Post request.
   * @param executionContext is the context for the integration template, given Salesforce access and token information
   * @param allInputs is the user input values, where Documents could be included
   * @param endpoint is the Salesforce endpoint to reach
   * @return The HttpPost request
   * @throws URISyntaxException if there is a problem building the URI
   * @throws JsonProcessingException if there is a problem converting from JSON to String
   * @throws MalformedURLException if there is a problem with the given endpoint
   */
  public HttpPost buildHttpPost(ExecutionContext executionContext, Map<String, PropertyState> allInputs, String endpoint)
      throws URISyntaxException, JsonProcessingException, MalformedURLException {
    // POST drops fields whose value is null from the body.
    final HttpEntity requestEntity = buildMetadataEntity(allInputs, Document::getInputStream, false);

    URI uri = buildURI(endpoint);
    HttpPost post = new HttpPost(uri);
    post.setEntity(requestEntity);

    setAuthHeader(post, executionContext);
    return post;
  }

  /**
   * Builds the Http Get request.
   * @param executionContext is the context for the integration template, given Salesforce access and token information
   * @param resourcePath is the Salesforce endpoint to reach
   * @return The HttpGet request.
   * @throws URISyntaxException if there is a problem building the URI
   * @throws MalformedURLException if there is a problem with the given endpoint.
   */
  public HttpGet buildHttpGet(ExecutionContext executionContext, String resourcePath)
      throws URISyntaxException, MalformedURLException {
    URI uri = buildURI(resourcePath);
    HttpGet get = new HttpGet(uri);

    setAuthHeader(get, executionContext);

    return get;
  }

  /**
   * Going through URL first lets the multi-argument URI constructor quote illegal characters, so a
   * path "/a b" becomes "/a%20b". When there is no port, URL returns -1, which URI treats as
   * undefined.
   */
  private URI buildURI(String resourcePath) throws MalformedURLException, URISyntaxException {
    URL url = new URL(resourcePath);
    return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
        url.getPath(), url.getQuery(), url.getRef());
  }

  /**
   * Builds the Http Patch request.
   * @param executionContext is the context for the integration template, given Salesforce access and token information
   * @param allInputs is the user input values, where Documents could be included
   * @param endpoint is the Salesforce endpoint to reach
   * @return The HttpPatch request
   * @throws URISyntaxException if there is a problem building the URI
   * @throws JsonProcessingException if there is a problem converting from JSON to String
   * @throws MalformedURLException if there is a problem with the given endpoint
   */

  public HttpPatch buildHttpPatch(ExecutionContext executionContext, Map<String, PropertyState> allInputs, String endpoint)
      throws URISyntaxException, JsonProcessingException, MalformedURLException {

    URI uri = buildURI(endpoint);

    HttpPatch patch = new HttpPatch(uri);

    setAuthHeader(patch, executionContext);

    // PATCH keeps fields whose value is null, so they are sent as JSON null.
    HttpEntity httpEntity = buildMetadataEntity(allInputs, Document::getInputStream, true);
    patch.setEntity(httpEntity);
    return patch;
  }

  /**
   * Builds the Http Query request.
   * @param executionContext is the context for the integration template, given Salesforce access and token information
   * @param endpoint is the Salesforce query endpoint
   * @param soql is the SOQL query to send
   * @return The HttpGet request
   * @throws URISyntaxException if there is a problem building the URI
   */
  public HttpGet buildQueryRequest(ExecutionContext executionContext, String endpoint, String soql)
      throws URISyntaxException {
    final URIBuilder builder = new URIBuilder(endpoint);
    // The SOQL text is sent as parameter "q"; URIBuilder encodes it, so callers pass it unencoded.
    builder.addParameter(QUERY_PARAMETER_KEY, soql);
    final HttpGet httpGet = new HttpGet(builder.build());
    setAuthHeader(httpGet, executionContext);
    return httpGet;
  }

  /**
   * Sets the authorization header using the given ExecutionContext
   * @param httpRequestBase is the request to append the Authorization Header to
   * @param executionContext is the ExecutionContext for the integration template
   */
  private void setAuthHeader(HttpRequestBase httpRequestBase, ExecutionContext executionContext) {
    // A token must be present: an empty Optional makes get() throw NoSuchElementException before
    // any header is set.
    Optional<String> optionalAccessToken = executionContext.getAccessToken();
    Header auth = new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + optionalAccessToken.get());
    // setHeader replaces any existing Authorization header instead of adding a second one.
    httpRequestBase.setHeader(auth);
  }

  /**
   * Maps all of the non-binary fields to a single JSON text field called nonBinaryData to be included in the request.
   * For all binary files, they are set as a separate part of the HttpEntity.
   * If no documents are present, the non-binary fields are sent as a plain JSON entity.
   * @param metadata a map where the keys are object metadata and the values are simple types or the document inside an
   *                 integration.
   * @param function reads the content of a document
   * @param includeNulls whether fields with null values are included
   * @return A MultiPart HttpEntity, or a JSON entity if no documents are present
   * @throws JsonProcessingException if there is a problem converting the non-binary fields of metadata into a JSON
   */

  static HttpEntity buildMetadataEntity(Map<String, PropertyState> metadata, Function<Document, InputStream> function, boolean includeNulls) 
      throws JsonProcessingException {
    // Created before the loop even when no document turns up; it is only used if containsDoc
    // becomes true.
    final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.STRICT);

    entityBuilder.setBoundary(BOUNDARY);

    // Keeps the input map's order in the JSON output.
    final Map<String, Object> nonBinaryMap = new LinkedHashMap<>();
    boolean containsDoc = false;

    for (Map.Entry<String, PropertyState> entry : metadata.entrySet()) {
      PropertyState propertyState = entry.getValue();
      // If includeNulls is false, then null fields should be excluded in the request.
      if (!includeNulls && propertyState.getValue() == null) {
        continue;
      }

      if (propertyState.getValue() instanceof Document) {
        Document doc = (Document) propertyState.getValue();
        InputStream entityInput = function.apply(doc);
        // Each document becomes its own part, named after its input key; the stream is read when
        // the entity is written, not here.
        entityBuilder.addBinaryBody(entry.getKey(), entityInput, ContentType.APPLICATION_OCTET_STREAM, doc.getFileName());
        containsDoc = true;
      } else {
        nonBinaryMap.put(entry.getKey(), propertyState.getValue());
      }
    }
    // The JSON text part is added after all binary parts, under the key nonBinaryData.
    if (containsDoc) {
      String nonBinaryStr = new ObjectMapper().writeValueAsString(nonBinaryMap);
      entityBuilder.addTextBody(NONBINARY_KEY, nonBinaryStr, ContentType.APPLICATION_JSON);
      return entityBuilder.build();
    } else { //If no binary documents present, don't send a multipart form.
      // An empty or all-null input still yields a JSON object body.
      String nonBinaryStr = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(nonBinaryMap);
      return new StringEntity(nonBinaryStr, ContentType.APPLICATION_JSON);
    }

  }
}
