// Stand-in for an outside service: Amazon Machine Learning (JSON 1.1 protocol, X-Amz-Target
// AmazonML_20141212.<Operation>), served by the start under /suite/stand-ins/aws-ml. It holds three
// trained models (regression, binary, multiclass), each a small formula over its schema's
// attributes: DescribeMLModels, GetMLModel (with the schema), DescribeEvaluations (each model
// scored against its evaluation records) and Predict (the formula applied to the record sent).
// Requests must be signed with the access key of the settings (standins.aws.accessKeyId).
package com.torneno.suite.standins;

import com.torneno.suite.host.HostSettings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AwsMachineLearningStandIn extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final long CREATED_AT = 1_700_000_000L;
  /** The IAM user the models and evaluations were made by: the settings' account and user. */
  private static final String CREATED_BY = "arn:aws:iam::" + HostSettings.get("standins.aws.accountId", "123456789012")
      + ":user/" + HostSettings.get("standins.aws.iamUser", "ml-trainer");

  /** A model: its type, target, attributes (name to AML type) and prediction over a record. */
  record Model(String id, String name, String type, String target, Map<String, String> attributes,
      Function<Map<String, String>, Prediction> predict, List<Map<String, String>> evaluation) {
  }

  /** A prediction: the label (binary, multiclass), the scores by label, or the value (regression). */
  record Prediction(String label, Map<String, Double> scores, Double value) {
  }

  private static final Map<String, Model> MODELS = new LinkedHashMap<>();

  static {
    add(new Model("ml-house-prices", "House prices", "REGRESSION", "price",
        Map.of("rooms", "NUMERIC", "area", "NUMERIC", "city", "CATEGORICAL"),
        record -> new Prediction(null, null,
            50000 + 20000 * number(record, "rooms") + 1500 * number(record, "area")
                + ("capital".equalsIgnoreCase(record.get("city")) ? 60000 : 0)),
        List.of(Map.of("rooms", "3", "area", "80", "city", "capital", "price", "290000"),
            Map.of("rooms", "2", "area", "50", "city", "village", "price", "160000"))));
    add(new Model("ml-churn", "Customer churn", "BINARY", "churn",
        Map.of("monthsActive", "NUMERIC", "complaints", "NUMERIC", "plan", "CATEGORICAL"),
        record -> {
          double score = 1 / (1 + Math.exp(-(0.8 * number(record, "complaints") - 0.1 * number(record, "monthsActive")
              + ("basic".equalsIgnoreCase(record.get("plan")) ? 0.5 : 0))));
          String label = score > 0.5 ? "1" : "0";
          return new Prediction(label, Map.of(label, Math.round(score * 1000) / 1000.0), null);
        },
        List.of(Map.of("monthsActive", "2", "complaints", "4", "plan", "basic", "churn", "1"),
            Map.of("monthsActive", "30", "complaints", "0", "plan", "premium", "churn", "0"),
            Map.of("monthsActive", "12", "complaints", "1", "plan", "basic", "churn", "1"))));
    add(new Model("ml-ticket-topic", "Support ticket topic", "MULTICLASS", "topic", Map.of("text", "TEXT"),
        record -> {
          String text = String.valueOf(record.get("text")).toLowerCase(Locale.ROOT);
          Map<String, Double> scores = new LinkedHashMap<>();
          scores.put("billing", count(text, "invoice", "bill", "charge", "refund", "payment") + 0.1);
          scores.put("technical", count(text, "error", "crash", "login", "password", "bug") + 0.1);
          scores.put("other", 0.2);
          double total = scores.values().stream().mapToDouble(Double::doubleValue).sum();
          scores.replaceAll((topic, score) -> Math.round(1000 * score / total) / 1000.0);
          String label = scores.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
          return new Prediction(label, scores, null);
        },
        List.of(Map.of("text", "I want a refund of the double charge", "topic", "billing"),
            Map.of("text", "The app shows an error at login", "topic", "technical"),
            Map.of("text", "Where is your office", "topic", "other"))));
  }

  private static void add(Model model) {
    MODELS.put(model.id(), model);
  }

  private static double number(Map<String, String> record, String attribute) {
    try {
      return Double.parseDouble(record.getOrDefault(attribute, "0"));
    } catch (NumberFormatException e) {
      throw new AwsError("InvalidInputException", "Attribute " + attribute + " is not numeric: " + record.get(attribute));
    }
  }

  private static double count(String text, String... words) {
    double hits = 0;
    for (String word : words) {
      hits += text.contains(word) ? 1 : 0;
    }
    return hits;
  }

  /** An error answered in the JSON 1.1 error form. */
  static final class AwsError extends RuntimeException {
    final String type;

    AwsError(String type, String message) {
      super(message);
      this.type = type;
    }
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String target = String.valueOf(request.getHeader("X-Amz-Target"));
    String operation = target.substring(target.indexOf('.') + 1);
    JsonNode answer;
    try {
      checkSignature(request.getHeader("Authorization"));
      JsonNode body = JSON.readTree(request.getInputStream());
      // The model's real-time endpoint: this region's URL with /realtime.
      String base = request.getRequestURL().toString().replaceAll("/+$", "").replaceAll("/realtime$", "") + "/realtime";
      // DescribeMLModels ignores any filter, Limit and NextToken in the body and answers all
      // models in one page, where AWS filters the list and pages it.
      switch (operation) {
        case "DescribeMLModels":
          answer = describeModels(base);
          break;
        case "GetMLModel":
          answer = getModel(model(body.path("MLModelId").asText()), base);
          break;
        case "DescribeEvaluations":
          answer = describeEvaluations(body);
          break;
        case "Predict":
          answer = predict(body);
          break;
        default:
          throw new AwsError("UnknownOperationException", "Unknown operation " + target);
      }
    } catch (AwsError e) {
      response.setStatus(400);
      response.setHeader("x-amzn-ErrorType", e.type);
      answer = JSON.createObjectNode().put("__type", e.type).put("message", e.getMessage());
    }
    response.setHeader("x-amzn-RequestId", UUID.randomUUID().toString());
    response.setContentType("application/x-amz-json-1.1");
    response.getOutputStream().write(JSON.writeValueAsBytes(answer));
  }

  /** The SigV4 Authorization header must name the settings' access key. */
  private static void checkSignature(String authorization) {
    String accessKeyId = HostSettings.get("standins.aws.accessKeyId", "AKIASTANDIN");
    // Only the access key named in the Credential scope is checked. AWS also recomputes the SigV4
    // signature from the secret key and the request and rejects a mismatch; this stub never does.
    if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 ")
        || !authorization.contains("Credential=" + accessKeyId + "/")) {
      throw new AwsError("UnrecognizedClientException", "The security token included in the request is invalid.");
    }
  }

  private static Model model(String id) {
    Model model = MODELS.get(id);
    if (model == null) {
      throw new AwsError("ResourceNotFoundException", "No model with id " + id);
    }
    return model;
  }

  private static ObjectNode summary(Model model, String base) {
    // Every model reports status COMPLETED, a READY endpoint and one fixed creation time, rather
    // than the state and times AWS keeps for each model.
    ObjectNode node = JSON.createObjectNode().put("MLModelId", model.id()).put("Name", model.name())
        .put("MLModelType", model.type()).put("Status", "COMPLETED").put("CreatedAt", CREATED_AT)
        .put("CreatedByIamUser", CREATED_BY);
    node.putObject("EndpointInfo").put("EndpointStatus", "READY").put("EndpointUrl", base)
        .put("PeakRequestsPerSecond", 200).put("CreatedAt", CREATED_AT);
    return node;
  }

  private static JsonNode describeModels(String base) {
    ObjectNode answer = JSON.createObjectNode();
    ArrayNode results = answer.putArray("Results");
    MODELS.values().forEach(model -> results.add(summary(model, base)));
    return answer;
  }

  private static JsonNode getModel(Model model, String base) throws IOException {
    ObjectNode schema = JSON.createObjectNode().put("version", "1.0").put("targetAttributeName", model.target())
        .put("dataFormat", "CSV").put("dataFileContainsHeader", true);
    ArrayNode attributes = schema.putArray("attributes");
    model.attributes().forEach((name, type) -> attributes.addObject().put("attributeName", name).put("attributeType", type));
    attributes.addObject().put("attributeName", model.target())
        .put("attributeType", "REGRESSION".equals(model.type()) ? "NUMERIC" : "BINARY".equals(model.type()) ? "BINARY" : "CATEGORICAL");
    // The schema is always added as a JSON string. AWS returns it from GetMLModel only when
    // Verbose is true.
    return summary(model, base).put("Schema", JSON.writeValueAsString(schema));
  }

  /** One evaluation a model: RMSE (regression) or the share of records predicted right. */
  private static JsonNode describeEvaluations(JsonNode body) {
    ObjectNode answer = JSON.createObjectNode();
    ArrayNode results = answer.putArray("Results");
    // Only FilterVariable MLModelId with EQ narrows the results. AWS also filters on other
    // variables and operators, such as Name, Status or GT; this stub ignores those and answers the
    // evaluation of every model.
    String modelId = "MLModelId".equals(body.path("FilterVariable").asText()) ? body.path("EQ").asText(null) : null;
    for (Model model : MODELS.values()) {
      if (modelId != null && !modelId.equals(model.id())) {
        continue;
      }
      double squares = 0;
      int right = 0;
      for (Map<String, String> record : model.evaluation()) {
        Prediction prediction = model.predict().apply(record);
        if (prediction.value() != null) {
          squares += Math.pow(prediction.value() - Double.parseDouble(record.get(model.target())), 2);
        } else if (prediction.label().equals(record.get(model.target()))) {
          right++;
        }
      }
      int n = model.evaluation().size();
      ObjectNode evaluation = results.addObject().put("EvaluationId", "ev-" + model.id()).put("MLModelId", model.id())
          .put("Name", "Evaluation of " + model.name()).put("Status", "COMPLETED").put("CreatedAt", CREATED_AT)
          .put("CreatedByIamUser", CREATED_BY);
      ObjectNode properties = evaluation.putObject("PerformanceMetrics").putObject("Properties");
      if ("REGRESSION".equals(model.type())) {
        properties.put("RegressionRMSE", String.valueOf(Math.round(Math.sqrt(squares / n) * 100) / 100.0));
      } else {
        // BinaryAUC and MulticlassAvgFScore are both the share of evaluation records whose label
        // was predicted right. They are not an area under the ROC curve or an average F1 score as
        // AWS computes them.
        properties.put("BINARY".equals(model.type()) ? "BinaryAUC" : "MulticlassAvgFScore",
            String.valueOf(Math.round(1000.0 * right / n) / 1000.0));
      }
    }
    return answer;
  }

  private static JsonNode predict(JsonNode body) {
    Model model = model(body.path("MLModelId").asText());
    if (!body.hasNonNull("PredictEndpoint")) {
      throw new AwsError("InvalidInputException", "PredictEndpoint is required");
    }
    Map<String, String> record = new LinkedHashMap<>();
    body.path("Record").fields().forEachRemaining(field -> record.put(field.getKey(), field.getValue().asText()));
    Prediction prediction = model.predict().apply(record);
    ObjectNode answer = JSON.createObjectNode();
    ObjectNode node = answer.putObject("Prediction");
    if (prediction.label() != null) {
      node.put("predictedLabel", prediction.label());
      ObjectNode scores = node.putObject("predictedScores");
      prediction.scores().forEach(scores::put);
    } else {
      node.put("predictedValue", prediction.value().floatValue());
    }
    node.putObject("details").put("PredictiveModelType", model.type()).put("Algorithm", "SGD");
    return answer;
  }
}
