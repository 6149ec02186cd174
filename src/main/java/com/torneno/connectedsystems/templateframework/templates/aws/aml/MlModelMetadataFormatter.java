/*
 * Builds a localized, human-readable description of an ML model and its latest evaluation.
 * getFormattedModelMetadata is the entry point: it concatenates a model block (type, endpoint
 * status and optional URL) with either an evaluation block or a localized "no evaluation" label.
 * Label text comes from AmlInternationalizer and dates from DateLocalizer, both injected once and
 * held in final fields. formatNullableString lets optional values contribute a formatted suffix
 * only when they are non-empty.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.amazonaws.services.machinelearning.model.Evaluation;
import com.amazonaws.services.machinelearning.model.GetMLModelResult;
import com.amazonaws.services.machinelearning.model.RealtimeEndpointInfo;
import com.torneno.connectedsystems.contracts.DateLocalizer;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Formats ML model and evaluation data into a readable string for use as model metadata.
 */
public final class MlModelMetadataFormatter {
  /**
   * The URL suffix follows the status with no separator of its own, so a model of type BINARY with
   * status READY and a URL gives "Type: BINARY", a line break, "Endpoint: READY - <url>", then a
   * blank line.
   */
  public static final String ML_MODEL_FORMAT = "%s: %s%n%s: %s%s%n%n";
  /**
   * The evaluation name suffix sits between the label and the colon, giving for example: Latest
   * evaluation - "eval1":, followed by the created line.
   */
  public static final String EVALUATION_FORMAT = "%s%s:%n%s%n";
  public static final String ENDPOINT_URL_FORMAT = " - %s";
  public static final String EVALUATION_NAME_FORMAT = " - \"%s\"";

  public static final String AML_MODEL_METADATA = "modelMetadata";
  public static final String MODEL_METADATA_FOR_LABEL_KEY = "modelMetadataFor";
  public static final String MODEL_METADATA_DEFAULT_LABEL_KEY = "modelMetadataSelect";
  public static final String NO_EVALUATION_DATA_LABEL_KEY = "metadataEvaluationUnavailable";
  public static final String METADATA_TYPE_LABEL_KEY = "metadataType";
  public static final String METADATA_ENDPOINT_LABEL_KEY = "metadataEndpoint";
  public static final String METADATA_LATEST_EVALUATION_LABEL_KEY = "metadataLatestEvaluation";
  public static final String METADATA_EVALUATION_CREATED_LABEL_KEY = "metadataEvaluationCreated";

  private final AmlInternationalizer amlInternationalizer;
  private final DateLocalizer dateLocalizer;

  /**
   * Constructor.
   * @param amlInternationalizer
   * @param dateLocalizer
   */
  public MlModelMetadataFormatter(
      AmlInternationalizer amlInternationalizer, DateLocalizer dateLocalizer) {
    this.amlInternationalizer = amlInternationalizer;
    this.dateLocalizer = dateLocalizer;
  }

  /**
   * Formats metadata for an ML model using its ML model properties and latest evaluation performance data.
   * @param mlModelOptional
   * @param evaluationOptional
   * @return the formatted model metadata string.
   */
  public String getFormattedModelMetadata(
      Optional<GetMLModelResult> mlModelOptional,
      Optional<Evaluation> evaluationOptional
  ) {
    // Without a model the evaluation argument is ignored and only the selection prompt label is
    // returned.
    if (!mlModelOptional.isPresent()) {
      return amlInternationalizer.getLabelTextByKey(MODEL_METADATA_DEFAULT_LABEL_KEY);
    }

    String mlModelBlockText = formatMlModelBlock(mlModelOptional.get());
    String evaluationBlockText = evaluationOptional.isPresent() ?
        formatEvaluationBlock(evaluationOptional.get()) :
            amlInternationalizer.getLabelTextByKey(NO_EVALUATION_DATA_LABEL_KEY);

    return mlModelBlockText + evaluationBlockText;
  }

