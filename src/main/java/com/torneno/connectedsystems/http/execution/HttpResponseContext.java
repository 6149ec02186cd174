/*
 * Holds the settings and per-response state that response handlers share for one HTTP request: the
 * diagnostics builder for download timing, how to parse the body, document configurations and
 * target folder, response headers, the endpoint URL, the integration identifier and named boolean
 * flags. Instances come from the Builder or from the four-argument constructor; handlers then set
 * headers and flags on the shared instance as they run.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.connectedsystems.http.converter.bodyparsing.RuntimeBodyParseType;
import com.torneno.connectedsystems.http.converter.bodyparsing.document.DocumentConfig;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 *  Class containing some vital context properties related to running ResponseHandlers for an HTTP request.
 *  The HttpResponseContext is usually created through its Builder: HttpResponseContext.builder().build();
 */
public final class HttpResponseContext {

  private DiagnosticBuilder diagnosticBuilder;
  private RuntimeBodyParseType runtimeBodyParseType;
  private List<DocumentConfig> documentConfigs;
  /**
   * The Builder defaults this to -1 when no folder is given.
   */
  private long docFolder;
  private Header contentDispositionHeader;
  private Header contentTypeHeader;
  private String endpointUrl;
  /**
   * Named boolean switches handlers set and read; a missing key reads as false.
   */
  private Map<String, Boolean> flags;
  private String integrationUuid;

  public static Builder builder() {
    return new Builder();
  }

  private HttpResponseContext() {
  }

  /**
   * Leaves the endpoint URL, both headers and the integration identifier null; a null docFolder
   * throws NullPointerException on unboxing.
   */
  public HttpResponseContext(
      DiagnosticBuilder diagnosticBuilder,
      RuntimeBodyParseType runtimeBodyParseType,
      Long docFolder,
      List<DocumentConfig> configs
  ) {
    this.diagnosticBuilder = diagnosticBuilder;
    this.runtimeBodyParseType = runtimeBodyParseType;
    this.docFolder = docFolder;
    this.documentConfigs = configs;
    this.flags = new HashMap<>();
  }

  public DiagnosticBuilder getDiagnosticBuilder() {
    return diagnosticBuilder;
  }

  public void markDownloadStartTime() {
    // Delegates to the diagnostics builder, so it must not be null when download timing is marked.
    diagnosticBuilder.markDownloadStartTime();
  }

  public void markDownloadEndTime() {
    diagnosticBuilder.markDownloadEndTime();
  }

  public RuntimeBodyParseType getRuntimeBodyParseType() {
    return runtimeBodyParseType;
  }

  public List<DocumentConfig> getDocumentConfigs() {
    return documentConfigs;
  }

  public long getDocFolder() {
    return docFolder;
  }

  public void setContentDispositionHeader(Header contentDispositionHeader) {
    this.contentDispositionHeader = contentDispositionHeader;
  }

  public Header getContentDispositionHeader() {
    return contentDispositionHeader;
  }

  public void setContentTypeHeader(Header contentTypeHeader) {
    this.contentTypeHeader = contentTypeHeader;
  }

  public Header getContentTypeHeader() {
    return contentTypeHeader;
  }

  public String getEndpointUrl() {
    return endpointUrl;
  }

  public Boolean getFlag(String key) {
    // Returns false for a key never set, so callers need no null check for absent flags.
    return flags.getOrDefault(key, false);
  }

  public void setFlag(String key, boolean value) {
    flags.put(key, value);
  }

  public String getIntegrationUuid() {
    return integrationUuid;
  }

  public static class Builder {

    /**
     * Defaults give a usable context from builder().build() alone: timing diagnostics, RAW
     * parsing, folder -1 and no documents.
     */
    private DiagnosticBuilder diagnosticBuilder = new TimingDiagnosticBuilder();
    private long docFolder = -1;
    private RuntimeBodyParseType runtimeBodyParseType = RuntimeBodyParseType.RAW;
    private List<DocumentConfig> documentConfigs = Lists.newArrayList();
    private String endpointUrl;
    private Header contentDispositionHeader;
    private Header contentTypeHeader;
    private Map<String, Boolean> flags = new HashMap<>();
    private String integrationUuid;

    public Builder diagnosticBuilder(DiagnosticBuilder diagnosticBuilder) {
      this.diagnosticBuilder = diagnosticBuilder;
      return this;
    }

    public Builder docFolder(long docFolder) {
      this.docFolder = docFolder;
      return this;
    }

    public Builder runtimeBodyParseType(RuntimeBodyParseType runtimeBodyParseType) {
      this.runtimeBodyParseType = runtimeBodyParseType;
      return this;
    }

    public Builder documentConfigs(List<DocumentConfig> documentConfigs) {
      // Adds to the list already held instead of replacing it, so repeated calls accumulate
      // configurations.
      this.documentConfigs.addAll(documentConfigs);
      return this;
    }

    public Builder documentConfigs(DocumentConfig... documentConfigs) {
      // Copies the array into a list first so the varargs form accumulates the same way as the
      // list form.
      this.documentConfigs.addAll(Lists.newArrayList(documentConfigs));
      return this;
    }

    public Builder endpointUrl(String endpointUrl) {
      this.endpointUrl = endpointUrl;
      return this;
    }

    public Builder contentDispositionHeader(Header contentDispositionHeader) {
      this.contentDispositionHeader = contentDispositionHeader;
      return this;
    }

    public Builder contentTypeHeader(Header contentTypeHeader) {
      this.contentTypeHeader = contentTypeHeader;
      return this;
    }

    /**
     * Later calls with the same key overwrite the earlier value.
     */
    public Builder flag(String key, Boolean value) {
      this.flags.put(key, value);
      return this;
    }

    public Builder integrationUuid(String integrationUuid) {
      this.integrationUuid = integrationUuid;
      return this;
    }

    public HttpResponseContext build() {
      HttpResponseContext httpResponseContext = new HttpResponseContext();
      httpResponseContext.diagnosticBuilder = this.diagnosticBuilder;
      httpResponseContext.runtimeBodyParseType = this.runtimeBodyParseType;
      httpResponseContext.docFolder = this.docFolder;
      // The list and, below, the flags map are handed over rather than copied, so contexts built
      // from one builder share them and later builder calls change already built contexts.
      httpResponseContext.documentConfigs = this.documentConfigs;
      httpResponseContext.endpointUrl = this.endpointUrl;
      httpResponseContext.contentDispositionHeader = this.contentDispositionHeader;
      httpResponseContext.contentTypeHeader = this.contentTypeHeader;
      httpResponseContext.flags = this.flags;
      httpResponseContext.integrationUuid = this.integrationUuid;

      return httpResponseContext;
    }
  }
}
