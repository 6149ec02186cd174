/*
 * Holds the string keys and fixed values shared by the Google Natural Language and Vision
 * templates: request field keys, analysis option names, request body keys and the service names
 * used in error text. Keys used by both services sit in one private base class, and each service's
 * key class extends it, so each service class carries the shared keys next to its own. The class
 * only holds constants and cannot be instantiated.
 */
package com.torneno.connectedsystems.templateframework.templates.google;

public final class GoogleConstants {

  private GoogleConstants() {
    // constants class
  }

  /**
   * Base for the per-service key classes below; its fields are inherited by both subclasses, so
   * the API key, key query parameter and analysis type keys are written once.
   */
  private static class RequestKeys {
    public static final String API_KEY = "apiKey";
    public static final String API_KEY_PARAMETER = "key";
    public static final String ANALYSIS_TYPE = "analysisType";
  }

  /**
   * Keys for the Natural Language template; it adds its own URL key plus content type, language
   * and text fields to the inherited shared keys.
   */
  public static final class GoogleNlRequestKeys extends RequestKeys {
    public static final String URL = "googleNlUrl";
    public static final String CONTENT_TYPE = "contentType";
    public static final String LANGUAGE = "language";
    public static final String TEXT_TO_ANALYZE = "textToAnalyze";
  }

  /**
   * Keys for the Vision template; its URL key differs from the Natural Language one, so the two
   * services store their endpoints separately.
   */
  public static final class VisionRequestKeys extends RequestKeys {
    public static final String URL = "googleVisionUrl";
    public static final String IMAGE = "image";
    public static final String IMAGE_CONTEXT = "imageContext";
    public static final String BASE64_ALT_CONTENT = "base64ContentNotShown";
  }

  public static final String API_KEY = "apiKey";

  public static final String FEATURES = "features";
  public static final String EXTRACT_ENTITIES = "extractEntities";
  public static final String EXTRACT_ENTITY_SENTIMENT = "extractEntitySentiment";
  public static final String EXTRACT_DOCUMENT_SENTIMENT = "extractDocumentSentiment";
  public static final String EXTRACT_SYNTAX = "extractSyntax";
  public static final String CLASSIFY_TEXT = "classifyText";
  public static final String LANGUAGE = "language";

  public static final String DOCUMENT = "document";
  public static final String ENCODING_TYPE = "encodingType";
  public static final String INPUT_TYPE = "inputType";
  public static final String CONTENT = "content";

  public static final String UTF_8 = "UTF8";
  public static final String TYPE = "type";
  public static final String SELECT_ANALYSES = "selectAnalyses";
  public static final String GoogleNL_API_DISPLAY_NAME_FOR_ERRORS = "Google Natural Language";
  /**
   * The four-letter text "null", not a Java null reference.
   */
  public static final String NO_LANGUAGE_NULL = "null";

  public static final String ANALYSIS_TYPE = "analysisType";
  public static final String CROP_ASPECT_RATIO = "cropAspectRatio";
  public static final String IMAGE_SOURCE = "imageSource";

  public static final String VISION_API_DISPLAY_NAME_FOR_ERRORS = "Google Vision";
}