  private String formatMlModelBlock(GetMLModelResult getMLModelResult) {
    String mlModelType = getMLModelResult.getMLModelType();

    RealtimeEndpointInfo realtimeEndpointInfo = getMLModelResult.getEndpointInfo();

    // An empty RealtimeEndpointInfo lets the getters below return null instead of throwing;
    // String.format then renders a null status as the text null, and the null URL yields no
    // suffix.
    if (realtimeEndpointInfo == null) {
      realtimeEndpointInfo = new RealtimeEndpointInfo();
    }
    String mlModelEndpointStatus = realtimeEndpointInfo.getEndpointStatus();
    String mlModelEndpointUrl = formatNullableString(realtimeEndpointInfo::getEndpointUrl, ENDPOINT_URL_FORMAT);

    String mlModelBlock = String.format(
        ML_MODEL_FORMAT,
        amlInternationalizer.getLabelTextByKey(METADATA_TYPE_LABEL_KEY),
        mlModelType,
        amlInternationalizer.getLabelTextByKey(METADATA_ENDPOINT_LABEL_KEY),
        mlModelEndpointStatus,
        mlModelEndpointUrl
    );

    return mlModelBlock;
  }

  private String formatEvaluationBlock(Evaluation evaluation) {
    String evaluationName = formatNullableString(evaluation::getName, EVALUATION_NAME_FORMAT);
    String evaluationCreatedByUser = formatIamUser(evaluation);
    String evaluationCreatedAtDate = formatDate(evaluation);

    // The parameterized label receives the date first and the user second, so its placeholders
    // must follow that order.
    String metadataEvaluationCreatedBy = amlInternationalizer.getLabelTextByKeyWithParams(
        METADATA_EVALUATION_CREATED_LABEL_KEY, evaluationCreatedAtDate, evaluationCreatedByUser);

    String evaluationText = String.format(
        EVALUATION_FORMAT,
        amlInternationalizer.getLabelTextByKey(METADATA_LATEST_EVALUATION_LABEL_KEY),
        evaluationName,
        metadataEvaluationCreatedBy);

    // This text is appended right after the created line, which already ends with a line
    // separator.
    String performancePropertiesDictionaryText = formatPropertiesDictionary(evaluation);

    return evaluationText + performancePropertiesDictionaryText;
  }

  /* "createdBy" property returned by AWS SDK is in the form
      "arn:aws:iam::<accountId>:user/<userId>".
   */
  private String formatIamUser(Evaluation evaluation) {
    String evaluationCreatedByUser = evaluation.getCreatedByIamUser();
    // The last colon-separated token is kept, so "arn:aws:iam::123:user/bob" yields "user/bob",
    // and a value with no colon is returned whole.
    String[] tokens = evaluationCreatedByUser.split(":");
    String username = tokens[tokens.length - 1];
    return username;
  }

  private String formatDate(Evaluation evaluation) {
    Date createdAt = evaluation.getCreatedAt();
    String dateFormatted = dateLocalizer.format(createdAt);
    return dateFormatted;
  }

  private String formatPropertiesDictionary(Evaluation evaluation) {
    Map<String, String> performanceProperties = evaluation
        .getPerformanceMetrics()
        .getProperties();

    // Entries become "key: value" lines joined with "\n" and no trailing separator; their order
    // follows the map's iteration order, and an empty map yields an empty string.
    String formattedPerformanceProperties = performanceProperties.entrySet().stream()
        .map(e -> e.getKey() + ": " + e.getValue())
        .collect(Collectors.joining("\n"));

    return formattedPerformanceProperties;
  }

  
  private String formatNullableString(Supplier<String> getEvaluationProperty, String propertyFormat) {
    // Null and empty values are treated alike, so an absent value adds nothing instead of a
    // dangling " - " prefix.
    String propertyValue = Optional.ofNullable(getEvaluationProperty.get()).orElse("");

    if (propertyValue.isEmpty()) {
      return "";
    } else {
      String formattedPropertyValue = String.format(propertyFormat, propertyValue);
      return formattedPropertyValue;
    }
  }

}
