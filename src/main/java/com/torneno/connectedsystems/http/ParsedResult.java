/*
 * Holds the parsed response body, a success flag and an optional error, all fixed at construction.
 * Four metadata fields (JSON schema, flattened schema, discovered documents, inferred parse type)
 * start null and are filled in later through setters. The static factories decide how success
 * relates to the error. withError and withBody return new instances that do not carry over the
 * metadata fields.
 */
package com.torneno.connectedsystems.http;

import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.data.NestedChoiceCollection;

import java.util.List;
import java.util.Optional;

/**
* The result of a Connected System Interaction execution where the response body has been
* parsed.
*/
public class ParsedResult {

  private final boolean success;
  private final HttpErrorInfo error;
  private final Value body;

  /**
   * Only these fields can change after construction; a caller that needs them on a copy made by
   * withError or withBody must set them again.
   */
  private NestedChoiceCollection jsonSchema;
  private List<String> flattenedJsonSchema;
  private List<Dictionary> discoveredDocuments;
  private String inferredParseType;


  protected ParsedResult(boolean success, Value body, HttpErrorInfo error) {
    this.success = success;
    this.error = error;
    this.body = body;
  }

  public boolean isSuccess() {
    return success;
  }

  public HttpErrorInfo getError() {
    return error;
  }

  public Value getBody() {
    return body;
  }

  /**
   * Only the schema is wrapped in Optional; the other metadata getters return null when never set.
   */
  public Optional<NestedChoiceCollection> getJsonSchema() {
    return Optional.ofNullable(jsonSchema);
  }

  public List<String> getFlattenedJsonSchema() {
    return flattenedJsonSchema;
  }

  public List<Dictionary> getDiscoveredDocuments() {
    return discoveredDocuments;
  }

  public String getInferredParseType() {
    return inferredParseType;
  }

  public void setJsonSchema(NestedChoiceCollection jsonSchema) {
    this.jsonSchema = jsonSchema;
  }

  public void setFlattenedJsonSchema(List<String> flattenedJsonSchema) {
    this.flattenedJsonSchema = flattenedJsonSchema;
  }

  public void setDiscoveredDocuments(List<Dictionary> discoveredDocuments) {
    this.discoveredDocuments = discoveredDocuments;
  }

  public void setInferredParseType(String inferredParseType) {
    this.inferredParseType = inferredParseType;
  }

  /**
   * Always produces a failure, even when error is null, because it goes through failure() instead
   * of from().
   */
  public ParsedResult withError(HttpErrorInfo error) {
    return ParsedResult.failure(this.body, error);
  }

  public ParsedResult withBody(Value result) {
    return new ParsedResult(this.success, result, this.error);
  }

  public static ParsedResult from(Value result, HttpErrorInfo error) {
    // Success is derived from the error: a non-null error gives success false, and a null error
    // gives true.
    return new ParsedResult(error == null, result, error);
  }

  public static ParsedResult success(Value body) {
    return new ParsedResult(true, body, null);
  }

  public static ParsedResult failure(Value body, HttpErrorInfo error) {
    return new ParsedResult(false, body, error);
  }
}
